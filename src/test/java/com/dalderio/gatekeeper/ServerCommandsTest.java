package com.dalderio.gatekeeper;

import static com.dalderio.gatekeeper.Fixture.admin;
import static com.dalderio.gatekeeper.Fixture.await;
import static com.dalderio.gatekeeper.Fixture.key;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dalderio.util.RssUtil;

import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import rss.scbase.ScStatus;
import rss.utils.KeepAliveResult;

/** Server commands and upkeep: rotation, reconnect, site properties, migration, V1 registration, site alerts. */
class ServerCommandsTest {

    static Gatekeeper register(Fixture f, String key) {
        Gatekeeper gk = f.start();
        gk.registerGatekeeper(new rss.sc.RssKey(key + ";host=127.0.0.1"), Optional.empty(), Optional.empty(), true);
        await(20, gk::isConnected);
        return gk;
    }

    @Test
    void keyRotationWaitsForTheSessionAndReplacesTheKey() throws Exception {
        // disableKeyRotation=false turns rotation on for this test.
        Fixture f = new Fixture("disableKeyRotation=false\npollInterval=-60\n");
        register(f, key(4));
        String ck = f.read(".ck");
        admin("/admin/send?key=" + key(4), "sessionStart");
        // rotateKey during an open session must not replace .ck; 35 seconds later the key file is
        // still unchanged.
        admin("/admin/send?key=" + key(4), "rotateKey");
        RssUtil.sleep(35000);
        assertThat(f.read(".ck")).isEqualTo(ck);
        // Captures the connectKeyLastRotated timestamp so a later check can prove it was rewritten
        // by the rotation.
        String rotated = f.read("RssSc.properties").replaceAll("(?s).*connectKeyLastRotated = (\\d+).*", "$1");
        RssUtil.sleep(1000);
        admin("/admin/send?key=" + key(4), "sessionEnd");
        // Ending the session lets the deferred rotation run, and the test allows up to 45 seconds
        // for .ck to change.
        await(45, () -> !f.read(".ck").equals(ck));
        assertThat(f.read("RssSc.properties")).doesNotContain("connectKeyLastRotated = " + rotated);
        await(20, () -> admin("/admin/sessions", null).contains(key(4)));
        // The server must now refuse the old private key and accept the new one, which shows the
        // new public key reached it.
        assertThat(Fixture.canLogIn(key(4), ck)).isFalse();
        assertThat(Fixture.canLogIn(key(4), f.read(".ck"))).isTrue();

        f.stop();
        // rotateKeyOnStartup=true forces a new key at the next start.
        f.write("RssSc.properties", f.read("RssSc.properties") + "\nrotateKeyOnStartup=true\n");
        String beforeStart = f.read(".ck");
        await(20, f.start()::isConnected);
        assertThat(f.read(".ck")).isNotEqualTo(beforeStart);

        f.stop();
        // Removes the startup flag and sets the last rotation to 1000 ms after the epoch, so a one
        // hour rotation age has long passed at start and the key is replaced.
        f.write("RssSc.properties", f.read("RssSc.properties").replace("rotateKeyOnStartup=true", "")
                .replaceAll("connectKeyLastRotated = \\d+", "connectKeyLastRotated = 1000") + "\nconnectKeyRotationHours=1\n");
        String beforeAge = f.read(".ck");
        await(20, f.start()::isConnected);
        assertThat(f.read(".ck")).isNotEqualTo(beforeAge);
        f.stop();
    }

    @Test
    void monitorRulesTriggerAReconnect() throws Exception {
        // The one-element array lets the supplier lambda see each later replacement of the status.
        ScStatus[] status = { new ScStatus(null, null, null, null, null, false, false, true) };
        ScStatusMonitor monitor = new ScStatusMonitor(() -> status[0], new ServerProperties(Files.createTempDirectory("m").toString()));
        // A fresh monitor asks for no reconnect. Moving lastReset back 11 minutes makes the same
        // status call for one.
        assertThat(monitor.shouldReconnect()).isFalse();
        ReflectionTestUtils.setField(monitor, "lastReset", Instant.now().minus(11, ChronoUnit.MINUTES));
        assertThat(monitor.shouldReconnect()).isTrue();
        // After checkScStatus, a status whose keep-alive time is 61 seconds old gives no
        // reconnect, while the same flags with the last one false give one.
        status[0] = new ScStatus(null, null, null, new KeepAliveResult(System.currentTimeMillis() - 61000), null, false, false, true);
        monitor.checkScStatus();
        assertThat(monitor.shouldReconnect()).isFalse();
        status[0] = new ScStatus(null, null, null, null, null, false, false, false);
        monitor.checkScStatus();
        assertThat(monitor.shouldReconnect()).isTrue();
        // setStatus with a time 11 minutes old also asks for a reconnect.
        monitor.setStatus(false, true, Instant.now().minus(11, ChronoUnit.MINUTES));
        assertThat(monitor.shouldReconnect()).isTrue();

        Fixture f = new Fixture("");
        Gatekeeper gk = register(f, key(5));
        // With anytime access disabled the gatekeeper stops running. Setting a status 61 seconds
        // old on the monitor bean must bring the session back within 45 seconds, as the server's
        // session list shows.
        gk.disableAnytimeAccess(Optional.empty());
        await(10, () -> !gk.isRunning());
        f.context.getBean(ScStatusMonitor.class).setStatus(false, false, Instant.now().minus(61, ChronoUnit.SECONDS));
        await(45, () -> admin("/admin/sessions", null).contains(key(5)));
        f.stop();
    }

