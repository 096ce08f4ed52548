/*
 * Loads RssSc.properties from the context directory and exposes its settings as typed getters and
 * setters over the inherited configuration object, with defaults for absent keys. Some settings
 * get extra handling: the SSH cipher is validated, the password is stored as a bcrypt hash, the
 * debug flag changes logger levels at once, and the view-only flag is a marker file rather than a
 * key. The constructor works out contextDir from the file's parent, applies the debug flag, and
 * records a key-rotation time if none exists. toProperties gives a flat string snapshot of current
 * values plus file paths under contextDir, and getPortMonitorConfig is built from that snapshot.
 */
package com.dalderio.gatekeeper;

import ch.qos.logback.classic.Level;

import org.mindrot.jbcrypt.BCrypt;
import com.dalderio.util.RssUtil;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import rss.sc.monitor.PortMonitorConfig;

@Service
public class RssScProperties extends AbstractProperties {

    /**
     * Logger names whose level setLogger switches between DEBUG and INFO; child loggers inherit it
     * unless they set their own level.
     */
    private static final List<String> LOG_PACKAGES = Arrays.asList("rss", "com.dalderio");

    /**
     * Configuration keys; getServerPort may overwrite a legacy SERVER_PORT value with a plain port
     * number.
     */
    static final String SERVER_HOST = "serverHost";
    static final String SERVER_PORT = "serverPort";
    static final String SERVER_LPORT = "serverLPort";
    static final String CONNECT_MGR_LPORT = "sleConnectMgrLPort";
    static final String SECURE_PORT = "securePort";
    static final String LOCAL_HTTP_PORT = "localHttpPort";
    static final String POLL_INTERVAL = "pollInterval";
    static final String HTTP_TUNNEL_METHOD = "httptunnel.method";
    /**
     * Values for HTTP_TUNNEL_METHOD; getHttpTunnelMethod returns NEW_METHOD when the key is
     * absent.
     */
    static final String NEW_METHOD = "new";
    static final String OLD_METHOD = "old";
    static final String CIPHER = "ssh.cipher";
    static final String DEBUG_FLAG = "debugFlag";
    static final String DEFAULT_CIPHER = "aes128-ctr";
    static final String PROXY_DISABLED = "proxyDisabled";
    static final String ROTATE_KEY_ON_STARTUP = "rotateKeyOnStartup";
    static final String KEY_ROTATION_TIMESTAMP = "connectKeyLastRotated";
    static final String KEY_ROTATION_PERIOD = "connectKeyRotationHours";
    static final String SITE_ALERT_DISABLE = "disableSiteAlerts";
    static final String DISABLE_KEY_ROTATION = "disableKeyRotation";
    static final String DAYS_TO_KEEP_BACKUPS = "daysToKeepBackups";
    static final String MIGRATE_HOST_RETRY_INTERVAL = "migrateHostRetryIntervalMinutes";
    /**
     * Used when the key is absent; -1 is the lowest value read or stored, and at -1
     * isBackupPruningEnabled returns false.
     */
    public static final int DEFAULT_DAYS_TO_KEEP_BACKUPS = 90;
    /**
     * Key holding a bcrypt hash written by setPassword, never the plain password.
     */
    static final String PASSWORD = "password";

    // Default key rotation interval of 30 days
    static final int DEFAULT_KEY_ROTATION_HOURS = 720;


    // Disable key rotation by default
    private static final boolean KEY_ROTATION_DISABLED_BY_DEFAULT = true;

    /**
     * The only values getSshCipher returns or setSshCipher stores; any other name is replaced by
     * DEFAULT_CIPHER.
     */
    static final List<String> VALID_CIPHERS = Arrays.asList("aes128-ctr", "aes192-ctr", "aes256-ctr");

    private static final Logger LOG = LoggerFactory.getLogger(RssScProperties.class);

