// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.scbase;

import com.dalderio.crypto.SshKeyGenerator;
import com.dalderio.util.RssUtil;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.Slf4jLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import rss.message.RssLogin;
import rss.message.SessionMessage;
import rss.utils.KeepAliveResult;

/**
 * The SSH command session shared by {@code RssSc} and {@code SleConnectionManager}: connect with
 * JSch, check the server's host key, log in on the command channel and read the server's
 * commands. Protocol: UTF-8 lines, see {@link SessionMessage}.
 */
public abstract class RssScBase {

    /** Host name under which the server's key is kept in the known hosts file. */
    public static final String HOST_KEY_ALIAS = "rss-server";

    /** How often a keepalive is sent while logged in. */
    protected static final long KEEPALIVE_MS = 5000;

    protected final Properties props;
    protected final Logger log;

    protected volatile Session session;
    protected volatile RssLogin rssLogin;
    protected volatile boolean loggedIn;
    protected volatile boolean stopped;
    protected volatile long lastKeepAlive;
    protected boolean authFailed;
    protected int commandSessionSecurePort = -1;
    protected String componentVersion;
    protected Properties localComponentVersions = new Properties();
    protected byte[] sessionPrivateKey;
    protected boolean routeStdErrToLog = true;

    private PrintWriter out;
    private volatile List<RssLogin.Component> serverComponents = Collections.emptyList();

    /**
     * @param props connection properties (serverHost, securePort, key files, ...)
     * @param log   logger of the connection
     */
    protected RssScBase(Properties props, Logger log) {
        this.props = props;
        this.log = log;
    }

    /** @return the connection properties */
    public Properties getProps() {
        return props;
    }

    /** Set one connection property. */
    public void setProperty(String key, String value) {
        props.setProperty(key, value);
    }

    /** @return the SSH session while it is up, else null */
    public Session getSession() {
        Session s = session;
        return s != null && s.isConnected() ? s : null;
    }

    /** @return the server's HTTP port from the last login, -1 before */
    public int getServerHttpPort() {
        return rssLogin == null ? -1 : rssLogin.getHttpPort();
    }

    /** @return the secure port of the last connection attempt, -1 before */
    public int getCommandSessionSecurePort() {
        return commandSessionSecurePort;
    }

    /** @return the last login, null before */
    public RssLogin getRssLogin() {
        return rssLogin;
    }

    /** @return true when the last connection failed to authenticate */
    public boolean getAuthFailed() {
        return authFailed;
    }

    /** @param componentVersion version of this component, sent at login */
    public void setComponentVersion(String componentVersion) {
        this.componentVersion = componentVersion;
    }

    /** @param versions local component versions, sent at login */
    public void setLocalComponentVersions(Properties versions) {
        this.localComponentVersions = versions;
    }

    /** @param message the server's upgrade command, whose components are kept */
    public void setServerComponentVersions(SessionMessage message) {
        String text = message.get("components");
        List<RssLogin.Component> list = new ArrayList<>();
        for (String c : text == null ? new String[0] : text.split(",")) {
            if (!c.isBlank()) {
                list.add(new RssLogin.Component(c.trim()));
            }
        }
        serverComponents = list;
    }

    /** @return the components that the server announced on this connection */
    public List<RssLogin.Component> getServerComponents() {
        return serverComponents;
    }

    /** @param debugFlag true to log the SSH traffic too */
    public void setDebugFlag(boolean debugFlag) {
        props.setProperty("debugFlag", String.valueOf(debugFlag));
        log.info("Debug flag of the connection set to {}", debugFlag);
    }

    /** @return true while logged in over a live session */
    public boolean isConnected() {
        Session s = session;
        return loggedIn && s != null && s.isConnected();
    }

    /** @return the status of the connection */
    public abstract ScStatus getScStatus();

    /**
     * Handle one command of the server.
     *
     * @param message the command
     */
    protected abstract void handleCommand(SessionMessage message);

