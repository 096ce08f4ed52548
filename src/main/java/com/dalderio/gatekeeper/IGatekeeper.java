package com.dalderio.gatekeeper;

/**
 * What the gateway callbacks need of the Gatekeeper.
 */
public interface IGatekeeper {

    /** @return the Gatekeeper's permkey, null when unregistered */
    String getPermKey();

    /**
     * @param rssKey key to connect with
     * @return true when a connection was started
     */
    boolean startProcess(String rssKey);

    /**
     * @param pKey an application's permkey
     * @return the application, or null
     */
    IApplication findApplication(String pKey);
}