    /**
     * Decides the default poll interval through isGateway.
     */
    private final ServerProperties serverProperties;
    /**
     * Consulted with PROXY_DISABLED to decide whether toProperties includes proxyFile.
     */
    private final ProxyProperties proxyProperties;
    /**
     * Absolute parent directory of the properties file, ending in a separator, so file names are
     * appended to it directly.
     */
    private final String contextDir;

    /**
     * Spring entry point: joins the injected contextDir and "RssSc.properties" through
     * RssUtil.appendFileSeparator, then delegates.
     */
    @Autowired
    RssScProperties(ServerProperties serverProperties, ProxyProperties proxyProperties,
                    @Value("${contextDir}") String contextDir) {
        this(RssUtil.appendFileSeparator(contextDir) + "RssSc.properties", serverProperties, proxyProperties);
    }

    RssScProperties(String propertyFilePath, ServerProperties serverProperties, ProxyProperties proxyProperties) {
        super(propertyFilePath, true);
        this.serverProperties = serverProperties;
        this.proxyProperties = proxyProperties;
        // A bare name such as "RssSc.properties" has no parent component, so getParentFile returns
        // null and this throws NullPointerException with the message.
        File parentFile = Objects.requireNonNull(new File(propertyFilePath).getParentFile(), "There is not an accessible parent directory of " + propertyFilePath);
        // Derived from the file's absolute parent, not from the injected string, so a relative
        // path still gives absolute file locations.
        this.contextDir = RssUtil.appendFileSeparator(parentFile.getAbsolutePath());
        // Applies the stored debug flag to log levels as soon as the file is loaded.
        setLogger(getDebugFlag());
        // Seeds a missing rotation time with the current time, so getConnectKeyLastRotated
        // afterwards returns a value rather than empty.
        if (!configuration.containsKey(KEY_ROTATION_TIMESTAMP)) {
            setConnectKeyLastRotated(ZonedDateTime.now());
        }
    }

    Iterator<String> getPropertyNames() {
        return configuration.getKeys();
    }

    @Deprecated
    String getProperty(String key) {
        return configuration.getString(key);
    }

    public boolean isProxyDisabled() {
        return getBoolean(PROXY_DISABLED);
    }

    public void setProxyDisabled(boolean proxyDisabled) {
        configuration.setProperty(PROXY_DISABLED, proxyDisabled);
    }

    public String getServerHost() {
        return configuration.getString(SERVER_HOST);
    }

    void setServerHost(String serverHost) {
        configuration.setProperty(SERVER_HOST, serverHost);
    }

    /**
     * The key defaults to "7890". If str2int gives zero or less, the value is parsed as host:port,
     * and the port is used if it is positive, else 7890. The result is written back, so later
     * reads get the plain number.
     */
    int getServerPort() {
        String serverPortString = configuration.getString(SERVER_PORT, String.valueOf(7890));
        int serverPort = RssUtil.str2int(serverPortString);
        if (serverPort <= 0) {
            RssUtil.HostPort convertedPort = RssUtil.parseHostPort(serverPortString);
            LOG.info("Converting legacy {}={} value to {}", SERVER_PORT, serverPortString, convertedPort.port);
            serverPort = convertedPort.port > 0 ? convertedPort.port : 7890;
            configuration.setProperty(SERVER_PORT, serverPort);
        }
        return serverPort;
    }

    void setServerPort(int serverPort) {
        configuration.setProperty(SERVER_PORT, serverPort);
    }

    int getServerLPort() {
        return getInt(SERVER_LPORT, 7895);
    }

    void setConnectManagerLPort(int connectManagerLPort) {
        configuration.setProperty(CONNECT_MGR_LPORT, connectManagerLPort);
    }

    int getConnectManagerLPort() {
        return getInt(CONNECT_MGR_LPORT, 7894);
    }

    int getSecurePort() {
        return getInt(SECURE_PORT, 22);
    }

    void setSecurePort(int securePort) {
        configuration.setProperty(SECURE_PORT, securePort);
    }

