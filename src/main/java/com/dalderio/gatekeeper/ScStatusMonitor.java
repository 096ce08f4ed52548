package com.dalderio.gatekeeper;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import rss.scbase.ScStatus;
import rss.scbase.SecureConnectionStatus;
import rss.utils.KeepAliveResult;

/***
 *
 * Class for checking to see if reconnection should take place
 */
@Service
public class ScStatusMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScStatusMonitor.class);

    // How frequently to check the SC status
    static final int CHECK_FREQUENCY_MS = 30000;

    // How long to wait before forcing a reconnection can occur after no keepalive
    static final int FORCE_RECONNECTION_AFTER_MINUTES = 10;

    private final ScStatusProvider scStatusProvider;
    private final ServerProperties serverProperties;

    private Instant lastReset;
    private Instant lastKeepAlive = null;
    private boolean registering = false;
    private boolean reconnectionOrPollingActive = false;

    @Autowired
    public ScStatusMonitor(@Lazy ScStatusProvider scStatusProvider, ServerProperties serverProperties) {
        this.lastReset = Instant.now();
        this.scStatusProvider = scStatusProvider;
        this.serverProperties = serverProperties;
    }

    /***
     * Method to call to update status and last keepalive
     */
    public void checkScStatus() {
        ScStatus status = scStatusProvider.getScStatus();

        this.registering = status.isRegistering();
        this.reconnectionOrPollingActive = status.isReconnectionOrPollingActive();

        // Get the most recent keepalive result. Defaults to the existing keepAlive to avoid changing lastKeepAlive
        // by assigning it to the current time
        Instant newLastOnline = this.lastKeepAlive;

        if (status.getLastKeepAliveResult() != null && status.getLastKeepAliveResult().getLastKeepAliveSent() > 0) {
            newLastOnline = Instant.ofEpochMilli(status.getLastKeepAliveResult().getLastKeepAliveSent());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Connection status: {}", getStatusString(status));
        }

        this.lastKeepAlive = newLastOnline;
    }

    // Gets a string showing the status of the Services Console.
    private String getStatusString(ScStatus status) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
        Optional<SecureConnectionStatus> sshStatus = Optional.ofNullable(status.getCmdSessionStatus());
        Optional<KeepAliveResult> kaResult = Optional.ofNullable(status.getLastKeepAliveResult());

        String connectedText = serverProperties.isGateway() ? "Gateway Instance Connection Manager active"
            : "Gatekeeper session active";

        return String.format("\n" +
                "\t%s: %b\n" +
                "\tssh session: %s\n" +
                "\thost: %s\n" +
                "\tproxy: %s\n" +
                "\tregistering: %b\n" +
                "\treconnectionOrPollingActive: %b\n" +
                "\tmode: %s\n" +
                "\tlast keepalive sent: %s", connectedText, status.isConnected(),
            sshStatus.map(SecureConnectionStatus::isConnected).filter(b -> b).map(b -> "active").orElse("not active"),
            sshStatus.map(s -> s.getHost() + ":" + s.getPort()).orElse("N/A"),
            status.getProxy(),
            status.isRegistering(),
            status.isReconnectionOrPollingActive(),
            sshStatus.map(SecureConnectionStatus::getMode).orElse("N/A"),
            kaResult.filter(k -> k.getLastKeepAliveSent() > 0).map(k -> formatter.format(Instant.ofEpochMilli(k.getLastKeepAliveSent()))).orElse("Never")
        );

    }

    /**
     * Method to check to see if a reconnection should be triggered
     */
    public boolean shouldReconnect() {
        Instant now = Instant.now();
        Instant lastKeepAlive = this.lastKeepAlive;
        // If the site has never reported an online time, base the reconnection off the last reset time.
        // Otherwise base the reconnection on the last reported online time.
        if (lastKeepAlive == null && lastReset.plus(FORCE_RECONNECTION_AFTER_MINUTES, ChronoUnit.MINUTES).isBefore(now)) {
            LOGGER.info("Gatekeeper has never reported being online after {} minutes. Forcing a restart now", FORCE_RECONNECTION_AFTER_MINUTES);
            return true;
        } else if (lastKeepAlive == null) {
            LOGGER.debug("No keepalive reported yet, and less than {} minutes have elapsed. Not forcing reconnection", FORCE_RECONNECTION_AFTER_MINUTES);
            return false;
        } else if (lastKeepAlive.plus(FORCE_RECONNECTION_AFTER_MINUTES, ChronoUnit.MINUTES).isBefore(now)) {
            LOGGER.info("{} minutes have elapsed after the last keepalive sent. Forcing a restart now", FORCE_RECONNECTION_AFTER_MINUTES);
            return true;
        }

        if (!registering && !reconnectionOrPollingActive) {
            // Check if two polling cycles or more has elapsed since last keep alive. This would indicate
            // Registration and ConnectMgr has both terminated
            if (lastKeepAlive.plus(2 * CHECK_FREQUENCY_MS, ChronoUnit.MILLIS).isBefore(now)) {
                LOGGER.info("Last keepalive is over two polling cycles ago and no reconnection or polling is active. Forcing a restart now");
                return true;
            }
        }

        return false;
    }

    public boolean isReconnectionOrPollingActive() {
        return reconnectionOrPollingActive;
    }

    public boolean isRegistering() {
        return registering;
    }

    public Instant getLastKeepAlive() {
        return lastKeepAlive;
    }

    public void resetStatus() {
        LOGGER.debug("Resetting status");
        setStatus(false, false, null);
    }

    void setStatus(boolean isRegistering, boolean isPolling, Instant lastKeepAlive) {
        this.registering = isRegistering;
        this.reconnectionOrPollingActive = isPolling;
        this.lastKeepAlive = lastKeepAlive;
        this.lastReset = Instant.now();
    }

}
