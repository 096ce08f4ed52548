package com.dalderio.gatekeeper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * A properties file, created when missing, that each setter can save at once.
 */
public abstract class AbstractProperties {

    protected final PropertiesConfiguration configuration;

    /**
     * @param path     the properties file
     * @param autoSave save the file on each change
     */
    protected AbstractProperties(String path, boolean autoSave) {
        File file = new File(path);
        try {
            file.createNewFile();
            FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<>(
                    PropertiesConfiguration.class).configure(new Parameters().properties().setFile(file));
            builder.setAutoSave(autoSave);
            configuration = builder.getConfiguration();
        } catch (IOException | ConfigurationException e) {
            throw new IllegalStateException("Cannot read properties file " + path, e);
        }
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