    int getLocalHttpPort() {
        return getInt(LOCAL_HTTP_PORT, 7896);
    }

    void setLocalHttpPort(int localHttpPort) {
        configuration.setProperty(LOCAL_HTTP_PORT, localHttpPort);
    }

    /**
     * The default depends on isGateway: -20 for a gateway, 2 otherwise.
     */
    int getPollInterval() {
        return getInt(POLL_INTERVAL, getDefaultPollInterval());
    }

    void setPollInterval(int pollInterval) {
        configuration.setProperty(POLL_INTERVAL, pollInterval);
    }

    public String getHttpTunnelMethod() {
        return configuration.getString(HTTP_TUNNEL_METHOD, NEW_METHOD);
    }

    public void setHttpTunnelMethod(String httpTunnelMethod) {
        configuration.setProperty(HTTP_TUNNEL_METHOD, httpTunnelMethod);
    }

    /**
     * A stored value outside VALID_CIPHERS, such as "aes128-cbc", reads as "aes128-ctr"; the
     * stored value is not rewritten.
     */
    public String getSshCipher() {
        String cipher = configuration.getString(CIPHER, DEFAULT_CIPHER);
        return VALID_CIPHERS.contains(cipher) ? cipher : DEFAULT_CIPHER;
    }

    /**
     * Logs a warning and stores the default instead of the invalid name.
     */
    public void setSshCipher(String sshCipher) {
        if(!VALID_CIPHERS.contains(sshCipher)) {
            LOG.warn("Invalid sshCipher: {}, falling back on default: {}", sshCipher, DEFAULT_CIPHER);
            sshCipher = DEFAULT_CIPHER;
        }
        configuration.setProperty(CIPHER, sshCipher);
    }

    public boolean isRotateKeyOnStartup() {
        return getBoolean(ROTATE_KEY_ON_STARTUP);
    }

    public void setRotateKeyOnStartup(boolean rotateKeyOnStartup) {
        configuration.setProperty(ROTATE_KEY_ON_STARTUP, rotateKeyOnStartup);
    }

    public int getConnectKeyRotationHours() {
        return getInt(KEY_ROTATION_PERIOD, DEFAULT_KEY_ROTATION_HOURS);
    }

    public void setConnectKeyRotationHours(int rotationHours) {
        configuration.setProperty(KEY_ROTATION_PERIOD, rotationHours);
    }

    /**
     * Stored as epoch seconds. A missing key (-1 default), zero or a negative value gives empty;
     * otherwise the value is converted to the system default zone.
     */
    public Optional<ZonedDateTime> getConnectKeyLastRotated() {
        long rotationTimestamp = getLong(KEY_ROTATION_TIMESTAMP, -1L);
        if (rotationTimestamp > 0) {
            return Optional.of(Instant.ofEpochSecond(rotationTimestamp).atZone(ZoneId.systemDefault()));
        }
        return Optional.empty();
    }

    /**
     * Only whole epoch seconds are kept; the zone and any fraction of a second are dropped.
     */
    public void setConnectKeyLastRotated(ZonedDateTime date) {
        configuration.setProperty(KEY_ROTATION_TIMESTAMP, date.toInstant().getEpochSecond());
    }

    /**
     * Work factor 12 gives 2^12 bcrypt rounds; a new salt each call means the same password gives
     * differing hashes.
     */
    public void setPassword(String password) {
        String salt = BCrypt.gensalt(12);
        configuration.setProperty(PASSWORD, BCrypt.hashpw(password, salt));
    }

    /**
     * With no stored hash, or a blank one, this returns true for any input; otherwise
     * BCrypt.checkpw compares against the stored hash.
     */
    public boolean checkPassword(String password) {
        String passwordHash = configuration.getString(PASSWORD, "");
        return StringUtils.isBlank(passwordHash) || BCrypt.checkpw(password, passwordHash);
    }

    public boolean getDebugFlag() {
        return getBoolean(DEBUG_FLAG);
    }

