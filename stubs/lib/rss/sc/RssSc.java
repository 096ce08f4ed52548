// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.sc;

import com.dalderio.util.RssUtil;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

import rss.message.SessionMessage;
import rss.scbase.RssScBase;
import rss.scbase.ScStatus;

/**
 * The command session of a Gatekeeper or of an application: {@link #run()} makes visits to the
 * server (connect, log in, take its commands, stay while it holds the session or for a short
 * window, disconnect), and repeats them while polling is on.
 */
public class RssSc extends RssScBase {

    /**
     * How long a visit stays when the server does not hold the session: a little over the
     * Gatekeeper's 10 s maintenance pass, so that each visit meets one.
     */
    static final long POLL_WINDOW_MS = 11000;

    private static final Set<RssSc> INSTANCES = ConcurrentHashMap.newKeySet();

    private ServiceListener serviceListener;
    private String svcWorkDir = "";
    private volatile boolean pollConnectRequest;
    private volatile int pollInterval;
    private volatile long expiryAt;
    private boolean requestProperties;
    private boolean registering;
    private boolean allowMultipleInstances;
    private int externalLocalPort = -1;
    private String serverPortHost = "127.0.0.1";
    private volatile boolean running;
    private volatile boolean sessionHeld;
    private volatile boolean revisit;
    private volatile int lastPollStatus = -1;

    /**
     * @param props connection properties
     * @param log   logger of the connection
     */
    public RssSc(Properties props, Logger log) {
        super(props, log);
    }

    /**
     * @param s text to test
     * @return true for four groups of four [A-Z0-9] joined by '-'
     */
    public static boolean isPermKey(String s) {
        return s != null && s.matches("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}");
    }

    /** @param svcWorkDir folder that relative file names in the properties are read from */
    public void setSvcWorkDir(String svcWorkDir) {
        this.svcWorkDir = RssUtil.appendFileSeparator(svcWorkDir);
    }

    /** @param serviceListener receives the server's commands */
    public void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    /** @param requestProperties send the site properties after login */
    public void setRequestProperties(boolean requestProperties) {
        this.requestProperties = requestProperties;
    }

    /** @param registering a registering login: one visit that ends after the login */
    public void setIsRegistering(boolean registering) {
        this.registering = registering;
    }

    /** @param port local port of the gateway's external command path, sent at login */
    public void setExternalLocalPort(int port) {
        this.externalLocalPort = port;
    }

    /** @param pollConnectRequest repeat visits until shut down */
    public void setPollConnectRequest(boolean pollConnectRequest) {
        this.pollConnectRequest = pollConnectRequest;
    }

    /** @param pollInterval wait between visits: minutes when positive, seconds when negative, 0 keeps the session */
    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    /** @param seconds the run ends this many seconds from now; 0 means no end */
    public void setExpirySeconds(int seconds) {
        expiryAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
    }

    /** @param allow false refuses to run while another instance is logged in with the same key */
    public void setAllowMultipleInstances(boolean allow) {
        this.allowMultipleInstances = allow;
    }

    /** @param host server side host that port forwards reach */
    public void setServerPortHost(String host) {
        this.serverPortHost = host;
    }

    /** @return server side host that port forwards reach */
    public String getDefaultServerPortHost() {
        return serverPortHost;
    }

    /** @param key private key of this session, used instead of the key files */
    public void setSessionPrivateKey(byte[] key) {
        this.sessionPrivateKey = key;
    }

    /** @param route log the channel's error stream */
    public void setRouteStdErrToLog(boolean route) {
        this.routeStdErrToLog = route;
    }

    /** @return true while polling is on and the visits run */
    public boolean isInPollingQueue() {
        return pollConnectRequest && running;
    }

    /** @return the last login status, -1 when the last visit could not connect */
    public int getLastPollStatus() {
        return lastPollStatus;
    }

    /** End the run and close the session. */
    public void shutdown() {
        stopped = true;
        disconnect();
    }

