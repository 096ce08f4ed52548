// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.starter;

import com.dalderio.util.RssUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

import rss.message.SessionMessage;
import rss.scbase.RssScBase;
import rss.scbase.ScStatus;

/**
 * A gateway's connection manager: keeps its own command session to the server in a thread,
 * forwards a local port to the server's SSH port for the gateway's and the applications'
 * connections, hands the server's gateway commands to the callbacks and keeps the components of its
 * upgrade command.
 */
public class SleConnectionManager extends RssScBase {

    private final SleConnectionManagerCallbacks callbacks;
    private final int localPort;
    private volatile int status = 0;
    private volatile int localHttpPort = -1;
    private List<String> keyList = new ArrayList<>();
    private Thread thread;

    /**
     * @param callbacks receive the server's gateway commands
     * @param regCode   key the gateway logs in with
     * @param props     connection properties
     * @param log       logger of the manager
     */
    public SleConnectionManager(SleConnectionManagerCallbacks callbacks, String regCode, Properties props, Logger log) {
        super(props, log);
        this.callbacks = callbacks;
        props.setProperty("rssKey", regCode);
        this.localPort = RssUtil.str2int(props.getProperty("sleConnectMgrLPort", "7894"));
    }

    /** @param keyList the applications' keys, sent at login */
    public void setKeyList(List<String> keyList) {
        this.keyList = keyList;
    }

    /**
     * @return 0 while starting, 1 logged in, 2 ended or stopped, -1 could not connect, -2 invalid
     *         key, -3 key in use
     */
    public int getStatus() {
        return status;
    }

    /** @return the local port forwarded to the server's SSH port, -1 while there is none */
    public int getLocalHttpPort() {
        return localHttpPort;
    }

    /** @return the local port through which the gateway's command sessions reach the server */
    public int getExternalCommandPort() {
        return localPort;
    }

    /**
     * Start the manager's session in its own thread.
     *
     * @param register log in as a registering gateway first
     */
    public synchronized void start(boolean register) {
        stopped = false;
        status = 0;
        thread = new Thread(() -> runManager(register), "SLE Connection Manager");
        thread.start();
    }

    /** Stop the manager and close its session. */
    public void stop() {
        stopped = true;
        status = 2;
        localHttpPort = -1;
        disconnect();
    }

    private void runManager(boolean register) {
        boolean registering = register;
        while (!stopped) {
            Map<String, Object> extra = new LinkedHashMap<>();
            extra.put("apps", String.join(",", keyList));
            int login = connectAndLogin(registering, extra);
            if (stopped) {
                break;
            }
            if (login != 0) {
                status = login == -3 ? -2 : login == -4 ? -3 : -1;
                if (login == -3 || login == -4 || login == -8) {
                    return;
                }
                RssUtil.sleep(1000);
                continue;
            }
            registering = false;
            try {
                localHttpPort = session.setPortForwardingL(localPort, "127.0.0.1", commandSessionSecurePort);
            } catch (Exception e) {
                log.error("Could not forward local port {}: {}", localPort, e.getMessage());
            }
            status = 1;
            while (!stopped && isConnected()) {
                keepAlive();
                RssUtil.sleep(250);
            }
            localHttpPort = -1;
            disconnect();
        }
        status = 2;
    }

    @Override
    public ScStatus getScStatus() {
        return new ScStatus(props.getProperty("rssKey"), props.getProperty("serverHost"), getSessionStatus("gateway"),
                getKeepAliveResult(), getProxy(), isConnected(), status == 0, !stopped);
    }

    @Override
    protected void handleCommand(SessionMessage message) {
        switch (message.getName()) {
            case "appCreate":
                callbacks.appCreate(message.get("name"), RssUtil.str2int(message.get("siteId")), message.get("permKey"));
                break;
            case "appDelete":
                callbacks.appDelete(message.get("permKey"));
                break;
            case "connect":
                String key = message.get("sessionKey");
                callbacks.connect(message.get("permKey"), message.get("iface"),
                        key == null ? null : Base64.getDecoder().decode(key));
                break;
            case "unregister":
                callbacks.unregister();
                break;
            case "upgrade":
                setServerComponentVersions(message);
                break;
            default:
                log.debug("Ignored server command: {}", message.getName());
        }
    }
}
