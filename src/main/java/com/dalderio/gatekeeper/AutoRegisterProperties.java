package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import rss.sc.RssKey;

/**
 * autoregister.properties: a key to register with on its own (rssKey) and whether to trust any
 * certificate doing so (trustAllSsl).
 */
@Service
public class AutoRegisterProperties extends AbstractProperties {

    private final File file;

    AutoRegisterProperties(@Value("${contextDir}") String contextDir) {
        super(RssUtil.appendFileSeparator(contextDir) + "autoregister.properties", false);
        file = new File(RssUtil.appendFileSeparator(contextDir) + "autoregister.properties");
        if (!isAutoRegisterEnabled()) {
            FileUtils.deleteQuietly(file);
        }
    }

    /** @return true when a key is there */
    public boolean isAutoRegisterEnabled() {
        return !configuration.getString("rssKey", "").isBlank();
    }

    /** @return the key */
    public RssKey getRssKey() {
        return new RssKey(configuration.getString("rssKey"));
    }

    /** @return true to trust any certificate when registering */
    public boolean getTrustAllSsl() {
        return getBoolean("trustAllSsl");
    }

    /** Forget the key and remove the file. */
    public void deleteQuietly() {
        configuration.clear();
        FileUtils.deleteQuietly(file);
    }
}
