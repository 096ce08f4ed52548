// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.sc.monitor;

import java.util.Properties;

/**
 * Port monitor settings.
 */
public class PortMonitorConfig {

    private final boolean portMonitorEnabled;
    private final boolean dynamicMonitoringEnabled;
    private final int intervalMs;
    private final int timeoutMs;

    /**
     * @param portMonitorEnabled       monitor on
     * @param dynamicMonitoringEnabled dynamic monitoring on
     * @param intervalMs               check interval
     * @param timeoutMs                check timeout
     */
    public PortMonitorConfig(boolean portMonitorEnabled, boolean dynamicMonitoringEnabled, int intervalMs,
            int timeoutMs) {
        this.portMonitorEnabled = portMonitorEnabled;
        this.dynamicMonitoringEnabled = dynamicMonitoringEnabled;
        this.intervalMs = intervalMs;
        this.timeoutMs = timeoutMs;
    }

    /**
     * @param props properties with the portMonitor.* names
     * @return the settings they hold
     */
    public static PortMonitorConfig from(Properties props) {
        return new PortMonitorConfig(Boolean.parseBoolean(props.getProperty("portMonitor.enabled", "true")),
                Boolean.parseBoolean(props.getProperty("portMonitor.dynamicMonitoringEnabled", "false")),
                Integer.parseInt(props.getProperty("portMonitor.intervalMs", "180000")),
                Integer.parseInt(props.getProperty("portMonitor.timeoutMs", "3000")));
    }

    /** @return monitor on */
    public boolean isPortMonitorEnabled() {
        return portMonitorEnabled;
    }

    /** @return dynamic monitoring on */
    public boolean isDynamicMonitoringEnabled() {
        return dynamicMonitoringEnabled;
    }

    /** @return check interval */
    public int getIntervalMs() {
        return intervalMs;
    }

    /** @return check timeout */
    public int getTimeoutMs() {
        return timeoutMs;
    }
}
