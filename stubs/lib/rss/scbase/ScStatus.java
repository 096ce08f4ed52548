// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.scbase;

import rss.utils.KeepAliveResult;

/**
 * What a connection reports about itself.
 */
public class ScStatus {

    private final String rssKey;
    private final String serverHost;
    private final SecureConnectionStatus cmdSessionStatus;
    private final KeepAliveResult lastKeepAliveResult;
    private final String proxy;
    private final boolean connected;
    private final boolean registering;
    private final boolean reconnectionOrPollingActive;

    /**
     * @param rssKey                      key the connection logs in with
     * @param serverHost                  configured server host
     * @param cmdSessionStatus            SSH session state
     * @param lastKeepAliveResult         last keepalive
     * @param proxy                       proxy in use, or null
     * @param connected                   logged in
     * @param registering                 a registering login
     * @param reconnectionOrPollingActive the connection polls or reconnects
     */
    public ScStatus(String rssKey, String serverHost, SecureConnectionStatus cmdSessionStatus,
            KeepAliveResult lastKeepAliveResult, String proxy, boolean connected, boolean registering,
            boolean reconnectionOrPollingActive) {
        this.rssKey = rssKey;
        this.serverHost = serverHost;
        this.cmdSessionStatus = cmdSessionStatus;
        this.lastKeepAliveResult = lastKeepAliveResult;
        this.proxy = proxy;
        this.connected = connected;
        this.registering = registering;
        this.reconnectionOrPollingActive = reconnectionOrPollingActive;
    }

    /** @return SSH session state, may be null */
    public SecureConnectionStatus getCmdSessionStatus() {
        return cmdSessionStatus;
    }

    /** @return last keepalive, may be null */
    public KeepAliveResult getLastKeepAliveResult() {
        return lastKeepAliveResult;
    }

    /** @return proxy in use, or null */
    public String getProxy() {
        return proxy;
    }

    /** @return true while logged in */
    public boolean isConnected() {
        return connected;
    }

    /** @return true for a registering login */
    public boolean isRegistering() {
        return registering;
    }

    /** @return true while the connection polls or reconnects */
    public boolean isReconnectionOrPollingActive() {
        return reconnectionOrPollingActive;
    }

    @Override
    public String toString() {
        return rssKey + "@" + serverHost;
    }
}
