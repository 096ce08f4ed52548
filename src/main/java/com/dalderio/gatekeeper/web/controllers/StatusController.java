/*
 * Answers GET /status with a StatusBean that is built fresh on every call. It draws on the
 * Gatekeeper state, the configured server host, version information, monitor statistics and the
 * stored permkey. The endpoint carries @NoTokenValidation, and what it returns is trimmed:
 * component names listed in HIDDEN_COMPONENT_NAMES are dropped, and only the last four characters
 * of the permkey are included.
 */
package com.dalderio.gatekeeper.web.controllers;

import com.dalderio.gatekeeper.Gatekeeper;
import com.dalderio.gatekeeper.PermkeyProperties;
import com.dalderio.gatekeeper.RssScProperties;
import com.dalderio.gatekeeper.VersionUtils;
import com.dalderio.gatekeeper.web.annotations.NoTokenValidation;
import com.dalderio.gatekeeper.web.beans.StatusBean;
import com.dalderio.gatekeeper.web.service.MonitorService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Status controller
 *
 */
@RestController
class StatusController {

    /**
     * Names are matched exactly and case-sensitively against the string form of each component
     * key.
     */
    private final static Set<String> HIDDEN_COMPONENT_NAMES = Collections.singleton("Restart.bat");

    private final Gatekeeper gatekeeper;
    private final RssScProperties rssScProperties;
    private final MonitorService monitorService;
    private final VersionUtils versionUtils;
    private final PermkeyProperties permkeyProperties;

    @Autowired
    StatusController(Gatekeeper gatekeeper, RssScProperties rssScProperties, MonitorService monitorService, VersionUtils versionUtils, PermkeyProperties permkeyProperties) {
        this.gatekeeper = gatekeeper;
        this.rssScProperties = rssScProperties;
        this.monitorService = monitorService;
        this.versionUtils = versionUtils;
        this.permkeyProperties = permkeyProperties;
    }

    @NoTokenValidation
    @GetMapping(value = "/status")
    StatusBean getStatus() {
        // connected is true if either the direct connection or the poll connection is up.
        // StringUtils.right returns null for a null permkey and the whole key when it has four or
        // fewer characters; for example, ABCDEFGH gives EFGH.
        return new StatusBean(
                gatekeeper.getIsGateway(),
                rssScProperties.getServerHost(),
                versionUtils.getGatekeeperVersion(),
                gatekeeper.isConnected() || gatekeeper.isPollConnected(),
                gatekeeper.isRunning(),
                gatekeeper.isRegistered(),
                gatekeeper.getAnytimeEnabled(),
                componentVersionPropertyMap(),
                monitorService.getCurrentStatistics(),
                StringUtils.right(permkeyProperties.getPermkey(), 4)
        );
    }

    /**
     * Keys and values are converted with String.valueOf, so a null value becomes the text "null"
     * instead of making toMap throw. If two keys produce the same string, the later entry wins
     * through the merge function.
     */
    private Map<String, String> componentVersionPropertyMap() {
        return versionUtils.getComponentVersions().entrySet().stream()
                .filter(e -> !HIDDEN_COMPONENT_NAMES.contains(String.valueOf(e.getKey())))
                .collect(Collectors.toMap(
                        e -> String.valueOf(e.getKey()),
                        e -> String.valueOf(e.getValue()),
                        (a, b) -> b,
                        HashMap::new
                ));
    }
}
