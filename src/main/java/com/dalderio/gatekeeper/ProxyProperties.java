package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * proxy.properties: the HTTP proxy (host, port) that connections to the server go through.
 */
@Service
public class ProxyProperties extends AbstractProperties {

    ProxyProperties(@Value("${contextDir}") String contextDir) {
        super(RssUtil.appendFileSeparator(contextDir) + "proxy.properties", true);
    }

    /** @return true when a proxy host is set */
    public boolean isConfigured() {
        return !getHost().isBlank();
    }

    /** @return the proxy host, empty when none */
    public String getHost() {
        return configuration.getString("host", "");
    }

    /** @return the proxy port */
    public int getPort() {
        return getInt("port", 3128);
    }
}
