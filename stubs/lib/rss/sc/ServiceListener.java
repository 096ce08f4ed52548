// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.sc;

import java.util.Properties;

import rss.message.SessionMessage;

/**
 * Receives the server's commands from an {@link RssSc}.
 */
public interface ServiceListener {

    /** @param upgradeMessage the server's upgrade command @return true when taken */
    boolean svcUpgradeComponentsMessage(SessionMessage upgradeMessage);

    /** @param message the server's rotate command @return true when taken */
    boolean svcRotateConnectKey(SessionMessage message);

    /** @return true when the site was unregistered */
    boolean svcUnregister();

    /** @param siteProperties filled with the site's properties @return true when filled */
    boolean setSiteProperties(Properties siteProperties);

    /**
     * @param serverHost host the server asks to move to
     * @param propSc     connection properties to update
     * @return true when the host was taken
     */
    boolean setServerHost(String serverHost, Properties propSc);
}
