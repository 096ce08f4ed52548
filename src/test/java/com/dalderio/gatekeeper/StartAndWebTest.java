/*
 * Boots the Spring application on a random port against a temporary context folder prepared in
 * properties, then checks the start-up connectivity test, the /status report and the /getlogs zip.
 * The folder holds RssSc.properties pointing at a local ServerSocket, a version file, component
 * versions, a key file, an app permkey and one unrelated file. DirtiesContext discards the context
 * afterwards, so other tests get a fresh one.
 */
package com.dalderio.gatekeeper;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Start on a context folder, /status and /getlogs. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class StartAndWebTest {

    /**
     * Static because the DynamicPropertySource method runs before the context, and so before any
     * test instance exists.
     */
    static Path dir;
    /**
     * Bound to port 0 on loopback so the system picks a free port. It only has to accept
     * connections for the connectivity test and is closed after all tests.
     */
    static ServerSocket listener;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    ConnectTest connectTest;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        // The folder is named bin inside a temporary folder, so zip entries carry the bin/ prefix.
        dir = Files.createTempDirectory("gk").resolve("bin");
        Files.createDirectories(dir.resolve("apps/App-1"));
        listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Files.writeString(dir.resolve("RssSc.properties"), "serverHost=127.0.0.1\nsecurePort=" + listener.getLocalPort());
        Files.writeString(dir.resolve("VERSION.TXT"), "1.5.0\n");
        Files.writeString(dir.resolve("componentVersions.properties"), "agent=1.0\nviewer=2.1\nRestart.bat=1\n");
        Files.writeString(dir.resolve(".ck"), "key");
        Files.writeString(dir.resolve("apps/App-1/permkey.properties"), "permKey=AAAA-BBBB-CCCC-DDDD");
        Files.writeString(dir.resolve("other.txt"), "not collected");
        // Passes the folder to the application as the contextDir property.
        registry.add("contextDir", dir::toString);
    }

    @AfterAll
    static void close() throws Exception {
        listener.close();
    }

    @Test
    void startRunsTheConnectivityTest() {
        while (connectTest.waitForStatus()) {
        }
        assertThat(connectTest.getCanConnect()).isTrue();
        connectTest.start("127.0.0.2");
        while (connectTest.waitForStatus()) {
        }
        assertThat(connectTest.getCanConnect()).isFalse();
    }

    @Test
    @SuppressWarnings("unchecked")
    void statusReportsTheContextFolder() {
        Map<String, Object> status = rest.getForObject("/status", Map.class);
        // The expected component map leaves out Restart.bat, so that entry must not be reported.
        assertThat(status).containsEntry("registered", false).containsEntry("gateway", false)
                .containsEntry("version", "1.5.0").containsEntry("serverHost", "127.0.0.1")
                .containsEntry("componentVersions", Map.of("agent", "1.0", "viewer", "2.1"))
                .containsEntry("javaVersion", System.getProperty("java.version")).containsKeys("sle", "slink");
        // Every system statistic must be a non-zero number.
        assertThat((Map<String, Object>) status.get("systemStatistics")).containsKeys("processors", "freeDiskSpace")
                .allSatisfy((k, v) -> assertThat(((Number) v).doubleValue()).isNotZero());
    }

    @Test
    void getlogsZipsTheInstallFiles() throws Exception {
        ResponseEntity<byte[]> response = rest.getForEntity("/getlogs", byte[].class);
        // The file name carries the date in yyyy-MM-dd form.
        assertThat(response.getHeaders().getFirst("Content-Disposition"))
                .matches("attachment; filename=logs_\\d{4}-\\d\\d-\\d\\d\\.zip");
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getBody()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        // The zip holds the hidden .ck file and the nested app permkey, but leaves out other.txt.
        assertThat(names).contains("bin/RssSc.properties", "bin/VERSION.TXT", "bin/.ck",
                "bin/componentVersions.properties", "bin/apps/App-1/permkey.properties").doesNotContain("bin/other.txt");
    }
}
