package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * permkey.properties: the Gatekeeper's permkey and its anytime access expiry.
 */
@Service
public class PermkeyProperties extends AbstractProperties {

    PermkeyProperties(@Value("${contextDir}") String contextDir) {
        super(RssUtil.appendFileSeparator(contextDir) + "permkey.properties", true);
    }

    /** @return the permkey, null when unregistered */
    public String getPermkey() {
        return configuration.getString("permKey");
    }

    /** @param permKey the permkey; null clears it */
    public void setPermkey(String permKey) {
        if (permKey == null) {
            configuration.clearProperty("permKey");
        } else {
            configuration.setProperty("permKey", permKey);
        }
    }

    /** @return -1 off, 0 on with no expiry, else an epoch-millisecond deadline */
    public long getAnytimeExpiry() {
        return getLong("anytimeExpiry", -1);
    }

    /** @param anytimeExpiry see {@link #getAnytimeExpiry()} */
    public void setAnytimeExpiry(long anytimeExpiry) {
        configuration.setProperty("anytimeExpiry", anytimeExpiry);
    }
}
