package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * server.properties: whether this install is a gateway, and the local upgrade port.
 */
@Service
public class ServerProperties extends AbstractProperties {

    ServerProperties(@Value("${contextDir}") String contextDir) {
        super(RssUtil.appendFileSeparator(contextDir) + "server.properties", true);
    }

    /** @return true when registered as a gateway */
    public boolean isGateway() {
        return getBoolean("gateway");
    }

    /** @param gateway true when registered as a gateway */
    public void setGateway(boolean gateway) {
        configuration.setProperty("gateway", gateway);
    }

    /** @return local port forwarded to the server's HTTP port for upgrades and site alerts */
    public int getLocalAutoUpgradePort() {
        return getInt("localAutoUpgradePort", 7897);
    }
}
