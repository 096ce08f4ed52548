package com.dalderio.gatekeeper.web.beans;

/**
 * The server's answer to a registration.
 */
public class RegisterResponse {

    private int registrationStatus;
    private String productName;
    private String companyName;
    private boolean gateway;
    private String knownHostsFile;

    /** @return 0 registered, -3 invalid key, -4 key in use */
    public int getRegistrationStatus() {
        return registrationStatus;
    }

    /** @param registrationStatus see {@link #getRegistrationStatus()} */
    public void setRegistrationStatus(int registrationStatus) {
        this.registrationStatus = registrationStatus;
    }

    /** @return the product's name */
    public String getProductName() {
        return productName;
    }

    /** @param productName the product's name */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    /** @return the customer's company name */
    public String getCompanyName() {
        return companyName;
    }

    /** @param companyName the customer's company name */
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /** @return true when registered as a gateway */
    public boolean isGateway() {
        return gateway;
    }

    /** @param gateway true when registered as a gateway */
    public void setGateway(boolean gateway) {
        this.gateway = gateway;
    }

    /** @return the known hosts line of the server's host key */
    public String getKnownHostsFile() {
        return knownHostsFile;
    }

    /** @param knownHostsFile the known hosts line of the server's host key */
    public void setKnownHostsFile(String knownHostsFile) {
        this.knownHostsFile = knownHostsFile;
    }
}
