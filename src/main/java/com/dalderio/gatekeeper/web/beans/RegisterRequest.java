/*
 * Carries the fields of a registration request as plain strings and offers two ways to be built:
 * the no-argument constructor followed by setters, or the annotated constructor, which maps each
 * JSON property name to the field of the same name. Nothing is validated or converted, and a
 * property that is never supplied leaves its field null.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Class for register requests
 *
 */
public class RegisterRequest {

    private String regKey;
    private String keywords;
    private String connectPublicKey;
    private String connectFingerprint;
    private String componentVersion;

    public RegisterRequest() {
    }

    public RegisterRequest(@JsonProperty("regKey") String regKey, @JsonProperty("keywords") String keywords,
                           @JsonProperty("connectPublicKey") String connectPublicKey, @JsonProperty("connectFingerprint") String connectFingerprint,
                           @JsonProperty("componentVersion") String componentVersion) {
        this.regKey = regKey;
        this.keywords = keywords;
        this.connectPublicKey = connectPublicKey;
        this.connectFingerprint = connectFingerprint;
        this.componentVersion = componentVersion;
    }

    public String getRegKey() {
        return regKey;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getConnectPublicKey() {
        return connectPublicKey;
    }

    public String getConnectFingerprint() {
        return connectFingerprint;
    }

    public String getComponentVersion() {
        return componentVersion;
    }

    public void setRegKey(String regKey) {
        this.regKey = regKey;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setConnectPublicKey(String connectPublicKey) {
        this.connectPublicKey = connectPublicKey;
    }

    public void setConnectFingerprint(String connectFingerprint) {
        this.connectFingerprint = connectFingerprint;
    }

    public void setComponentVersion(String componentVersion) {
        this.componentVersion = componentVersion;
    }
}
