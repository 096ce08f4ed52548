// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.scbase;

/**
 * State of an SSH session.
 */
public class SecureConnectionStatus {

    private final String host;
    private final int port;
    private final boolean connected;
    private final String mode;

    /**
     * @param host      server host
     * @param port      server port
     * @param connected true while the session is up
     * @param mode      what the session is for
     */
    public SecureConnectionStatus(String host, int port, boolean connected, String mode) {
        this.host = host;
        this.port = port;
        this.connected = connected;
        this.mode = mode;
    }

    /** @return server host */
    public String getHost() {
        return host;
    }

    /** @return server port */
    public int getPort() {
        return port;
    }

    /** @return true while the session is up */
    public boolean isConnected() {
        return connected;
    }

    /** @return what the session is for */
    public String getMode() {
        return mode;
    }
}
