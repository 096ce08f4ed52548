package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import rss.message.RssLogin;
import rss.scbase.RssScBase;

/**
 * The Gatekeeper's version (VERSION.TXT), its component versions
 * (componentVersions.properties) and the state of downloaded components in upgrade/.
 */
@Service
public class VersionUtils {
    private static final Logger LOG = LoggerFactory.getLogger(VersionUtils.class);

    private final String contextDir;

    VersionUtils(@Value("${contextDir}") String contextDir) {
        this.contextDir = RssUtil.appendFileSeparator(contextDir);
    }

    /** @return the version in VERSION.TXT, null when missing */
    public String getGatekeeperVersion() {
        try {
            return FileUtils.readFileToString(new File(contextDir + "VERSION.TXT"), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** @return component name to version, empty when the file is missing */
    public Properties getComponentVersions() {
        Properties versions = new Properties();
        try {
            RssUtil.loadProperties(versions, contextDir + "componentVersions.properties");
        } catch (IOException e) {
            LOG.debug("No component versions file");
        }
        return versions;
    }

    /**
     * @param cm the connection the server announced components on
     * @return the announced components whose version differs from the local one and that are not
     *         already pending at that version
     */
    public List<RssLogin.Component> getRequiredComponentUpgrades(RssScBase cm) {
        Properties local = getComponentVersions();
        return cm.getServerComponents().stream()
                .filter(c -> c.getVersion() != null && !c.getVersion().equals(local.getProperty(c.getName())))
                .filter(c -> !c.getVersion().equals(readStatus(c, ".pending")))
                .collect(Collectors.toList());
    }

    /** Rename upgrade/&lt;file&gt; to upgrade/&lt;name&gt;. */
    public void renameComponentToUniversalName(RssLogin.Component component) {
        File from = new File(contextDir + "upgrade", component.getFile());
        File to = new File(contextDir + "upgrade", component.getName());
        if (!from.equals(to)) {
            FileUtils.deleteQuietly(to);
            if (!from.renameTo(to)) {
                LOG.error("Could not rename {} to {}", from, to);
            }
        }
    }

    /**
     * Write the component's version to upgrade/&lt;name&gt;&lt;status&gt;.
     *
     * @param status such as ".pending"
     */
    public void setComponentStatus(RssLogin.Component component, String status) {
        try {
            FileUtils.writeStringToFile(new File(contextDir + "upgrade", component.getName() + status),
                    component.getVersion(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.error("Could not mark {} {}", component.getName(), status, e);
        }
    }

    private String readStatus(RssLogin.Component component, String status) {
        try {
            return FileUtils.readFileToString(new File(contextDir + "upgrade", component.getName() + status),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }
}
