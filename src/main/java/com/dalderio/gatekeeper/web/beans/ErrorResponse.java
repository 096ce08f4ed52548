package com.dalderio.gatekeeper.web.beans;

/**
 * The server's error body.
 */
public class ErrorResponse {

    private String reason;

    /** @return why the request failed */
    public String getReason() {
        return reason;
    }

    /** @param reason why the request failed */
    public void setReason(String reason) {
        this.reason = reason;
    }
}
