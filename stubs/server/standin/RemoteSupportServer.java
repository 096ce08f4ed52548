// Stand-in of the remote-support server, for tests and tries by hand: not the real server.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.JSch;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in of the remote-support server: SSH command channel and port forwarding (MINA SSHD),
 * HTTPS registration and plain HTTP for component files and operator commands. State is in memory;
 * everything listens on 127.0.0.1 only.
 */
public class RemoteSupportServer {
    private static final Logger log = LoggerFactory.getLogger(RemoteSupportServer.class);
    /** How a session authenticated: "connect", "session" or "registration". */
    private static final AttributeKey<String> AUTH = new AttributeKey<>();
    private static final ObjectMapper JSON = new ObjectMapper();

    /** One key of the keys file, or made known later as an application. */
    private static final class Key {
        final boolean gateway;
        volatile boolean registered;
        volatile PublicKey connect;
        final List<PublicKey> sessionKeys = new CopyOnWriteArrayList<>();

        Key(boolean gateway, boolean registered) {
            this.gateway = gateway;
            this.registered = registered;
        }
    }

    private final int[] ports;
    private final Path keysFile;
    private final Path componentsDir;
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    /** Logged-in sessions by key, a gateway's connection manager under "KEY manager". */
    private final Map<String, Conn> loggedIn = new ConcurrentHashMap<>();
    private final Map<String, List<String>> queued = new ConcurrentHashMap<>();
    private final List<String> records = new CopyOnWriteArrayList<>();
    private final JSch jsch = new JSch();
    private SshServer sshd;
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService pool;
    private PublicKey registrationKey;
    private String knownHosts;
    private Path registrationKeyFile;

    /**
     * Creates the server; nothing listens before {@link #start()}.
     *
     * @param sshPort SSH port, 0 for a free one
     * @param httpsPort HTTPS registration port, 0 for a free one
     * @param httpPort plain HTTP port, 0 for a free one
     * @param keysFile properties file {@code KEY=gatekeeper|gateway}; the host key and registration.rk go next to it
     * @param componentsDir folder whose files are served by GET /file
     */
    public RemoteSupportServer(int sshPort, int httpsPort, int httpPort, Path keysFile, Path componentsDir) {
        this.ports = new int[] {sshPort, httpsPort, httpPort};
        this.keysFile = keysFile.toAbsolutePath();
        this.componentsDir = componentsDir.toAbsolutePath().normalize();
    }

