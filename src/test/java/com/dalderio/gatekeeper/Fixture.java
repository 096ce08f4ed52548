/*
 * Starts one RemoteSupportServer for the whole JVM on the first construction, seeded with a keys
 * file and an empty components folder. Each instance then gets its own temporary context folder
 * with RssSc.properties, VERSION.TXT and componentVersions.properties. start, stop and restart run
 * a Spring Boot Gatekeeper on that folder, with the server's ports passed in, and the static
 * helpers make HTTP calls, try SSH logins and poll conditions. start must run before web, stop or
 * restart, since each of them uses the context it sets.
 */
package com.dalderio.gatekeeper;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import standin.RemoteSupportServer;

/** The stand-in server, shared by all tests, and a context folder for one Gatekeeper. */
class Fixture {

    /**
     * Shared by every Fixture and created only once, under the class lock in the constructor.
     */
    static RemoteSupportServer server;
    static Path serverDir;
    final Path dir;
    ConfigurableApplicationContext context;

    /** @return gatekeeper key n of the stand-in */
    static String key(int n) {
        // %04d zero-pads the number, so key(7) gives GKEY-0000-0000-0007.
        return String.format("GKEY-0000-0000-%04d", n);
    }

    /** @return gateway key n of the stand-in */
    static String gatewayKey(int n) {
        return String.format("GWAY-0000-0000-%04d", n);
    }

    Fixture(String rssScProperties) throws Exception {
        // Locking on the class keeps two fixtures that are built at once from each starting a
        // server.
        synchronized (Fixture.class) {
            if (server == null) {
                serverDir = Files.createTempDirectory("standin");
                StringBuilder keys = new StringBuilder();
                // For i from 1 to 19 this writes GKEY-0000-0000-0001=gatekeeper,
                // GWAY-0000-0000-0001=gateway and so on, 38 keys in all, so key(20) and above are
                // not in the file.
                for (int i = 1; i < 20; i++) {
                    keys.append(key(i)).append("=gatekeeper\n").append(gatewayKey(i)).append("=gateway\n");
                }
                Files.writeString(serverDir.resolve("keys.properties"), keys);
                Files.createDirectories(serverDir.resolve("components"));
                // The ports actually in use are read back later through getSshPort, getHttpsPort
                // and getHttpPort.
                server = new RemoteSupportServer(0, 0, 0, serverDir.resolve("keys.properties"), serverDir.resolve("components"));
                server.start();
            }
        }
        dir = Files.createTempDirectory("gk");
        // The caller's text comes after the defaults, and pollInterval=-2 is added only when that
        // text does not set pollInterval itself.
        write("RssSc.properties", "serverHost=127.0.0.1\nsecurePort=" + server.getSshPort() + "\n"
                + (rssScProperties.contains("pollInterval") ? "" : "pollInterval=-2\n") + rssScProperties);
        write("VERSION.TXT", "1.5.0");
        write("componentVersions.properties", "agent=1.0\nviewer=2.1\n");
    }

    Gatekeeper start() {
        // server.port=0 makes Spring Boot pick a free port, which web reads back as
        // local.server.port; registrationPort sends registrations to the server's HTTPS port.
        context = new SpringApplicationBuilder(GatekeeperApplication.class).run("--contextDir=" + dir, "--server.port=0",
                "--registrationPort=" + server.getHttpsPort());
        return context.getBean(Gatekeeper.class);
    }

    void stop() {
        context.close();
    }

    Gatekeeper restart() {
        stop();
        // Files written before the restart remain in the folder, so the new context reads the
        // state the old one saved.
        return start();
    }

    void write(String file, String text) throws Exception {
        Files.writeString(dir.resolve(file), text);
    }

    String read(String file) {
        try {
            // A missing file reads as an empty string, so callers can check contains without
            // testing whether the file exists.
            return Files.exists(dir.resolve(file)) ? Files.readString(dir.resolve(file)) : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET, or POST when a body is given. */
    static String http(String url, String body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (body != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        try {
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            // Checked exceptions are wrapped so that lambdas passed to await can call this.
            throw new IllegalStateException(e);
        }
    }

    /** GET on the Gatekeeper's web port. */
    String web(String path) {
        return http("http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port") + path, null);
    }

    /** GET, or POST when a body is given, on the stand-in's plain HTTP port. */
    static String admin(String path, String body) {
        return http("http://127.0.0.1:" + server.getHttpPort() + path, body);
    }

    /** @return true when the stand-in lets that key log in with that private key */
    static boolean canLogIn(String key, String privateKey) throws Exception {
        com.jcraft.jsch.JSch jsch = new com.jcraft.jsch.JSch();
        jsch.addIdentity(key, privateKey.getBytes(), null, null);
        com.jcraft.jsch.Session session = jsch.getSession(key, "127.0.0.1", server.getSshPort());
        // The server's host key is not known to this JSch instance, so checking it is turned off.
        session.setConfig("StrictHostKeyChecking", "no");
        try {
            session.connect(5000);
            return true;
        } catch (com.jcraft.jsch.JSchException e) {
            // A refused key makes connect throw, which counts as a failed login; the session is
            // disconnected in either case.
            return false;
        } finally {
            session.disconnect();
        }
    }

    /** Wait up to the given seconds for the condition, failing when it stays false. */
    static void await(int seconds, BooleanSupplier condition) {
        // Multiplying by 1000L keeps the product in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            com.dalderio.util.RssUtil.sleep(200);
        }
        // The condition is checked once more after the loop, so one that turns true at the
        // deadline still passes.
        assertThat(condition.getAsBoolean()).as("condition within %d s", seconds).isTrue();
    }
}
