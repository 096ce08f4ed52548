package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * ignoreUpgrades.properties: versions, as a comma list, that this site does not want to upgrade to.
 */
@Service
public class IgnoreUpgradesProperties extends AbstractProperties {

    IgnoreUpgradesProperties(@Value("${contextDir}") String contextDir) {
        super(RssUtil.appendFileSeparator(contextDir) + "ignoreUpgrades.properties", true);
    }

    /** @return the comma list of ignored versions, never null */
    public String getIgnoredVersions() {
        return configuration.getString("ignoredVersions", "");
    }

    /**
     * @param version a version
     * @return true when it is in the list
     */
    public boolean isVersionIgnored(String version) {
        return version != null && Arrays.stream(getIgnoredVersions().split(",")).map(String::trim).anyMatch(version::equals);
    }
}
