// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.starter;

/**
 * Receives the server's gateway commands from a {@link SleConnectionManager}.
 */
public interface SleConnectionManagerCallbacks {

    /** @return true when the application was created */
    boolean appCreate(String appName, int siteId, String pKey);

    /** @return true when the application was deleted */
    boolean appDelete(String pKey);

    /** @return true when a connection was started for that key */
    boolean connect(String pKey, String serverLocalInterface, byte[] sessionPrivateKey);

    /** @return true when the gateway was unregistered */
    boolean unregister();
}
