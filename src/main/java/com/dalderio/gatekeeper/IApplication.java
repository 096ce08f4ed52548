package com.dalderio.gatekeeper;

/**
 * An application behind a gateway.
 */
public interface IApplication {

    /**
     * Start the application's connection.
     *
     * @param serverLocalInterface server side interface its forwards reach
     * @param sessionPrivateKey    private key of the session the server made
     * @return true when started
     */
    boolean start(String serverLocalInterface, byte[] sessionPrivateKey);
}
