package com.dalderio.gatekeeper;

/**
 * Handles the server's connect command on a gateway.
 */
public class ApplicationCallbacksHelper {

    /**
     * Start the application with that permkey, or the gateway's own connection when the permkey
     * is the gateway's.
     *
     * @return true when a connection was started
     */
    public boolean connect(IGatekeeper gatekeeper, String pKey, String serverLocalInterface, byte[] sessionPrivateKey) {
        IApplication application = gatekeeper.findApplication(pKey);
        if (application != null) {
            return application.start(serverLocalInterface, sessionPrivateKey);
        }
        return pKey != null && pKey.equals(gatekeeper.getPermKey()) && gatekeeper.startProcess(pKey);
    }
}
