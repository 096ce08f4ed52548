/*
 * Checks that start-up rejects an unusable context folder, and how RssScProperties reads,
 * normalises and writes back RssSc.properties. Each property test writes the file into a JUnit
 * temporary folder through load, then builds RssScProperties on a ServerProperties and a
 * ProxyProperties that share that folder.
 */
package com.dalderio.gatekeeper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Level;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** The context folder check and the RssSc.properties rules. */
class RssScPropertiesTest {

    @TempDir
    Path dir;

    /**
     * Each call overwrites RssSc.properties, so a second load in the same test starts from the new
     * text alone.
     */
    RssScProperties load(String text) throws Exception {
        Files.writeString(dir.resolve("RssSc.properties"), text);
        String d = dir.toString();
        return new RssScProperties(new ServerProperties(d), new ProxyProperties(d), d);
    }

    @Test
    void missingOrFileContextDirStopsTheStart() throws Exception {
        // Covers a path that does not exist and a regular file; the file is created here so it
        // exists but is not a folder.
        for (Path bad : new Path[] { dir.resolve("missing"), Files.createFile(dir.resolve("file")) }) {
            assertThatThrownBy(() -> new Gatekeeper(bad.toString(), null, null, null, null, null, null, null, null,
                    null, null, null)).isInstanceOf(GatekeeperException.class)
                    .hasMessageContaining("noContextDir").hasMessageContaining(bad.toString());
        }
    }

    @Test
    void legacyServerPortIsConvertedAndWrittenBack() throws Exception {
        // A host:port value keeps only the port, 8123, and the file is rewritten with the bare
        // number; the pattern accepts optional spaces around the equals sign.
        assertThat(load("serverPort=host.example:8123\n").getServerPort()).isEqualTo(8123);
        assertThat(Files.readString(dir.resolve("RssSc.properties"))).containsPattern("serverPort ?= ?8123");
    }

    @Test
    void cipherPasswordDebugAndRotationRules() throws Exception {
        // An unknown cipher falls back to aes128-ctr, and setting another unknown one keeps it. An
        // unreadable rotation flag leaves rotation disabled, as an empty file does at the end of
        // the test.
        RssScProperties props = load("ssh.cipher=des\ndisableKeyRotation=maybe\n");
        assertThat(props.getSshCipher()).isEqualTo("aes128-ctr");
        props.setSshCipher("blowfish");
        assertThat(props.getSshCipher()).isEqualTo("aes128-ctr");
        assertThat(props.isKeyRotationDisabled()).isTrue();
        // With no password set, any password passes; after setPassword, only that exact password
        // does.
        assertThat(props.checkPassword("anything")).isTrue();
        props.setPassword("secret");
        assertThat(props.checkPassword("secret")).isTrue();
        assertThat(props.checkPassword("other")).isFalse();
        props.setDebugFlag(true);
        // Setting the debug flag puts the "rss" logger at DEBUG, and clearing it leaves
        // "com.dalderio" at INFO.
        assertThat(((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("rss")).getLevel()).isEqualTo(Level.DEBUG);
        props.setDebugFlag(false);
        assertThat(((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.dalderio")).getLevel()).isEqualTo(Level.INFO);
        assertThat(load("").isKeyRotationDisabled()).isTrue();
    }
}
