/*
 * Holds a fixed snapshot of the gateway's status: every field is final, set once in the
 * constructor and only read back through getters. Most values come from the caller, but
 * javaVersion, slink and sle are taken from the running process at construction time. The two maps
 * are stored as the same references that were passed in, so later changes the caller makes to them
 * show through the getters.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalderio.util.RssUtil;

import java.util.Map;

public class StatusBean {

    private final boolean gateway;
    private final String serverHost;
    private final String version;
    private final boolean connected;
    private final boolean running;
    private final boolean registered;
    private final String javaVersion;
    private final boolean accessEnabled;
    private final Map<String, String> componentVersions;
    private final Map<String, Object> systemStatistics;
    private final String shortRegistrationCode;
    private final boolean sle;
    private final boolean slink;

    /**
     * javaVersion, slink and sle have no constructor parameter, so a bean built from JSON
     * recomputes them in the reading process rather than taking the sender's values.
     */
    public StatusBean(@JsonProperty("gateway") boolean gateway, @JsonProperty("serverHost") String serverHost, @JsonProperty("version") String version,
                      @JsonProperty("connected") boolean connected, @JsonProperty("running") boolean running, @JsonProperty("registered") boolean registered,
                      @JsonProperty("accessEnabled") boolean accessEnabled, @JsonProperty("componentVersions") Map<String, String> componentVersions,
                      @JsonProperty("systemStatistics") Map<String, Object> systemStatistics,
                      @JsonProperty("shortRegistrationCode") String shortRegistrationCode) {
        this.gateway = gateway;
        this.serverHost = serverHost;
        this.version = version;
        this.connected = connected;
        this.running = running;
        this.registered = registered;
        this.accessEnabled = accessEnabled;
        this.componentVersions = componentVersions;
        this.systemStatistics = systemStatistics;
        this.shortRegistrationCode = shortRegistrationCode;
        this.javaVersion = System.getProperty("java.version");
        this.slink = RssUtil.getIsSecureLink();
        // sle is derived from slink and never set on its own, so exactly one of isSle and isSlink
        // returns true.
        this.sle = !slink;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isRunning() {
        return running;
    }

    public String getVersion() { return version; }

    public String getServerHost() { return serverHost; }

    public boolean isRegistered() {
        return registered;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public boolean isAccessEnabled() {
        return accessEnabled;
    }

    public boolean isGateway() {
        return gateway;
    }

    public boolean isSle() {
        return sle;
    }

    public boolean isSlink() {
        return slink;
    }

    public Map<String, String> getComponentVersions() {
        return componentVersions;
    }

    public Map<String, Object> getSystemStatistics() {
        return systemStatistics;
    }

    public String getShortRegistrationCode() {
        return shortRegistrationCode;
    }
}