    /**
     * Stores the flag and changes the log levels in the same call.
     */
    public void setDebugFlag(boolean debugFlag) {
        configuration.setProperty(DEBUG_FLAG, debugFlag);
        setLogger(debugFlag);
    }

    /**
     * The state lives only in whether contextDir/SLinkSW/view_only exists, not in the
     * configuration.
     */
    public boolean getViewOnlyFlag() {
        File viewOnlyMarkerFile = new File(contextDir + "SLinkSW" + File.separator + "view_only");
        return viewOnlyMarkerFile.exists();
    }

    /**
     * Acts only when the requested state differs from the file's presence; exceptions are logged,
     * not rethrown.
     */
    public void setViewOnlyFlag(boolean viewOnlyFlag) {
        File viewOnlyMarkerFile = new File(contextDir + "SLinkSW" + File.separator + "view_only");
        if (viewOnlyFlag && !getViewOnlyFlag()) {
            try {
                viewOnlyMarkerFile.createNewFile();
            } catch (Exception e) {
                LOG.error("Could not create view only marker file");
            }
        } else if (!viewOnlyFlag && getViewOnlyFlag()) {
            try {
                viewOnlyMarkerFile.delete();
            } catch (Exception e) {
                LOG.error("Could not delete view only marker file");
            }
        }
    }

    /**
     * Copies the four fields into separate portMonitor.* keys through the setters below.
     */
    public void setPortMonitorConfig(PortMonitorConfig portMonitorConfig) {
        setPortMonitorEnabled(portMonitorConfig.isPortMonitorEnabled());
        setDynamicMonitoringEnabled(portMonitorConfig.isDynamicMonitoringEnabled());
        setPortMonitorIntervalMs(portMonitorConfig.getIntervalMs());
        setPortMonitorTimeoutMs(portMonitorConfig.getTimeoutMs());
    }

    /**
     * Built from the whole toProperties snapshot, whose portMonitor.* entries mirror the four
     * getters below.
     */
    public PortMonitorConfig getPortMonitorConfig() {
        return PortMonitorConfig.from(toProperties());
    }
    /**
     * Defaults: enabled true, dynamic monitoring false, interval 180000 ms (3 minutes), timeout
     * 3000 ms.
     */
    public boolean isPortMonitorEnabled() {
        return configuration.getBoolean("portMonitor.enabled", true);
    }

    public void setPortMonitorEnabled(boolean enabled) {
        configuration.setProperty("portMonitor.enabled", enabled);
    }

    public boolean isDynamicMonitoringEnabled() {
        return configuration.getBoolean("portMonitor.dynamicMonitoringEnabled", false);
    }

    public void setDynamicMonitoringEnabled(boolean enabled) {
        configuration.setProperty("portMonitor.dynamicMonitoringEnabled", enabled);
    }

    public int getPortMonitorIntervalMs() {
        return getInt("portMonitor.intervalMs", 180000);
    }

    public void setPortMonitorIntervalMs(int intervalMs) {
        configuration.setProperty("portMonitor.intervalMs", intervalMs);
    }

    public int getPortMonitorTimeoutMs() {
        return getInt("portMonitor.timeoutMs", 3000);
    }

    public void setPortMonitorTimeoutMs(int timeoutMs) {
        configuration.setProperty("portMonitor.timeoutMs", timeoutMs);
    }

    /**
     * The cast needs logback as the SLF4J backend; with another backend it throws
     * ClassCastException.
     */
    private void setLogger(boolean debugFlag) {
        LOG.info("Debug flag set to {}", debugFlag);
        LOG_PACKAGES.forEach(logPackage -> {
            ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(logPackage);
            logger.setLevel(debugFlag ? Level.DEBUG : Level.INFO);
        });
    }

    /**
     * Writes SERVER_LPORT, the key read by getServerLPort.
     */
    void setServerLport(int serverLport) {
        configuration.setProperty(SERVER_LPORT, serverLport);
    }

