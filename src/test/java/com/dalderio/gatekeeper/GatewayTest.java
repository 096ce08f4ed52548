/*
 * Runs two Gatekeepers in gateway mode against the shared server. The first registers with a
 * gateway key, then gets appCreate, upgrade, connect, appDelete and unregister commands through
 * /admin/send, and the test checks the files, sessions and status each command leaves. The second
 * starts from a seeded gateway=true with the server's .rk, rejects an unknown key, registers,
 * rotates its connect key, and then checks that only the new key logs in.
 */
package com.dalderio.gatekeeper;

import static com.dalderio.gatekeeper.Fixture.admin;
import static com.dalderio.gatekeeper.Fixture.await;
import static com.dalderio.gatekeeper.Fixture.gatewayKey;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import rss.sc.RssKey;

/** Gateway mode: the connection manager, its applications and the gateway's own connection. */
class GatewayTest {

    /**
     * The server creates this application's permkey with appCreate, and the later connect and
     * appDelete commands name the same key.
     */
    static final String APP = "APPK-0000-0000-0001";

    @Test
    void gatewayRunsApplicationsUpgradesAndIsUnregisteredByTheServer() throws Exception {
        Fixture f = new Fixture("");
        String gw = gatewayKey(1);
        String send = "/admin/send?key=" + gw;
        f.start().registerGatekeeper(new RssKey(gw + ";host=127.0.0.1"), Optional.empty(), Optional.empty(), true);
        // The pattern allows a space on either side of the equals sign.
        assertThat(f.read("server.properties")).containsPattern("gateway ?= ?true");
        await(20, () -> admin("/admin/sessions", null).contains(gw));
        admin(send, "appCreate name=My%20App! siteId=7 permKey=" + APP);
        // The test expects the app name My App! with siteId 7 to become the folder My_App_-7.
        await(10, () -> f.read("apps/My_App_-7/permkey.properties").contains(APP));

        Gatekeeper gk = f.restart();
        assertThat(f.web("/status")).contains("\"gateway\":true");
        await(20, () -> admin("/admin/sessions", null).contains(gw));
        // The component file has to be on the server before the upgrade command names it as
        // name:version:file.
        Files.writeString(Fixture.serverDir.resolve("components/widget-2.0.zip"), "widget 2.0");
        admin(send, "upgrade serverComponentVersion=2.0 components=widget:2.0:widget-2.0.zip");
        await(30, () -> Files.exists(f.dir.resolve("upgrade/doUpgrade")));
        // The download is stored under the component's name, and the .pending file holds its
        // version.
        assertThat(f.read("upgrade/widget")).isEqualTo("widget 2.0");
        assertThat(f.read("upgrade/widget.pending")).isEqualTo("2.0");
        admin(send, "connect permKey=" + APP + " iface=127.0.0.1");
        await(20, () -> admin("/admin/sessions", null).contains(APP));
        assertThat(f.web("/status")).contains("\"connected\":true");
        // An unknown permkey that is also not the gateway's own starts nothing and returns false.
        assertThat(new ApplicationCallbacksHelper().connect(gk, "NONE-0000-0000-0000", "127.0.0.1", null)).isFalse();
        admin(send, "appDelete permKey=" + APP);
        await(10, () -> !Files.exists(f.dir.resolve("apps/My_App_-7")) && !admin("/admin/sessions", null).contains(APP));
        assertThat(gk.isRunning()).isFalse();
        // The gateway's own permkey takes the startProcess path in ApplicationCallbacksHelper.
        admin(send, "connect permKey=" + gw + " iface=127.0.0.1");
        await(20, gk::isConnected);

        admin(send, "unregister");
        await(30, () -> !f.read("permkey.properties").contains(gw));
        assertThat(f.dir.resolve(".ck")).doesNotExist();
        assertThat(f.dir.resolve(".khf")).doesNotExist();
        assertThat(f.dir.resolve("sitecode")).doesNotExist();
        await(10, () -> !admin("/admin/sessions", null).contains(gw));
        f.stop();
    }

    @Test
    void versionOneGatewayRegistrationAndKeyRotation() throws Exception {
        Fixture f = new Fixture("disableKeyRotation=false\n");
        String gw = gatewayKey(2);
        // gateway=true and .rk are seeded before the first start, so this Gatekeeper registers as
        // a gateway from its first run.
        f.write("server.properties", "gateway=true\n");
        Files.copy(Fixture.serverDir.resolve("registration.rk"), f.dir.resolve(".rk"));
        Gatekeeper first = f.start();
        assertThatThrownBy(() -> first.registerGatekeeper(new RssKey("ZZZZ-0000-0000-0009"), Optional.empty(), Optional.empty(), true))
                .hasMessage("invalidKey");
        assertThat(first.registerGatekeeper(new RssKey(gw), Optional.empty(), Optional.empty(), true)).isEqualTo(gw);
        assertThat(f.read("permkey.properties")).contains(gw);

        Gatekeeper gk = f.restart();
        await(20, () -> admin("/admin/sessions", null).contains(gw));
        String ck = f.read(".ck");
        // The old connect key is saved first, so the test can show that the server refuses it once
        // the file changes.
        assertThat(gk.svcRotateConnectKey(null)).isTrue();
        await(45, () -> !f.read(".ck").equals(ck));
        await(20, () -> admin("/admin/sessions", null).contains(gw));
        assertThat(Fixture.canLogIn(gw, ck)).isFalse();
        assertThat(Fixture.canLogIn(gw, f.read(".ck"))).isTrue();

        // This only clears the registration locally; the server still holds the key, so
        // registering it again fails with keyInUse.
        gk.unregisterGatekeeper("local only");
        assertThatThrownBy(() -> gk.registerGatekeeper(new RssKey(gw), Optional.empty(), Optional.empty(), true))
                .hasMessage("keyInUse");
        f.stop();
    }
}
