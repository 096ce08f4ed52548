package com.dalderio.gatekeeper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A properties file, created when missing, that each setter can save at once.
 */
public abstract class AbstractProperties {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractProperties.class);

    protected final PropertiesConfiguration configuration;

    /**
     * @param path     the properties file
     * @param autoSave save the file on each change
     */
    protected AbstractProperties(String path, boolean autoSave) {
        File file = new File(path);
        PropertiesConfiguration config = new PropertiesConfiguration();
        try {
            file.createNewFile();
            FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<>(
                    PropertiesConfiguration.class).configure(new Parameters().properties().setFile(file));
            builder.setAutoSave(autoSave);
            config = builder.getConfiguration();
        } catch (IOException | ConfigurationException e) {
            // A missing context folder is reported by the Gatekeeper; until then the values stay in memory.
            LOG.warn("Cannot read properties file {}: {}", path, e.toString());
        }
        configuration = config;
    }

    /**
     * @param key property name
     * @return its value, false when absent
     */
    protected boolean getBoolean(String key) {
        return configuration.getBoolean(key, false);
    }

    /**
     * @param key          property name
     * @param defaultValue value when absent
     * @return its value
     */
    protected int getInt(String key, int defaultValue) {
        return configuration.getInt(key, defaultValue);
    }

    /**
     * @param key          property name
     * @param defaultValue value when absent
     * @return its value
     */
    protected long getLong(String key, long defaultValue) {
        return configuration.getLong(key, defaultValue);
    }
}