    @Override
    public ScStatus getScStatus() {
        return new ScStatus(props.getProperty("rssKey"), props.getProperty("serverHost"), getSessionStatus("command"),
                getKeepAliveResult(), getProxy(), isConnected(), registering, isInPollingQueue());
    }

    /** Make visits until done; blocks. */
    public void run() {
        for (String name : new String[] { "keyFile.regUser", "keyFile.connectUser", "knownHostsFile", "siteCodeFile" }) {
            String path = props.getProperty(name);
            if (path != null && !new File(path).isAbsolute()) {
                props.setProperty(name, svcWorkDir + path);
            }
        }
        if (!allowMultipleInstances && INSTANCES.stream().anyMatch(
                sc -> sc.isConnected() && props.getProperty("rssKey").equals(sc.props.getProperty("rssKey")))) {
            log.warn("A connection with key {} is already logged in", props.getProperty("rssKey"));
            return;
        }
        running = true;
        INSTANCES.add(this);
        try {
            do {
                visit();
                if (lastPollStatus == -3 || lastPollStatus == -4 || lastPollStatus == -8) {
                    break;
                }
                long waitMs = pollInterval > 0 ? pollInterval * 60000L
                        : pollInterval < 0 ? -pollInterval * 1000L : lastPollStatus == 0 ? 0 : 1000;
                for (long end = System.currentTimeMillis() + waitMs; !revisit && !isDone() && System.currentTimeMillis() < end;) {
                    RssUtil.sleep(250);
                }
                revisit = false;
            } while (pollConnectRequest && !registering && !isDone());
        } finally {
            running = false;
            INSTANCES.remove(this);
            disconnect();
        }
    }

    private boolean isDone() {
        return stopped || !pollConnectRequest || isExpired();
    }

    private boolean isExpired() {
        return expiryAt > 0 && System.currentTimeMillis() >= expiryAt;
    }

    private void visit() {
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("ignored", props.getProperty("ignoredComponentVersions"));
        extra.put("external", externalLocalPort > 0 ? externalLocalPort : null);
        sessionHeld = false;
        lastPollStatus = connectAndLogin(registering, extra);
        if (lastPollStatus != 0) {
            return;
        }
        if (requestProperties) {
            sendSiteProperties();
        }
        long windowEnd = System.currentTimeMillis() + POLL_WINDOW_MS;
        while (!registering && isConnected() && !stopped && !revisit
                && !isExpired()) {
            keepAlive();
            if (pollInterval != 0 && !sessionHeld && System.currentTimeMillis() > windowEnd && !hasForwards()) {
                break;
            }
            RssUtil.sleep(250);
        }
        disconnect();
    }

    private boolean hasForwards() {
        try {
            return session.getPortForwardingL().length > 0;
        } catch (JSchException e) {
            return false;
        }
    }

    private void sendSiteProperties() {
        Properties site = new Properties();
        site.setProperty("rssKey", props.getProperty("rssKey"));
        if (serviceListener != null) {
            serviceListener.setSiteProperties(site);
        }
        SessionMessage message = new SessionMessage("properties");
        site.stringPropertyNames().stream().sorted().forEach(name -> message.put(name, site.getProperty(name)));
        sendLine(message.toString());
    }

    @Override
    protected void handleCommand(SessionMessage message) {
        String name = serviceListener == null && !message.getName().startsWith("session") ? "" : message.getName();
        switch (name) {
            case "upgrade":
                serviceListener.svcUpgradeComponentsMessage(message);
                break;
            case "rotateKey":
                serviceListener.svcRotateConnectKey(message);
                break;
            case "unregister":
                serviceListener.svcUnregister();
                break;
            case "requestProperties":
                sendSiteProperties();
                break;
            case "migrateHost":
                if (serviceListener.setServerHost(message.get("host"), props)) {
                    revisit = true;
                }
                break;
            case "sessionStart":
                sessionHeld = true;
                break;
            case "sessionEnd":
                sessionHeld = false;
                break;
            default:
                log.debug("Ignored server command: {}", message.getName());
        }
    }
}