    /**
     * serverHost is left out when null, because Properties rejects null values. Calling
     * getServerPort here can rewrite a legacy serverPort value. The key and site-code file paths
     * are fixed names under contextDir.
     */
    Properties toProperties() {
        Properties props = new Properties();
        if (getServerHost() != null) {
            props.setProperty(SERVER_HOST, getServerHost());
        }

        props.setProperty(SERVER_PORT, String.valueOf(getServerPort()));
        props.setProperty(SECURE_PORT, String.valueOf(getSecurePort()));
        props.setProperty(CIPHER, getSshCipher());
        props.setProperty("siteCodeFile", contextDir + "sitecode");
        if (isProxyConfiguredAndNotDisabled()) {
            props.setProperty("proxyFile", contextDir + "proxy.properties");
        }
        props.setProperty("knownHostsFile", contextDir + ".khf");
        props.setProperty("keyFile.regUser", contextDir + ".rk");
        props.setProperty("keyFile.connectUser", contextDir + ".ck");
        props.setProperty(DEBUG_FLAG, String.valueOf(getDebugFlag()));
        props.setProperty(CONNECT_MGR_LPORT, String.valueOf(getConnectManagerLPort()));
        props.setProperty(SERVER_LPORT, String.valueOf(getServerLPort()));
        props.setProperty(MIGRATE_HOST_RETRY_INTERVAL, String.valueOf(getMigrateHostRetryInterval()));

        props.setProperty("portMonitor.enabled", String.valueOf(isPortMonitorEnabled()));
        props.setProperty("portMonitor.dynamicMonitoringEnabled", String.valueOf(isDynamicMonitoringEnabled()));
        props.setProperty("portMonitor.intervalMs", String.valueOf(getPortMonitorIntervalMs()));
        props.setProperty("portMonitor.timeoutMs", String.valueOf(getPortMonitorTimeoutMs()));

        return props;
    }

    /**
     * True only when PROXY_DISABLED is false and proxyProperties reports a configuration.
     */
    public boolean isProxyConfiguredAndNotDisabled() {
        return !isProxyDisabled() && proxyProperties.isConfigured();
    }

    public boolean isSiteAlertsDisabled() {
        return getBoolean(SITE_ALERT_DISABLE);
    }

    /**
     * If reading the key throws, for example on an unparseable value, the default (disabled) is
     * returned rather than the exception.
     */
    public boolean isKeyRotationDisabled() {
        try {
            return configuration.getBoolean(DISABLE_KEY_ROTATION, KEY_ROTATION_DISABLED_BY_DEFAULT);
        } catch (RuntimeException e) {
            return KEY_ROTATION_DISABLED_BY_DEFAULT;
        }
    }

    /**
     * Zero or more days enables pruning; -1 turns it off.
     */
    public boolean isBackupPruningEnabled() {
        return getDaysToKeepBackups() > -1;
    }

    /**
     * Clamped on read, so a stored -5 reads as -1.
     */
    public int getDaysToKeepBackups() {
        return Math.max(getInt(DAYS_TO_KEEP_BACKUPS, DEFAULT_DAYS_TO_KEEP_BACKUPS), -1);
    }

    /**
     * Clamped on write too, so -5 is stored as -1.
     */
    public void setDaysToKeepBackups(int daysToKeepBackups) {
        configuration.setProperty(DAYS_TO_KEEP_BACKUPS, Math.max(daysToKeepBackups, -1));
    }

    private int getDefaultPollInterval() {
        return serverProperties.isGateway() ? -20 : 2;
    }

    public boolean isValidHostnameSet() {
        return RssUtil.isValidHost(getServerHost());
    }

    /**
     * The default is 60 * 24 = 1440 minutes, one day.
     */
    public int getMigrateHostRetryInterval() {
        return getInt(MIGRATE_HOST_RETRY_INTERVAL, 60 * 24);
    }

}