    @Test
    void sitePropertiesSiteAlertAndHostMigration() throws Exception {
        // application.secret and server.name are written only so the property report can be
        // checked to leave them out.
        Fixture f = new Fixture("application.secret=1\nserver.name=x\n");
        Files.writeString(Fixture.serverDir.resolve("components/alert.txt"), "alert page");
        Gatekeeper gk = register(f, key(6));
        admin("/admin/send?key=" + key(6), "requestProperties");
        await(20, () -> admin("/admin/log", null).contains(key(6) + " properties"));
        // The report includes pollInterval but neither of the two keys written above.
        assertThat(admin("/admin/log", null)).contains("pollInterval=-2").doesNotContain("application.secret", "server.name");

        admin("/admin/send?key=" + key(6), "sessionStart");
        await(20, gk::isConnected);
        // A second call while the forward exists still returns true. The alert page is then served
        // on local port 7897 from the server's components folder.
        assertThat(gk.portForwardForSiteAlert()).isTrue();
        assertThat(gk.portForwardForSiteAlert()).isTrue();
        assertThat(Fixture.http("http://127.0.0.1:7897/alert.txt", null)).isEqualTo("alert page");

        admin("/admin/send?key=" + key(6), "migrateHost host=no-such-host.invalid");
        RssUtil.sleep(8000);
        assertThat(f.read("RssSc.properties")).containsPattern("serverHost ?= ?127.0.0.1");
        admin("/admin/send?key=" + key(6), "migrateHost host=localhost");
        await(20, () -> f.read("RssSc.properties").matches("(?s).*serverHost ?= ?localhost.*"));
        admin("/admin/send?key=" + key(6), "sessionEnd");
        // After the session ends, the status string names the key at the new host, and the
        // gatekeeper connects there.
        await(20, () -> gk.getScStatus().toString().equals(key(6) + "@localhost") && gk.isConnected());
        gk.disableAnytimeAccess(Optional.empty());
        // With access disabled, no site alert forward is opened.
        assertThat(gk.portForwardForSiteAlert()).isFalse();
        f.stop();
    }

    @Test
    void versionOneRegistrationAndItsErrors() throws Exception {
        Fixture f = new Fixture("");
        // Copying the server's registration.rk into .rk sets up the version one registration path.
        Files.copy(Fixture.serverDir.resolve("registration.rk"), f.dir.resolve(".rk"));
        Gatekeeper gk = f.start();
        // Before registration there is no connect key, so rotation returns false.
        assertThat(gk.svcRotateConnectKey(null)).isFalse();
        assertThatThrownBy(() -> gk.registerGatekeeper(new rss.sc.RssKey("ZZZZ-0000-0000-0001"), Optional.empty(), Optional.empty(), true))
                .hasMessage("invalidKey");
        assertThat(gk.registerGatekeeper(new rss.sc.RssKey(key(7)), Optional.empty(), Optional.empty(), true)).isEqualTo(key(7));
        await(20, gk::isConnected);
        // A successful registration writes the perm key, a private key and a known hosts line, and
        // the server logs a properties report.
        assertThat(f.read("permkey.properties")).contains(key(7));
        assertThat(f.read(".ck")).contains("PRIVATE KEY");
        assertThat(f.read(".khf")).startsWith("rss-server ");
        assertThat(admin("/admin/log", null)).contains(key(7) + " properties");
        // After unregisterGatekeeper, registering the same key again is refused with keyInUse.
        gk.unregisterGatekeeper("local only");
        assertThatThrownBy(() -> gk.registerGatekeeper(new rss.sc.RssKey(key(7)), Optional.empty(), Optional.empty(), true))
                .hasMessage("keyInUse");
        f.stop();
        // Port 1 cannot be reached, so session activation fails and the error message carries the
        // port.
        f.write("RssSc.properties", "serverHost=127.0.0.1\nsecurePort=1\n");
        assertThatThrownBy(() -> f.start().registerGatekeeper(new rss.sc.RssKey(key(8)), Optional.empty(), Optional.empty(), true))
                .hasMessage("activateSessionFailedWithSecurePort: 1");
        f.stop();
    }
}
