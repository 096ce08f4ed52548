/*
 * Gathers a snapshot of JVM and host figures into an ordered map: heap sizes and processor count
 * from Runtime, load average and uptime from the management beans, and usable disk space on the
 * volume holding the context folder.
 */
package com.dalderio.gatekeeper.web.service;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * System statistics read from the JVM.
 */
@Service
public class MonitorService {

    /**
     * Kept as a File so getUsableSpace measures the volume that the Gatekeeper writes its
     * properties and upgrades to.
     */
    private final File contextDir;

    MonitorService(@Value("${contextDir}") String contextDir) {
        this.contextDir = new File(contextDir);
    }

    /** @return memory, processors, load, free disk of the context folder and uptime */
    public Map<String, Object> getCurrentStatistics() {
        Runtime runtime = Runtime.getRuntime();
        // Insertion order is kept, so callers that serialize the map see the keys in the order
        // they are put here.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("freeMemory", runtime.freeMemory());
        stats.put("totalMemory", runtime.totalMemory());
        stats.put("maxMemory", runtime.maxMemory());
        stats.put("processors", runtime.availableProcessors());
        // The platform returns a negative value when it cannot report a load average.
        stats.put("systemLoadAverage", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
        stats.put("freeDiskSpace", contextDir.getUsableSpace());
        stats.put("uptimeMillis", ManagementFactory.getRuntimeMXBean().getUptime());
        return stats;
    }
}
