/*
 * Walks a gatekeeper through version two registration, the command session, anytime access, debug
 * logging and unregistering. Each step is checked against the files in the context folder, the
 * /status page, and the server's admin log and session list. Auto-registration reads
 * autoregister.properties at start and deletes it, and registration errors must leave no key files
 * behind. The restart test shows how anytimeExpiry in permkey.properties stops, expires or keeps
 * the session, and how a wrong known host key blocks the connection.
 */
package com.dalderio.gatekeeper;

import static com.dalderio.gatekeeper.Fixture.admin;
import static com.dalderio.gatekeeper.Fixture.await;
import static com.dalderio.gatekeeper.Fixture.key;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Level;

import java.nio.file.Files;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import rss.sc.RssKey;

/** V2 registration, the command session, anytime access and unregistering against the stand-in. */
class SessionTest {

    @Test
    void autoRegisterAccessDebugUnregisterAndRegisterAgain() throws Exception {
        Fixture f = new Fixture("");
        // This file names the key with a local host and trustAllSsl, so start registers without
        // any explicit call.
        f.write("autoregister.properties", "rssKey=" + key(1) + ";host=127.0.0.1\ntrustAllSsl=true\n");
        Gatekeeper gk = f.start();
        await(30, gk::isConnected);
        assertThat(f.read(".ck")).contains("PRIVATE KEY");
        assertThat(f.read(".khf")).startsWith("rss-server ssh-rsa ");
        // anytimeExpiry 0 marks access as on with no end; disabling access writes -1, as checked a
        // few lines below.
        assertThat(f.read("permkey.properties")).contains(key(1)).containsPattern("anytimeExpiry ?= ?0");
        assertThat(f.read("customer.properties")).contains("Stand-in Company");
        assertThat(f.dir.resolve("autoregister.properties")).doesNotExist();
        // /status shows the short code 0001 and never the full key.
        assertThat(f.web("/status")).contains("\"registered\":true", "\"accessEnabled\":true", "\"running\":true",
                "\"connected\":true", "\"shortRegistrationCode\":\"0001\"").doesNotContain(key(1));
        await(10, () -> admin("/admin/sessions", null).contains(key(1)));

        gk.disableAnytimeAccess(Optional.of("access off"));
        assertThat(f.read("permkey.properties")).containsPattern("anytimeExpiry ?= ?-1");
        assertThat(f.web("/status")).contains("\"accessEnabled\":false", "\"running\":false");
        // A message sent while access is off is queued and delivered after enableAccess, so the
        // log shows all three messages in order.
        gk.disableAnytimeAccess(Optional.of("queued while off"));
        gk.enableAccess(Optional.of("access on"));
        assertThat(f.read("permkey.properties")).containsPattern("anytimeExpiry ?= ?0");
        await(10, () -> admin("/admin/log", null).matches("(?s).*access off.*queued while off.*access on.*"));

        gk.setDebugFlag(true);
        // The effective level is read because "rss.sc" may take its level from a parent logger.
        assertThat(((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("rss.sc")).getEffectiveLevel()).isEqualTo(Level.DEBUG);
        gk.setDebugFlag(false);
        assertThat(((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("rss.sc")).getEffectiveLevel()).isEqualTo(Level.INFO);

        // Unregistering from the server side removes the key from permkey.properties, stops the
        // session and deletes .ck, .khf and sitecode.
        admin("/admin/send?key=" + key(1), "unregister");
        await(30, () -> !f.read("permkey.properties").contains(key(1)));
        assertThat(gk.isRunning()).isFalse();
        assertThat(f.dir.resolve(".ck")).doesNotExist();
        assertThat(f.dir.resolve(".khf")).doesNotExist();
        assertThat(f.dir.resolve("sitecode")).doesNotExist();
        assertThat(f.web("/status")).contains("\"registered\":false");

        // The key can be registered again after a server-side unregister, but after the local
        // unregisterGatekeeper it is refused with keyInUse.
        assertThat(gk.registerGatekeeper(new RssKey(key(1)), Optional.empty(), Optional.empty(), true)).isEqualTo(key(1));
        await(20, gk::isConnected);
        gk.unregisterGatekeeper("unregistered here");
        assertThat(f.dir.resolve(".ck")).doesNotExist();
        assertThat(f.read("permkey.properties")).doesNotContain(key(1));
        assertThat(gk.isRunning()).isFalse();
        assertThatThrownBy(() -> gk.registerGatekeeper(new RssKey(key(1)), Optional.empty(), Optional.empty(), true))
                .hasMessage("keyInUse");
        f.stop();
    }

    @Test
    void registrationErrorsLeaveTheGatekeeperUnregistered() throws Exception {
        Fixture f = new Fixture("");
        Gatekeeper gk = f.start();
        // The failed registration of this bad key also deletes autoregister.properties.
        f.write("autoregister.properties", "rssKey=BAD!\n");
        assertThatThrownBy(() -> gk.registerGatekeeper(new RssKey("BAD!"), Optional.empty(), Optional.empty(), true))
                .hasMessage("invalidKey");
        assertThat(f.dir.resolve("autoregister.properties")).doesNotExist();
        assertThatThrownBy(() -> gk.registerGatekeeper(new RssKey("ZZZZ-0000-0000-0000"), Optional.empty(), Optional.empty(), true))
                .hasMessage("invalidKey");
        // Passing false as the last argument rejects the server's certificate, and the error names
        // the host.
        assertThatThrownBy(() -> gk.registerGatekeeper(new RssKey(key(2) + ";host=127.0.0.1"), Optional.empty(), Optional.empty(), false))
                .hasMessage("invalidSslCert: 127.0.0.1");
        // An unresolvable host given as the third argument gives invalidHostname.
        assertThatThrownBy(() -> gk.registerGatekeeper(new RssKey(key(2)), Optional.empty(), Optional.of("no-such-host.invalid"), true))
                .hasMessage("invalidHostname");
        // Without VERSION.TXT, registration fails because the component version is missing.
        Files.delete(f.dir.resolve("VERSION.TXT"));
        assertThatThrownBy(() -> gk.registerGatekeeper(new RssKey(key(2)), Optional.empty(), Optional.empty(), true))
                .hasMessage("unableToRegister: componentVersion is missing");
        // None of these failures leaves the gatekeeper registered or writes a .ck file.
        assertThat(gk.isRegistered()).isFalse();
        assertThat(f.dir.resolve(".ck")).doesNotExist();
        f.stop();
    }

    @Test
    void restartExpiryAndWrongHostKey() throws Exception {
        Fixture f = new Fixture("");
        f.start().registerGatekeeper(new RssKey(key(3)), Optional.empty(), Optional.empty(), true);
        // restart reuses the registered folder, and the session comes back.
        Gatekeeper gk = f.restart();
        await(20, gk::isConnected);

        // An expiry one second in the past stops the session at start; the test allows three
        // seconds for that.
        f.write("permkey.properties", "permKey=" + key(3) + "\nanytimeExpiry=" + (System.currentTimeMillis() - 1000));
        Gatekeeper expired = f.restart();
        com.dalderio.util.RssUtil.sleep(3000);
        assertThat(expired.isRunning()).isFalse();

        // An expiry 12 seconds ahead lets the gatekeeper connect, then stops it and writes -1 once
        // the time has passed.
        f.write("permkey.properties", "permKey=" + key(3) + "\nanytimeExpiry=" + (System.currentTimeMillis() + 12000));
        Gatekeeper expiring = f.restart();
        await(10, expiring::isConnected);
        await(20, () -> !expiring.isRunning() && f.read("permkey.properties").matches("(?s).*anytimeExpiry ?= ?-1.*"));

        // The deadline lies 2^32 ms plus five seconds ahead, about 49.7 days, so a delay held in
        // 32 bits would wrap to about five seconds. After nine seconds the gatekeeper still runs,
        // and the deadline is kept as written.
        long farDeadline = System.currentTimeMillis() + (1L << 32) + 5000;
        f.write("permkey.properties", "permKey=" + key(3) + "\nanytimeExpiry=" + farDeadline);
        Gatekeeper longLived = f.restart();
        com.dalderio.util.RssUtil.sleep(9000);
        assertThat(longLived.isRunning()).isTrue();
        assertThat(f.read("permkey.properties")).contains(String.valueOf(farDeadline));

        f.write("permkey.properties", "permKey=" + key(3) + "\nanytimeExpiry=0");
        // A freshly generated RSA public key in .khf does not match the server's host key, so the
        // connection is refused and no session appears.
        f.write(".khf", "rss-server ssh-rsa " + com.dalderio.crypto.SshKeyGenerator.generateJava().get("public").split(" ")[1]);
        Gatekeeper rejected = f.restart();
        await(10, () -> !rejected.isRunning());
        assertThat(rejected.isConnected()).isFalse();
        assertThat(admin("/admin/sessions", null)).doesNotContain(key(3));
        f.stop();
    }
}
