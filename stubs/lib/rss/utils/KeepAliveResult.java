// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.utils;

/**
 * The last keepalive a connection sent.
 */
public class KeepAliveResult {

    private final long lastKeepAliveSent;

    /**
     * @param lastKeepAliveSent epoch milliseconds, 0 when none was sent
     */
    public KeepAliveResult(long lastKeepAliveSent) {
        this.lastKeepAliveSent = lastKeepAliveSent;
    }

    /** @return epoch milliseconds of the last keepalive, 0 when none */
    public long getLastKeepAliveSent() {
        return lastKeepAliveSent;
    }
}