    /**
     * Loads the keys, makes the registration key pair and starts the SSH, HTTPS and HTTP servers.
     *
     * @throws Exception when a server cannot start
     */
    public void start() throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(keysFile)) {
            p.load(in);
        }
        p.forEach((k, v) -> keys.put(k.toString().trim(), new Key("gateway".equalsIgnoreCase(v.toString().trim()), false)));
        registrationKeyFile = keysFile.resolveSibling("registration.rk");
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        registrationKey = newPair(pem);
        Files.write(registrationKeyFile, pem.toByteArray());
        try {
            Files.setPosixFilePermissions(registrationKeyFile, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException e) {
            log.debug("no POSIX permissions");
        }
        pool = Executors.newCachedThreadPool();
        InetAddress lo = InetAddress.getByName("127.0.0.1");

        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(ports[0]);
        SimpleGeneratorHostKeyProvider hk = new SimpleGeneratorHostKeyProvider(Path.of(keysFile + ".hostkey"));
        hk.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        sshd.setKeyPairProvider(hk);
        knownHosts = "rss-server " + PublicKeyEntry.toString(hk.loadKeys(null).iterator().next().getPublic()) + "\n";
        sshd.setUserAuthFactories(List.of(UserAuthPublicKeyFactory.INSTANCE));
        sshd.setPublickeyAuthenticator(this::authenticate);
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.setCommandFactory((channel, command) -> new Conn());
        sshd.start();
        ports[0] = sshd.getPort();

        https = HttpsServer.create(new InetSocketAddress(lo, ports[1]), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/api/register", this::register);
        https.setExecutor(pool);
        https.start();
        ports[1] = https.getAddress().getPort();

        http = HttpServer.create(new InetSocketAddress(lo, ports[2]), 0);
        http.createContext("/", this::file);
        http.createContext("/admin/send", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            String key = q != null && q.startsWith("key=") ? dec(q.substring(4)) : null;
            String line = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
            if (key == null || line.isEmpty()) {
                reply(ex, 400, "text/plain", "key= and a command line are needed\n");
            } else {
                reply(ex, 200, "text/plain", send(key, line) + "\n");
            }
        });
        http.createContext("/admin/log", ex -> reply(ex, 200, "text/plain", lines(records)));
        http.createContext("/admin/sessions", ex -> reply(ex, 200, "text/plain",
            lines(loggedIn.keySet().stream().map(k -> k + " gateway=" + gateway(k.split(" ")[0])).toList())));
        http.setExecutor(pool);
        http.start();
        ports[2] = http.getAddress().getPort();
        log.info("stand-in started: ssh {} https {} http {}, registration key {}", ports[0], ports[1], ports[2], registrationKeyFile);
    }

    /** Stops all three servers. */
    public void stop() {
        try {
            sshd.stop(true);
            https.stop(0);
            http.stop(0);
            pool.shutdownNow();
        } catch (Exception e) {
            log.warn("stop: {}", e.toString());
        }
    }

    /** @return the bound SSH port */
    public int getSshPort() {
        return ports[0];
    }

    /** @return the bound HTTPS port */
    public int getHttpsPort() {
        return ports[1];
    }

    /** @return the bound plain HTTP port */
    public int getHttpPort() {
        return ports[2];
    }

    /**
     * Runs the stand-in until killed.
     *
     * @param args sshPort httpsPort httpPort keysFile componentsDir
     * @throws Exception when it cannot start
     */
    public static void main(String[] args) throws Exception {
        RemoteSupportServer s = new RemoteSupportServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
            Integer.parseInt(args[2]), Path.of(args[3]), Path.of(args[4]));
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("ssh=" + s.getSshPort() + " https=" + s.getHttpsPort() + " http=" + s.getHttpPort()
            + " registrationKey=" + s.registrationKeyFile);
        Thread.currentThread().join();
    }

    private boolean authenticate(String user, PublicKey pk, ServerSession session) {
        Key k = keys.get(user);
        String how = null;
        if (k != null && k.connect != null && KeyUtils.compareKeys(k.connect, pk)) {
            how = "connect";
        } else if (k != null && k.sessionKeys.stream().anyMatch(s -> KeyUtils.compareKeys(s, pk))) {
            how = "session";
        } else if (KeyUtils.compareKeys(registrationKey, pk)) {
            how = "registration";
        }
        if (how != null) {
            session.setAttribute(AUTH, how);
        }
        log.debug("SSH auth of {}: {}", user, how);
        return how != null;
    }

    private boolean gateway(String key) {
        Key k = keys.get(key);
        return k != null && k.gateway;
    }

    /**
     * Sends a command line to a logged-in key, or queues it for the key's next login. A gateway's
     * commands go to its connection manager, any other command to the key's own session first.
     */
    private synchronized String send(String key, String line) {
        boolean forManager = List.of("appCreate", "appDelete", "connect", "unregister").contains(parse(line).get(""));
        for (String slot : forManager ? List.of(key + " manager", key) : List.of(key, key + " manager")) {
            Conn c = loggedIn.get(slot);
            if (c != null) {
                try {
                    c.send(prepare(key, line));
                    return "sent";
                } catch (Exception e) {
                    log.warn("sending to {} failed: {}", slot, e.toString());
                }
            }
        }
        queued.computeIfAbsent(key, k -> new ArrayList<>()).add(line);
        return "queued";
    }

    /** Applies what a command means to the server's state just before it is relayed. */
    private String prepare(String key, String line) throws Exception {
        Map<String, String> p = parse(line);
        String word = p.get("");
        String target = p.get("permKey");
        if ("unregister".equals(word) && keys.containsKey(key)) {
            keys.get(key).registered = false;
            keys.get(key).connect = null;
        } else if ("appCreate".equals(word) && target != null) {
            keys.putIfAbsent(target, new Key(false, true));
        } else if ("connect".equals(word) && target != null) {
            ByteArrayOutputStream pem = new ByteArrayOutputStream();
            keys.computeIfAbsent(target, t -> new Key(false, true)).sessionKeys.add(newPair(pem));
            line += " sessionKey=" + enc(Base64.getEncoder().encodeToString(pem.toByteArray()));
        }
        return line;
    }

    private void register(HttpExchange ex) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        int code = 200;
        try {
            Map<?, ?> in = JSON.readValue(ex.getRequestBody(), Map.class);
            String missing = null;
            for (String f : new String[] {"componentVersion", "connectPublicKey", "regKey"}) {
                Object v = in.get(f);
                missing = v == null || v.toString().isBlank() ? f : missing;
            }
            if (missing != null) {
                code = 400;
                out.put("reason", missing + " is missing");
            } else {
                String regKey = in.get("regKey").toString().trim();
                synchronized (this) {
                    Key k = keys.get(regKey);
                    out.put("registrationStatus", k == null ? -3 : k.registered ? -4 : 0);
                    if (k != null && !k.registered) {
                        k.connect = parseKey(in.get("connectPublicKey").toString());
                        k.registered = true;
                        out.put("productName", "Stand-in Product");
                        out.put("companyName", "Stand-in Company");
                        out.put("gateway", k.gateway);
                        out.put("knownHostsFile", knownHosts);
                    }
                }
                log.info("HTTPS registration of {}: {}", regKey, out.get("registrationStatus"));
            }
        } catch (Exception e) {
            code = 400;
            out.clear();
            out.put("reason", "bad request: " + e.getMessage());
        }
        reply(ex, code, "application/json", JSON.writeValueAsString(out));
    }

    private void file(HttpExchange ex) throws IOException {
        Path f = componentsDir.resolve(dec(ex.getRequestURI().getRawPath()).substring(1)).normalize();
        if (!"GET".equals(ex.getRequestMethod()) || !f.startsWith(componentsDir) || !Files.isRegularFile(f)) {
            reply(ex, 404, "text/plain", "not found\n");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f, out);
        }
    }

    /** One SSH command channel: the line protocol with one client. */
    private final class Conn implements Command, Runnable {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;
        private ServerSession session;
        private String key;
        private boolean manager;

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            session = channel.getSession();
            key = session.getUsername();
            new Thread(this, "standin-" + key).start();
        }

        @Override
        public void destroy(ChannelSession channel) {
            loggedIn.remove(slot(), this);
        }

        synchronized void send(String line) throws IOException {
            out.write((line + "\n").getBytes(UTF_8));
            out.flush();
            log.info("to {}: {}", key, line);
        }

        /** @return this session's name in loggedIn */
        String slot() {
            return manager ? key + " manager" : key;
        }

        @Override
        public void run() {
            int rc = 0;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF_8))) {
                String line = r.readLine();
                if (line == null || !login(parse(line))) {
                    rc = 1;
                    return;
                }
                while ((line = r.readLine()) != null) {
                    Map<String, String> p = parse(line);
                    String word = p.remove("");
                    if ("log".equals(word) || "properties".equals(word)) {
                        StringBuilder b = new StringBuilder(key).append(' ').append(word);
                        p.forEach((n, v) -> b.append(' ').append(n).append('=').append(v));
                        records.add(b.toString());
                        log.info("from {}", b);
                    } else if (!"keepalive".equals(word)) {
                        log.warn("from {}: unknown line {}", key, line);
                    }
                }
            } catch (Exception e) {
                log.info("channel of {} ended: {}", key, e.toString());
            } finally {
                loggedIn.remove(slot(), this);
                exit.onExit(rc);
            }
        }

        private boolean login(Map<String, String> p) throws Exception {
            String how = session.getAttribute(AUTH);
            Key k = keys.get(key);
            String cpk = p.get("cpk");
            int status;
            synchronized (RemoteSupportServer.this) {
                if ("true".equals(p.get("register"))) {
                    status = k == null ? -3 : k.registered ? -4 : cpk == null || cpk.isBlank() ? -1 : 0;
                    if (status == 0) {
                        k.connect = parseKey(cpk);
                        k.registered = true;
                    }
                } else {
                    status = k != null && ("connect".equals(how) || "session".equals(how)) ? 0 : -3;
                    if (status == 0 && cpk != null && !cpk.isBlank()) {
                        k.connect = parseKey(cpk);
                        log.info("key rotation for {}", key);
                    }
                }
                if (status == 0 && k.gateway && p.get("apps") != null) {
                    for (String a : p.get("apps").split(",")) {
                        if (!a.isBlank()) {
                            keys.putIfAbsent(a.trim(), new Key(false, true));
                        }
                    }
                }
                log.info("login of {} ({}, auth {}): status {}", key, p, how, status);
                send("login status=" + status + " permKey=" + enc(key) + " gateway=" + gateway(key)
                    + " tunnelMethod=new httpPort=" + ports[2] + " siteCode=SC" + (key.hashCode() & 0x7fffffff));
                if (status != 0) {
                    return false;
                }
                manager = "true".equals(p.get("gateway"));
                loggedIn.put(slot(), this);
                List<String> q = queued.remove(key);
                if (q != null) {
                    for (String line : q) {
                        RemoteSupportServer.this.send(key, line);
                    }
                }
            }
            return true;
        }
    }

    private SSLContext sslContext() throws Exception {
        Path ks = Files.createTempFile("standin", ".p12");
        Files.delete(ks);
        Process pr = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keyalg", "RSA", "-alias", "standin", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.toString(),
            "-storepass", "changeit", "-keypass", "changeit", "-validity", "30").redirectErrorStream(true).start();
        String msg = new String(pr.getInputStream().readAllBytes(), UTF_8);
        if (pr.waitFor() != 0) {
            throw new IOException("keytool failed: " + msg);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        Files.delete(ks);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Makes an RSA pair with JSch, writes the private half as PEM to {@code pem}, returns the public half. */
    private PublicKey newPair(OutputStream pem) throws Exception {
        com.jcraft.jsch.KeyPair kp = com.jcraft.jsch.KeyPair.genKeyPair(jsch, com.jcraft.jsch.KeyPair.RSA, 2048);
        kp.writePrivateKey(pem);
        PublicKey pk = parseKey("ssh-rsa " + Base64.getEncoder().encodeToString(kp.getPublicKeyBlob()));
        kp.dispose();
        return pk;
    }

    private static PublicKey parseKey(String line) throws Exception {
        return AuthorizedKeyEntry.parseAuthorizedKeyEntry(line.trim()).resolvePublicKey(null, PublicKeyEntryResolver.FAILING);
    }

    /** Parses {@code word name=value ...}; the word is under the empty name, values are decoded. */
    private static Map<String, String> parse(String line) {
        Map<String, String> m = new LinkedHashMap<>();
        String[] parts = line.trim().split(" +");
        m.put("", parts[0]);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            m.put(eq < 0 ? parts[i] : parts[i].substring(0, eq), eq < 0 ? "" : dec(parts[i].substring(eq + 1)));
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8);
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    private static String lines(List<String> l) {
        return l.isEmpty() ? "" : String.join("\n", l) + "\n";
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