    /**
     * Connect, check the host key and log in.
     *
     * @param registering a registering login: the .rk identity, a new key pair
     * @param extra       values added to the login line
     * @return the login status; -1 when no connection could be made, -8 for a wrong host key
     */
    protected int connectAndLogin(boolean registering, Map<String, Object> extra) {
        String host = props.getProperty("serverHost");
        int port = RssUtil.str2int(props.getProperty("securePort", "22"));
        commandSessionSecurePort = port;
        authFailed = false;
        loggedIn = false;
        try {
            JSch jsch = new JSch();
            if (Boolean.parseBoolean(props.getProperty("debugFlag"))) {
                jsch.setInstanceLogger(new Slf4jLogger());
            }
            File khf = new File(props.getProperty("knownHostsFile", ".khf"));
            boolean haveKhf = khf.length() > 0;
            if (haveKhf) {
                jsch.setKnownHosts(khf.getPath());
            }
            if (registering && props.getProperty("cpk") == null) {
                Map<String, String> parts = SshKeyGenerator.generateJava();
                props.setProperty("cpk", parts.get("public"));
                props.setProperty("ckf", parts.get("fingerprint"));
                props.setProperty("newCk", parts.get("private"));
            }
            String user = props.getProperty("rssKey");
            byte[] identity = sessionPrivateKey != null ? sessionPrivateKey
                    : Files.readAllBytes(new File(props.getProperty(registering ? "keyFile.regUser" : "keyFile.connectUser")).toPath());
            jsch.addIdentity(user, identity, null, null);
            Session s = jsch.getSession(user, host, port);
            s.setHostKeyAlias(HOST_KEY_ALIAS);
            // A missing host key file is filled on this connect; an existing one must match.
            s.setConfig("StrictHostKeyChecking", haveKhf ? "yes" : "no");
            String cipher = props.getProperty("ssh.cipher", "aes128-ctr");
            s.setConfig("cipher.c2s", cipher);
            s.setConfig("cipher.s2c", cipher);
            String proxy = getProxy();
            if (proxy != null) {
                RssUtil.HostPort hp = RssUtil.parseHostPort(proxy);
                s.setProxy(new ProxyHTTP(hp.host, hp.port));
            }
            session = s;
            s.connect(15000);
            if (!haveKhf) {
                HostKey key = s.getHostKey();
                Files.writeString(khf.toPath(), HOST_KEY_ALIAS + " " + key.getType() + " " + key.getKey() + "\n");
            }
            ChannelExec channel = (ChannelExec) s.openChannel("exec");
            channel.setCommand("rss");
            if (routeStdErrToLog) {
                channel.setErrStream(new OutputStream() {
                    private final StringBuilder line = new StringBuilder();

                    @Override
                    public void write(int b) {
                        if (b != '\n') {
                            line.append((char) b);
                        } else {
                            log.warn("Server error output: {}", line);
                            line.setLength(0);
                        }
                    }
                });
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(channel.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(channel.getOutputStream(), true, StandardCharsets.UTF_8);
            channel.connect(15000);
            SessionMessage login = new SessionMessage("login").put("key", user).put("register", registering)
                    .put("gateway", this instanceof rss.starter.SleConnectionManager).put("version", componentVersion)
                    .put("components", localComponentVersions.entrySet().stream()
                            .map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",")))
                    .put("cpk", props.getProperty("cpk")).put("ckf", props.getProperty("ckf"));
            extra.forEach(login::put);
            out.println(login);
            String line = in.readLine();
            if (line == null || !line.startsWith("login ")) {
                throw new IOException("No login reply from the server");
            }
            rssLogin = new RssLogin(SessionMessage.parse(line), this::sendLine);
            int status = rssLogin.getStatus();
            log.info("Login of {} to {}:{} answered with status {}", user, host, port, status);
            if (status != 0) {
                disconnect();
                return status;
            }
            if (rssLogin.getSiteCode() != null && props.getProperty("siteCodeFile") != null) {
                Files.writeString(new File(props.getProperty("siteCodeFile")).toPath(), rssLogin.getSiteCode());
            }
            if (props.getProperty("newCk") != null) {
                Files.writeString(new File(props.getProperty("keyFile.connectUser")).toPath(), props.getProperty("newCk"));
                log.info("New connect key stored");
                props.remove("cpk");
                props.remove("ckf");
                props.remove("newCk");
            }
            loggedIn = true;
            lastKeepAlive = System.currentTimeMillis();
            Thread reader = new Thread(() -> readCommands(in), "SC Reader " + user);
            reader.setDaemon(true);
            reader.start();
            return 0;
        } catch (JSchException e) {
            disconnect();
            if (String.valueOf(e.getMessage()).contains("HostKey")) {
                log.error("The server's host key does not match {}: {}", props.getProperty("knownHostsFile"), e.getMessage());
                rssLogin = new RssLogin(new SessionMessage("login").put("status", -8), null);
                return -8;
            }
            authFailed = String.valueOf(e.getMessage()).startsWith("Auth");
            log.warn("Could not connect to {}:{}: {}", host, port, e.getMessage());
        } catch (Exception e) {
            disconnect();
            log.warn("Could not connect to {}:{}: {}", host, port, e.toString());
        }
        return -1;
    }

    private void readCommands(BufferedReader in) {
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isBlank()) {
                    log.debug("Server command: {}", line);
                    handleCommand(SessionMessage.parse(line));
                }
            }
        } catch (Exception e) {
            log.debug("Command channel closed: {}", e.toString());
        } finally {
            loggedIn = false;
        }
    }

    /**
     * Send one line on the command channel.
     *
     * @param line the line
     * @return true when sent
     */
    public boolean sendLine(String line) {
        PrintWriter w = out;
        if (!isConnected() || w == null) {
            return false;
        }
        synchronized (w) {
            w.println(line);
            return !w.checkError();
        }
    }

    /** Send a keepalive when one is due. */
    protected void keepAlive() {
        if (System.currentTimeMillis() - lastKeepAlive >= KEEPALIVE_MS && sendLine("keepalive")) {
            lastKeepAlive = System.currentTimeMillis();
        }
    }

    /** @return the last keepalive sent */
    protected KeepAliveResult getKeepAliveResult() {
        return new KeepAliveResult(lastKeepAlive);
    }

    /** @return the proxy host:port from the proxy file, or null */
    protected String getProxy() {
        String file = props.getProperty("proxyFile");
        if (file == null) {
            return null;
        }
        Properties p = new Properties();
        try {
            RssUtil.loadProperties(p, file);
        } catch (IOException e) {
            return null;
        }
        return p.getProperty("host") == null ? null : p.getProperty("host") + ":" + p.getProperty("port", "3128");
    }

    /** @return the status of the SSH session */
    protected SecureConnectionStatus getSessionStatus(String mode) {
        return new SecureConnectionStatus(props.getProperty("serverHost"), commandSessionSecurePort,
                session != null && session.isConnected(), mode);
    }

    /** Close the SSH session. */
    protected void disconnect() {
        loggedIn = false;
        Session s = session;
        if (s != null) {
            s.disconnect();
        }
    }
}
