package com.dalderio.gatekeeper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalderio.gatekeeper.web.beans.ErrorResponse;
import com.dalderio.gatekeeper.web.beans.RegisterRequest;
import com.dalderio.gatekeeper.web.beans.RegisterResponse;
import com.dalderio.util.RssUtil;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import rss.message.RssLogin;
import rss.message.SessionMessage;
import rss.sc.RssKey;
import rss.sc.RssSc;
import rss.sc.ServiceListener;
import rss.scbase.RssScBase;
import rss.scbase.ScStatus;
import rss.starter.SleConnectionManager;
import rss.starter.SleConnectionManagerCallbacks;

/**
 * Manages SC connection, connection testing, auto-registration, and software
 * updates.
 */
@Service
public class Gatekeeper implements ServiceListener, ScStatusProvider, IGatekeeper {
	private static final Logger LOG = LoggerFactory.getLogger(Gatekeeper.class);

	private static final int SERVER_DISCONNECT_SLEEP_MS = 5000;

	private final Queue<String> syslogMessagesBacklog = new ArrayDeque<>();

	/** Set only when connecting or connected, otherwise null */
	private RssSc rssSc = null;

	/** Locks the code used to process the registration command. */
	private final Object registrationLock = new Object();

	/**
	 * Encoding used throughout: a negative value means anytime access is off, 0 means on with no
	 * expiry, and a positive value is an epoch-millisecond deadline.
	 */
	private final AtomicLong anytimeExpiry = new AtomicLong(0);

	/**
	 * Codes read in this class: -1 is set while a connection attempt is in progress, 0 is success,
	 * -3 and -4 are a rejected key and a key in use, -8 is an invalid host key, and unregistering
	 * sets -3.
	 */
	private final AtomicInteger connectStatus = new AtomicInteger(0);

	private final String contextDir;
	private final ConnectTest connectTest;

	private final CustomerProperties customerProperties;

	private final RssScProperties rssScProperties;

	private final PermkeyProperties permkeyProperties;

	private final ServerProperties serverProperties;

	private final AutoRegisterProperties autoRegisterProperties;

	private final IgnoreUpgradesProperties ignoreUpgradesProperties;

	private final DownloadThrottler downloadThrottler;

	private final VersionUtils versionUtils;

	private SleConnectionManager sleConnectionManager = null;

	private List<Application> applicationList = null;

	private boolean stop = false;
	private String permKey = null;
	private int actualSecurePortUsedDuringConnect;

	/**
	 * When a gatekeeper first connects to the server, if it is disconnected from
	 * the server and the server issues an upgrade command, the upgrade will never
	 * happen because the port is never forwarded. In this case if you reconnect the
	 * port is forwarded but the upgrade command will not be received again even
	 * though all conditions are correct.
	 *
	 * There currently is no way to receive the upgrade command while not connected.
	 *
	 * To solve this problem, the gatekeeper will maintain a flag for receipt of an
	 * upgrade command and not reset it even on disconnection. Upon reconnection if
	 * the upgrade flag is still set and downloads are not throttled the download
	 * for the upgrade will be started.
	 */
	private boolean upgradeCommandReceived;
	private boolean restartWithUpdate = false;

	/**
	 * The server can issue a command to rotate the connection keypair. This flag
	 * instructs the next connection attempt to rotate the key before connecting.
	 */
	private boolean rotateKeyCommandReceived;

	private boolean isRegistering = false;
	private Thread maintTask = null;

	private static final int MAX_DOWNLOAD_ATTEMPTS = 3;

	protected Downloader downloader;

	private final ScStatusMonitor scStatusMonitor;

	private final SecureLinkHttpService secureLinkHttpService;

	private final ApplicationCallbacksHelper applicationCallbacksHelper = new ApplicationCallbacksHelper();

	private final static int MAINTENANCE_THREAD_SLEEP_DURATION_MILLIS = 10000;

	@Autowired
	public Gatekeeper(@Value("${contextDir}") String contextDir, ConnectTest connectTest,
			CustomerProperties customerProperties, RssScProperties rssScProperties, PermkeyProperties permkeyProperties,
			ServerProperties serverProperties, AutoRegisterProperties autoRegisterProperties,
			IgnoreUpgradesProperties ignoreUpgradesProperties, DownloadThrottler downloadThrottler,
			SecureLinkHttpService secureLinkHttpService, VersionUtils versionUtils, ScStatusMonitor scStatusMonitor) {

		this.connectTest = connectTest;
		this.customerProperties = customerProperties;
		this.rssScProperties = rssScProperties;
		this.permkeyProperties = permkeyProperties;
		this.serverProperties = serverProperties;
		this.autoRegisterProperties = autoRegisterProperties;
		this.ignoreUpgradesProperties = ignoreUpgradesProperties;
		this.downloadThrottler = downloadThrottler;
		this.secureLinkHttpService = secureLinkHttpService;
		this.versionUtils = versionUtils;
		this.scStatusMonitor = scStatusMonitor;

		File cDir = new File(contextDir);
		// The constructor fails fast when the context directory is absent or is a file.
		if (!cDir.exists() || !cDir.isDirectory()) {
			throw new GatekeeperException("noContextDir", Collections.singletonList(contextDir));
		}
		// The trailing separator lets every path below be built as contextDir + name.
		this.contextDir = RssUtil.appendFileSeparator(contextDir);
	}

	/**
	 * Initialize gatekeeper's sc object with properties.
	 */
	@PostConstruct
	public void init() {
		anytimeExpiry.set(permkeyProperties.getAnytimeExpiry());
		permKey = permkeyProperties.getPermkey();

		// If an upgrade was queued by an earlier run, the doUpgrade file keeps tryToUpgrade() from
		// downloading again.
		restartWithUpdate = new File(contextDir + "upgrade" + File.separator + "doUpgrade").isFile();
		// A rotation on startup is only requested once a permkey exists.
		if (rssScProperties.isRotateKeyOnStartup() && isRegistered()) {
			LOG.info("Attempting to rotate the connection key on Gatekeeper startup.");
			rotateKeyCommandReceived = true;
		}

		final File khf = new File(contextDir + ".khf");
		// length() is 0 for both an empty and a missing file. An empty host key file is deleted so
		// it is treated the same as a missing one.
		if (khf.length() == 0) {
			FileUtils.deleteQuietly(khf);
		}
		if (!khf.exists()) {
			LOG.error(
					"Missing required server host key file; attempting to reacquire on connect.  The Gatekeeper may need to be re-registered.");
		}

		LOG.info("No Connections Currently Active.");

		if (anytimeExpiry.get() >= 0) {
			enableAnytimeAccess();
		}
		// While the gatekeeper is unregistered, debug stays on. completeRegistration() and the
		// gateway path in v1RegistrationStepOne turn it off.
		if (permKey == null) {
			if (!getDebugFlag()) {
				setDebugFlag(true);
			}
			if (!new File(contextDir + ".rk").exists()) {
				LOG.warn("Missing required registration key file, can't connect via V1 registration.");
			}
			setServerHostFromAutoRegistrationKey();
			LOG.info("Starting Connectivity Test for Pre-Registration.");
			runConnectTest();
		} else if (getIsGateway()) {
			startSleConnectionManager(permKey, false);
		}

		// TODO: We currently only allow this "one" port to be used for all gatekeeper
		// and
		// gateway operation. We should add a mechanism for multiple gateways and apps
		// to all be able to download upgrades.
		downloader = new Downloader(serverProperties.getLocalAutoUpgradePort());

		// The maintenance thread starts last because tryToUpgrade() uses the downloader, which
		// must already exist.
		maintTask = new Thread(this::doMaintenance, "Maintenance Thread");
		maintTask.start();
	}

	public void unregisterGatekeeper(String auditMessage) {
		sendAuditMessage(auditMessage);
		unregisterGatekeeper();
	}

	/**
	 * Unregister permKey from server, delete permKey files, return to Anytime
	 * Access state.
	 */
	private void unregisterGatekeeper() {
		LOG.info("Unregistering Gatekeeper with permkey: {}", permKey);
		// permKey is cleared before disableAnytimeAccess so writePermKeyProperties() returns early
		// and does not write the old key back. disableAnytimeAccess also runs while rssSc is still
		// set, so the live connection is shut down before the field is dropped.
		permKey = null;
		connectStatus.set(-3);
		disableAnytimeAccess();
		rssSc = null;

		// Only sitecode, .ck and .khf are removed. Files that do not exist are skipped, and a
		// delete failure is logged without stopping the others.
		Stream.of("sitecode", ".ck", ".khf").map(f -> new File(contextDir + f)).filter(File::exists).forEach(f -> {
			if (!FileUtils.deleteQuietly(f)) {
				LOG.error("Unable to delete {} file after resetting permKey", f);
			} else {
				LOG.debug("Deleted {} file", f);
			}
		});
		permkeyProperties.setPermkey(null);

		if (sleConnectionManager != null) {
			sleConnectionManager.stop();
			sleConnectionManager = null;
		}
		scStatusMonitor.resetStatus();
	}

	private void disableAnytimeAccess() {
		disableAnytimeAccess(Optional.empty());
	}

	/**
	 * Stop any active polling connection and set anytime expiry to value.
	 */
	public synchronized void disableAnytimeAccess(Optional<String> auditMessage) {
		LOG.debug("Disabling anytimeAccess.  Old value: " + anytimeExpiry);
		auditMessage.ifPresent(this::sendAuditMessage);
		anytimeExpiry.set(-1);
		writePermKeyProperties();
		if (rssSc != null) {
			LOG.debug("rssSc was running, calling .setPollConnectRequest( false )");
			rssSc.setPollConnectRequest(false);
			stopSc();
		} else {
			LOG.debug("rssSc was not running");
		}
	}

	/**
	 * Enable anytime access if set to 0 (always) or we are within the grace day
	 * limit.
	 *
	 * @return true if anytime access is enabled.
	 */
	private boolean enableAnytimeAccess() {
		// Requires a permkey, no gateway and no manager, with an expiry of 0 or a deadline still
		// in the future.
		if (permKey != null && sleConnectionManager == null && !getIsGateway()
				&& (anytimeExpiry.get() == 0 || anytimeExpiry.get() > System.currentTimeMillis())) {
			LOG.debug("Calling startProcess: Anytime expiration set to " + anytimeExpiry);
			// startProcess returns false when a connection is already running or the key is null.
			// In the running case the live connection gets the new expiry instead, and the method
			// still returns true.
			if (!startProcess(permKey)) {
				synchronized (this) {
					if (rssSc != null) {
						// Round the remaining time to the nearest second.
						rssSc.setExpirySeconds(anytimeExpiry.get() > 0
								? (int) ((anytimeExpiry.get() - System.currentTimeMillis() + 500) / 1000)
								: 0);
					}
				}
			}
			LOG.info("Anytime access enabled, "
					+ (anytimeExpiry.get() > 0 ? "expires at: " + new Date(anytimeExpiry.get()) : "no expiration."));
			return true;
		}
		if (permKey == null) {
			LOG.debug("No permanent key saved for Anytime Access.");
		}

		LOG.debug("Anytime Access time: {}", anytimeExpiry);
		// An expired deadline is collapsed to -1 in memory only. It is not written to the permkey
		// properties here.
		if (anytimeExpiry.get() > 0 && anytimeExpiry.get() < System.currentTimeMillis()) {
			anytimeExpiry.set(-1);
			LOG.debug("Anytime Access has expired.");
		}
		LOG.debug("Current System time: {}", System.currentTimeMillis());
		return false;
	}

	@Override
	public String getPermKey() {
		return permKey;
	}

	/**
	 * Start sc in a new thread. When thread ends it resets rssSc to null.
	 */
	@Override
	public synchronized boolean startProcess(String rssKey) {
		if (rssKey == null) {
			LOG.warn(
					"rssKey is null, cannot start the server connection. Check the server SSH configuration and/or restart this Gatekeeper/Gateway.");
			return false;
		}
		if (isRunning()) {
			return false;
		}

		Properties propSc = rssScProperties.toProperties();
		propSc.setProperty("rssKey", rssKey);
		propSc.setProperty("ignoredComponentVersions", ignoreUpgradesProperties.getIgnoredVersions());

		// When the gateway manager exposes a local port, the connection goes through it on
		// loopback instead of the configured server.
		if (sleConnectionManager != null && sleConnectionManager.getLocalHttpPort() > 0) {
			// Connect to SleConnectionManager if running, otherwise use normal properties.
			propSc.setProperty("serverHost", "127.0.0.1");
			propSc.setProperty("securePort", String.valueOf(sleConnectionManager.getLocalHttpPort()));
			propSc.remove("localHttpPort");
		}

		// True only when no permkey is stored yet and the given key is a permkey.
		isRegistering = permKey == null && RssSc.isPermKey(rssKey);
		LOG.info("Attempting to Initiate New Connection with Key: " + rssKey);

		// -1 replaces any earlier result so pollers waiting for 0 do not see a stale success.
		connectStatus.set(-1);
		new Thread(() -> runSc(propSc), "SC Thread").start();
		return true;
	}

	/**
	 * Open an SC and run it.
	 *
	 * @param propSc Properties for creating the Sc.
	 */
	// Implementation notes:
	// - see stopSc() for conflicts with this method
	// - isRunning() guards instance variable rssSc
	private void runSc(Properties propSc) {
		// Rotation properties are applied before the connection object is built from propSc.
		applyRotateProperties(propSc);

		// This local copy shadows the field. After run() returns, this thread still reads its own
		// instance even if reconnect() or unregisterGatekeeper() has already cleared the field.
		RssSc rssSc;
		synchronized (this) {
			// A start that raced another one, before that one published its connection, ends here.
			if (this.rssSc != null) {
				return;
			}
			rssSc = new RssSc(propSc, LoggerFactory.getLogger(RssSc.class));

			rssSc.setSvcWorkDir(contextDir);
			rssSc.setComponentVersion(versionUtils.getGatekeeperVersion());
			rssSc.setLocalComponentVersions(versionUtils.getComponentVersions());
			rssSc.setServiceListener(this);

			rssSc.setRequestProperties(isRegistering);
			rssSc.setIsRegistering(isRegistering);
			if (sleConnectionManager != null) {
				// This is a gateway
				rssSc.setExternalLocalPort(sleConnectionManager.getExternalCommandPort());
				rssSc.setPollConnectRequest(true);
				rssSc.setPollInterval(0);
			} else if (getAnytimeEnabled()) {
				rssSc.setPollConnectRequest(true);
				rssSc.setPollInterval(rssScProperties.getPollInterval());
				if (anytimeExpiry.get() > 0 && anytimeExpiry.get() > System.currentTimeMillis()) {
					// Round the remaining time to the nearest second.
					rssSc.setExpirySeconds((int) ((anytimeExpiry.get() - System.currentTimeMillis() + 500) / 1000));
				}
			}

			// The field is published only after full configuration and under the lock, so
			// isRunning() never sees a half-built connection.
			this.rssSc = rssSc;
		}

		// run() blocks outside the lock, so synchronized callers such as stopSc() can reach the
		// field while the connection is running.
		rssSc.run();

		// Registration performed in sc.run() -- after run() exits we have one of:
		// 1. true connect to server and now disconnected;
		// 2. running but not connected, polling reconnect;
		// 3. not running but unregistered, user must register.

		// Must synchronize because rssSc instance was accessible during run()
		synchronized (this) {
			if (rssSc.getRssLogin() != null) {
				connectStatus.set(rssSc.getRssLogin().getStatus());
				// During registration the server's login decides whether this is a gateway.
				if (isRegistering) {
					serverProperties.setGateway(rssSc.getRssLogin().getIsGateway());
				}
			}
			if (rssSc.getAuthFailed()) {
				LOG.warn("Authentication Failed");
			}
			actualSecurePortUsedDuringConnect = rssSc.getCommandSessionSecurePort();
			LOG.trace("Actual port used during connect: {}", actualSecurePortUsedDuringConnect);
			// Clearing the field is what isRunning() reports, and startProcessFirstTime() polls
			// isRunning() to detect that the attempt ended. A connection that reconnect() or
			// unregisterGatekeeper() has already dropped leaves the field alone, since it may hold a
			// newer connection.
			final boolean current = this.rssSc == rssSc;
			if (current) {
				this.rssSc = null;
			}

			// When stop is set, by shutdown or by reconnect, or the connection was dropped, anytime
			// access is left untouched. Otherwise any ending of the connection disables it, except
			// after a -3 or -4 on a gateway.
			if (!stop && current) {
				if (connectStatus.get() == -3 || connectStatus.get() == -4) {
					if (!getIsGateway()) {
						disableAnytimeAccess();
					}
				} else if (getAnytimeEnabled()) {
					if (anytimeExpiry.get() > System.currentTimeMillis()) {
						LOG.error(
								"Anytime access was enabled, and RssSc did not successfully connect.  Disabling the gatekeeper anyway.");
					}
					disableAnytimeAccess();
				}
			}
		}

		LOG.info("Connection has been Closed ({})", connectStatus);
		LOG.info("No Connections Currently Active.");
	}

	/**
	 * Stop any RssSc thread, then wait briefly for it to shut down.
	 *
	 * Implementation notes:
	 * <ul>
	 * <li>This method reads instance variable rssSc which is set exclusively by
	 * method runSc() which executes in another thread.</li>
	 * <li>If rssSc is not running, this method does not permanently synchronize
	 * this; there is a small risk rssSc will start after this method sees it not
	 * running, but that is an acceptable risk.</li>
	 * <li>If rssSc is running, this method synchronizes this to ensure safe access
	 * to rssSc instance variable, while it is accessed by runSc().</li>
	 * </ul>
	 */
	void stopSc() {
		synchronized (this) {
			if (isRunning()) {
				LOG.info("Shutting Down the GK Connection.");
				rssSc.shutdown();
			}
		}
		// The 2 s wait happens outside the lock, even when nothing was running.
		RssUtil.sleep(2000);
	}

	private void stopGw() {
		synchronized (this) {
			if (sleConnectionManager != null) {
				LOG.info("Shutting Down the GW Connection.");
				sleConnectionManager.stop();
				sleConnectionManager = null;
			}
		}
		RssUtil.sleep(2000);
	}

	@PreDestroy
	synchronized void shutdown() {
		// shutdown() is idempotent; later calls return immediately.
		if (stop) {
			return;
		}
		stop = true;
		LOG.info("Shutting Down Gatekeeper");
		if (sleConnectionManager != null) {
			sleConnectionManager.stop();
			sleConnectionManager = null;
		}
		RssUtil.interruptThread(maintTask);
		maintTask = null;

		// Polling is turned off before shutdown, the same order used in disableAnytimeAccess.
		if (rssSc != null) {
			rssSc.setPollConnectRequest(false);
			stopSc();
		}
	}

	private void doMaintenance() {
		int cycle = 0;
		int errors = 0;
		do {
			try {
				// The loop sleeps 10 s per pass, so cycle % 3 == 0 fires every 30 s (3 × 10 s) and
				// cycle % 180 == 0 every 30 minutes (180 × 10 s = 1800 s). Cycle 0 matches both,
				// so every task runs on the first pass.
				final boolean everyThirtyMinutes = cycle % 180 == 0;
				final boolean everyThirtySeconds = cycle % 3 == 0;

				// Only executed every 30 minutes
				if (everyThirtyMinutes) {
					if (autoRegisterProperties.isAutoRegisterEnabled() && !connectTest.getCanConnect()) {
						runConnectTest();
					}
				}

				// Only executed every 30 seconds
				if (everyThirtySeconds) {
					scStatusMonitor.checkScStatus();
					sendAuditMessages();
					attemptAutoRegistration();
					rotateConnectKey();
					checkConnection();
				}

				// Executed every 10 seconds
				tryToUpgrade();

				// The cycle only advances when the whole pass completes. A pass that throws
				// repeats the same cycle number on the next pass.
				cycle++;
			} catch (Throwable e) {
				// Errors are never reset, so only the first 9 exceptions over the thread's life
				// are logged and later ones are swallowed silently.
				if (++errors < 10) {
					if (rssScProperties.getDebugFlag()) {
						LOG.error("Caught exception in Maintenance Task", e);
					} else {
						LOG.error("Caught exception in Maintenance Task: {}", e.getMessage());
					}
				}
			}
			RssUtil.sleep(MAINTENANCE_THREAD_SLEEP_DURATION_MILLIS);
		} while (!stop);
	}

	private boolean isTimeToRotateKey() {
		// A disabled setting overrides even a pending server rotate command.
		if (rssScProperties.isKeyRotationDisabled()) {
			return false;
		}
		return rotateKeyCommandReceived || rssScProperties.getConnectKeyLastRotated()
				.map(zdt -> {
					final int rotationHours = rssScProperties.getConnectKeyRotationHours();
					return rotationHours > 0 ? zdt.plusHours(rotationHours) : null;
				})
				.map(ZonedDateTime.now()::isAfter)
				.orElse(false);
	}

	/**
	 * Check if it's time to rotate the connect key and, when no session is
	 * active, reconnect so that a new key is generated for the connection.
	 */
	private void rotateConnectKey() {
		// A rotation is never started during an active session. A pending command stays set and is
		// retried on the next 30 s pass.
		if (isConnected()) {
			if (rotateKeyCommandReceived) {
				LOG.debug("Received a rotate key command, but an active session is in progress.");
			}
			return;
		}
		if (isRegistered() && isTimeToRotateKey()) {
			LOG.info("Reconnecting to rotate the Connect Key");
			reconnect();
		}
	}

	private void reconnect() {
		if (getIsGateway()) {
			stopGw();
			startSleConnectionManager(permKey, false);
		} else {
			if (isRunning()) {
				synchronized (this) {
					if (rssSc != null) {
						rssSc.setPollConnectRequest(false);
					}
				}
				// stop is raised only around the shutdown so that runSc does not disable anytime
				// access for this planned disconnect. The field is cleared explicitly so
				// startProcess() is not refused if the old thread has not finished within the 2 s
				// wait.
				stop = true;
				stopSc();
				rssSc = null;
				stop = false;
			}
			startProcess(permKey);
		}
	}

	private void checkConnection() {
		// Testing the scStatusMonitor here prevents checking it constantly in a loop
		// while not connected.
		if (scStatusMonitor.shouldReconnect()) {
			// The status is reset before reconnecting, so one disconnection triggers at most one
			// reconnect.
			scStatusMonitor.resetStatus();
			if (permKey == null) {
				LOG.error("No permkey found, cannot reconnect.  Resetting the status monitor.");
			} else {
				LOG.warn("Reconnecting due to previous disconnection");
				reconnect();
			}
		}
	}

	private void applyRotateProperties(Properties propSc) {
		if (isTimeToRotateKey()) {
			// The flag and timestamp are updated before the connection is attempted, so a failed
			// connect still counts as a rotation. The new key parts reach the connection only
			// through cpk, ckf and newCk.
			rotateKeyCommandReceived = false;
			rssScProperties.setConnectKeyLastRotated(ZonedDateTime.now());
			SshKeyGeneratorWrapper.SshKeyParts parts = SshKeyGeneratorWrapper.generate();
			propSc.setProperty("cpk", parts.publicKey);
			propSc.setProperty("ckf", parts.fingerprint);
			propSc.setProperty("newCk", parts.privateKey);
		}
	}

	/**
	 * Write permanent key data into Gatekeeper properties.
	 *
	 * @return true if writing properties, false if no permanent key.
	 */
	private synchronized boolean writePermKeyProperties() {
		if (permKey == null) {
			return false;
		}
		permkeyProperties.setPermkey(permKey);
		permkeyProperties.setAnytimeExpiry(anytimeExpiry.get());
		return true;
	}

	/**
	 * Download any required component upgrades and queue them for installation
	 * once downloaded.
	 */
	protected synchronized void tryToUpgrade() {
		// Once a download has completed, no further downloads are tried until applyUpdate() clears
		// restartWithUpdate. applyUpdate() is called on every pass either way.
		if (!restartWithUpdate) {
			if (downloadThrottler.isOnDownloadBackOff(System.currentTimeMillis())) {
				return;
			}

			// Determine if upgrades are available and download them
			RssScBase connectionMethod = getUpgradeConnectionMethod();
			if (connectionMethod == null) {
				return;
			}

			List<RssLogin.Component> components = versionUtils.getRequiredComponentUpgrades(connectionMethod);
			if (components.isEmpty()) {
				return;
			}

			String serverPortHost = connectionMethod.getProps().getProperty("serverPortHost");
			if (downloadComponentUpgrade(connectionMethod, serverPortHost, components)) {
				LOG.info("Download of upgrade complete. ");
				restartWithUpdate = true;
			}
		}

		// Apply upgrades if all upgrades are downloaded
		applyUpdate();
	}

	@Override
	public synchronized ScStatus getScStatus() {
		if (rssSc != null) {
			return rssSc.getScStatus();
		}
		if (sleConnectionManager != null) {
			return sleConnectionManager.getScStatus();
		}
		return new ScStatus(null, null, null, null, null, false, false, false);
	}

	/** May return null on any call */
	protected RssScBase getUpgradeConnectionMethod() {
		RssScBase cm = null;
		// A polling but unconnected connection is used only while an upgrade command is pending;
		// see upgradeCommandReceived.
		if (rssSc != null && (rssSc.isConnected() || (upgradeCommandReceived && rssSc.isInPollingQueue()))) {
			cm = rssSc;
			cm.setProperty("serverPortHost", rssSc.getDefaultServerPortHost());
		} else if (sleConnectionManager != null && sleConnectionManager.isConnected()) {
			cm = sleConnectionManager;
			cm.setProperty("serverPortHost", "127.0.0.1");
		}
		return cm;
	}

	private void applyUpdate() {
		// The upgrade is queued only when no session is connected and shutdown has not begun. Both
		// flags are cleared even if the indicator file cannot be created.
		if (restartWithUpdate && !isConnected() && !stop) {
			upgradeCommandReceived = false;
			restartWithUpdate = false;
			createUpgradeIndicatorFile();
		}
	}

	private void createUpgradeIndicatorFile() {
		try {
			// createNewFile returns false when the file already exists, so an upgrade that is
			// already queued is not logged again.
			if (new File(contextDir + "upgrade" + File.separator + "doUpgrade").createNewFile()) {
				LOG.info("Queueing component upgrade.");
			}
		} catch (IOException e) {
			LOG.error("Unable to queue upgrade: ", e);
		}
	}

	/**
	 * Forward a port to connected svc on default svc port.
	 *
	 * @return true after forwarding the port.
	 */
	public boolean portForwardForSiteAlert() {
		try {
			synchronized (this) {
				try {
					if (rssSc != null && rssSc.getSession() != null && rssSc.getSession().isConnected()) {
						rssSc.getSession().setPortForwardingL(serverProperties.getLocalAutoUpgradePort(),
								rssSc.getDefaultServerPortHost(), rssSc.getServerHttpPort());
					} else if (sleConnectionManager != null && sleConnectionManager.getSession() != null
							&& sleConnectionManager.getSession().isConnected()) {
						sleConnectionManager.getSession().setPortForwardingL(serverProperties.getLocalAutoUpgradePort(),
								"127.0.0.1", sleConnectionManager.getServerHttpPort());
					} else {
						return false;
					}
				} catch (Exception e) {
					// A forward that is already registered counts as success; any other failure is
					// rethrown to the outer handler, which returns false.
					if (!e.getMessage().endsWith("is already registered.")) {
						throw e;
					}
				}
			}
			LOG.debug("Port {} forwarded to remote port for server API access",
					serverProperties.getLocalAutoUpgradePort());
			RssUtil.sleep(1000);
			return true;
		} catch (Throwable e) {
			LOG.error("Error forwarding port for Site Alert(s)", e);
		}
		return false;
	}

	/**
	 * Download the component locally, rename each component immediately after
	 * download.
	 *
	 * @param cm             Connection used for the download.
	 * @param serverPortHost Host to be used by the port forward.
	 * @param components     List of components to download.
	 * @return True if the download was successful, false if it failed
	 */
	protected boolean downloadComponentUpgrade(RssScBase cm, String serverPortHost,
			List<RssLogin.Component> components) {
		if (cm == null || cm.getSession() == null) {
			LOG.debug("Attempted to download gk upgrade, but no session is active");
			return false;
		}

		int localAutoUpgradePort = serverProperties.getLocalAutoUpgradePort();
		LOG.info("Forwarding local port " + localAutoUpgradePort + " to remote port " + cm.getServerHttpPort()
				+ " for upgrade.");
		try {
			cm.getSession().setPortForwardingL(localAutoUpgradePort, serverPortHost, cm.getServerHttpPort());
		} catch (Throwable e) {
			LOG.debug("Caught Exception during Upgrade: " + e);
			return false;
		}
		// A 2 s pause follows the forward before the first download.
		RssUtil.sleep(2000);

		boolean downloadsSuccessful = true;
		for (RssLogin.Component component : components) {
			String downloadFile = component.getFile();
			String localDestination = contextDir + "upgrade";
			LOG.info("Downloading upgrade file: " + downloadFile);

			// On a failed download the partial file is removed and the remaining components are
			// skipped. Components downloaded earlier in the loop stay renamed and pending.
			if (!downloader.downloadFile(downloadFile, localDestination)) {
				RssUtil.deleteFile(localDestination + File.separator + downloadFile);
				downloadFailure();
				downloadsSuccessful = false;
				break;
			}

			// Rename the component on this side of the command connection to its universal
			// name
			versionUtils.renameComponentToUniversalName(component);

			// schedule the downloaded component for activation
			if (component.getVersion() != null) {
				versionUtils.setComponentStatus(component, ".pending");
			}
		}

		// The forward is removed after both success and failure; a failure to remove it is only
		// logged.
		try {
			cm.getSession().delPortForwardingL(localAutoUpgradePort);
		} catch (Exception e) {
			LOG.error("Could not delete port forward: " + localAutoUpgradePort, e);
		}

		return downloadsSuccessful;
	}

	private void downloadFailure() {
		// With MAX_DOWNLOAD_ATTEMPTS = 3, the third counted failure cancels the pending upgrade
		// command.
		int failCount = downloadThrottler.failDownloadAndAddBackOff();
		if (failCount >= MAX_DOWNLOAD_ATTEMPTS) {
			LOG.error("Cancelling upgrade download after max download failures");
			// Clearing the flag only closes the polling-queue route in getUpgradeConnectionMethod.
			// A connected rssSc or gateway manager is still used on later passes.
			upgradeCommandReceived = false;
		} else {
			LOG.info("Download failed. Status: " + downloadThrottler);
		}
	}

	/** Gateway's "scm" is an instance of SleConnectionManager. */
	private boolean startSleConnectionManager(String regCode, boolean registerSCM) {
		if (getIsGateway()) {
			// A missing manager is treated as status 2. A new manager is built only for a negative
			// status or 2; any other status keeps the existing one.
			int scmStatus = sleConnectionManager != null ? sleConnectionManager.getStatus() : 2;
			if (scmStatus < 0 || scmStatus == 2) {
				Properties propSc = rssScProperties.toProperties();
				applyRotateProperties(propSc);
				sleConnectionManager = new SleConnectionManager(new SleCommandHandler(), regCode, propSc,
						LoggerFactory.getLogger(SleConnectionManager.class));
				sleConnectionManager.setComponentVersion(versionUtils.getGatekeeperVersion());
				sleConnectionManager.setLocalComponentVersions(versionUtils.getComponentVersions());
				sleConnectionManager.setKeyList(getAppKeyList());
				sleConnectionManager.start(registerSCM);
			}
		}
		return (sleConnectionManager != null);
	}

	/**
	 * Ensure the server host can be reached by the connection test, and update
	 * rssScProperties and the given properties with serverHost.
	 *
	 * @param serverHost server's FQDN as given on startup.
	 * @param propSc     properties to update as well, may be null.
	 * @return true if the connection test to the server host succeeds.
	 */
	public boolean setServerHost(String serverHost, Properties propSc) {
		LOG.info("Attempting to migrate server host to {}", serverHost);
		connectTest.start(serverHost);
		// Blocks the caller until the connect test finishes.
		while (connectTest.waitForStatus()) {
		}
		if (!connectTest.getCanConnect()) {
			LOG.error("Failed to migrate server host to {}", serverHost);
			return false;
		}
		LOG.info("Successfully migrated server host to {}", serverHost);
		rssScProperties.setServerHost(serverHost);
		if (propSc != null) {
			propSc.setProperty("serverHost", serverHost);
		}
		return true;
	}

	private List<Application> getApplicationList() {
		// The list is read from disk once and then kept in step by appCreate and appDelete. A
		// directory named "name-12" gives name "name" and site 12, a name without "-" gives site
		// -1, and a directory whose permkey file fails is logged and skipped.
		if (applicationList == null) {
			List<Application> appList = new CopyOnWriteArrayList<>();
			String[] apps = new File(contextDir + "apps").list();
			// list() returns null when the apps directory is missing, which yields an empty list.
			for (int i = 0; apps != null && i < apps.length; i++) {
				String dirName[] = apps[i].split("-");
				Properties props = new Properties();
				try {
					String permKey = retrieveAndValidatePermKeyFromFile(props,
							contextDir + "apps" + File.separator + apps[i] + File.separator + "permkey.properties");
					appList.add(
							new Application(dirName[0], dirName.length > 1 ? RssUtil.str2int(dirName[1]) : -1, permKey));
				} catch (Throwable t) {
					LOG.error("Failed to read permkey.properties file for Application: " + apps[i], t);
				}
			}
			applicationList = appList;
		}
		return applicationList;
	}

	/**
	 * Loads a permkey from a properties file and validates it.
	 *
	 * @param props Properties object that will be loaded with permkey properties.
	 * @param path  Path to the properties file that should contain the permkey
	 *              properties.
	 * @return The permkey.
	 * @throws IOException              If there's an issue loading the properties
	 *                                  file
	 * @throws IllegalArgumentException If the permkey is invalid
	 */
	private String retrieveAndValidatePermKeyFromFile(Properties props, String path) throws IOException {
		RssUtil.loadProperties(props, path);
		String permKey = props.getProperty("permKey");
		// A missing or empty permKey entry is rejected.
		if (permKey == null || permKey.length() == 0) {
			throw new IllegalArgumentException("Invalid permkey file");
		}
		return permKey;
	}

	private List<String> getAppKeyList() {
		return getApplicationList().stream().map(app -> app.permKey).collect(Collectors.toList());
	}

	@Override
	public Application findApplication(String pKey) {
		return getApplicationList().stream().filter(app -> app.permKey.equals(pKey)).findFirst().orElse(null);
	}

	public boolean setSiteProperties(Properties siteProperties) {
		// An empty argument is left unchanged and returns false. Otherwise every property except
		// application.* and server.* is copied in.
		if (!siteProperties.isEmpty()) {
			// Copy the existing Gatekeeper properties, other than the application and
			// server ones, into siteProperties
			synchronized (this) {
				Iterator<String> propNames = rssScProperties.getPropertyNames();
				while (propNames.hasNext()) {
					String propName = propNames.next();
					if (!propName.startsWith("application.") && !propName.startsWith("server.")) {
						siteProperties.put(propName, rssScProperties.getProperty(propName));
					}
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Record an upgrade command from the server so that the maintenance task
	 * downloads the gatekeeper component upgrade.
	 *
	 * @param upgradeMessage Server message with component version.
	 * @return always true.
	 */
	public synchronized boolean svcUpgradeComponentsMessage(SessionMessage upgradeMessage) {
		final String version = upgradeMessage.get("serverComponentVersion");
		if (ignoreUpgradesProperties.isVersionIgnored(version)) {
			LOG.warn(
					"The gatekeeper has a version marked as 'ignore', but the server has issued an upgrade anyway: {}",
					version);
		}

		// The upgrade is recorded only when a direct connection exists; the method returns true
		// regardless.
		if (rssSc != null) {
			// Record the server component versions and flag the upgrade for the
			// maintenance task
			rssSc.setServerComponentVersions(upgradeMessage);
			downloadThrottler.restartThrottler();
			upgradeCommandReceived = true;
		}
		return true;
	}

	/**
	 * Enable a rotation of the Connect Key
	 *
	 * @param message a {@link SessionMessage} message signifying the server command
	 *                to rotate the Connect Key
	 * @return true if the command was honored or false if the command was rejected
	 *         due to configuration
	 */
	public boolean svcRotateConnectKey(SessionMessage message) {
		if (rssScProperties.isKeyRotationDisabled()) {
			LOG.warn("Server command received for a Key Rotation, but Key Rotation is disabled");
			return false;
		}
		rotateKeyCommandReceived = true;
		return true;
	}

	/**
	 * Unregister the gatekeeper after giving the server time to disconnect.
	 */
	public boolean svcUnregister() {
		// Waits 5 s so the server can disconnect first.
		RssUtil.sleep(SERVER_DISCONNECT_SLEEP_MS);

		unregisterGatekeeper();
		return true;
	}

	/**
	 * Callbacks from the gateway manager that create, delete and connect application entries and
	 * unregister the gatekeeper.
	 */
	private class SleCommandHandler implements SleConnectionManagerCallbacks {
		@Override
		public boolean appCreate(String appName, int siteId, String pKey) {
			Properties props;
			// Every non-alphanumeric character becomes "_", so "My App!" with site 7 is stored
			// under "My_App_-7".
			appName = appName.replaceAll("[^a-zA-Z0-9]", "_");
			String appDirectory = RssUtil.appendFileSeparator(contextDir) + "apps" + File.separator + appName + "-"
					+ siteId;
			try {
				new File(appDirectory).mkdirs();
			} catch (Throwable t) {
				LOG.error("Failed to create Application directory: " + appDirectory, t);
				return false;
			}
			props = new Properties();
			props.setProperty("permKey", pKey);
			String permKeyPropsPath = appDirectory + File.separator + "permkey.properties";
			// A partial file from a failed store is removed.
			if (!RssUtil.storeProperties(props, permKeyPropsPath, "Permanent Key Properties")) {
				LOG.error("Failed to Store Permanent Key File in directory: " + appDirectory);
				RssUtil.deleteFile(permKeyPropsPath);
				return false;
			}
			try {
				// The key is read back from disk so the stored file is validated before the
				// application is listed.
				String permKey = retrieveAndValidatePermKeyFromFile(props, permKeyPropsPath);
				applicationList.add(new Application(appName, siteId, permKey));
			} catch (IOException e) {
				LOG.error("Failed to Retrieve Permanent Key File in file: " + permKeyPropsPath, e);
				return false;
			}
			return true;
		}

		@Override
		public boolean appDelete(String pKey) {
			Application app = findApplication(pKey);
			if (app == null) {
				return false;
			}
			applicationList.remove(app);
			app.stop();
			try {
				File appDirectory = new File(RssUtil.appendFileSeparator(contextDir) + "apps" + File.separator
						+ app.name + "-" + app.siteId);
				FileUtils.deleteDirectory(appDirectory);
				return true;
			} catch (Throwable t) {
				LOG.error("Failed to delete Application directory: " + app.name + "(" + t + ")");
			}
			return false;
		}

		@Override
		public boolean connect(final String pKey, String serverLocalInterface, byte[] sessionPrivateKey) {
			return applicationCallbacksHelper.connect(Gatekeeper.this, pKey, serverLocalInterface, sessionPrivateKey);
		}

		@Override
		public boolean unregister() {
			RssUtil.sleep(SERVER_DISCONNECT_SLEEP_MS);

			unregisterGatekeeper();
			return true;
		}
	}

	/**
	 * One application behind a gateway, with its own permkey, working directory and connection
	 * thread.
	 */
	private class Application implements IApplication {
		private final String name;
		private final int siteId;
		private final String permKey;
		private final String appPath;

		private RssSc appSc = null;
		private Thread appScThread = null;
		private Properties props = null;

		private String serverLocalInterface = null;
		private byte[] sessionPrivateKey = null;

		private Application(String name, int siteId, String permKey) {
			this.name = name;
			this.siteId = siteId;
			this.permKey = permKey;
			this.appPath = contextDir + "apps/" + name + "-" + siteId + "/";
		}

		@Override
		public synchronized boolean start(String serverLocalInterface, byte[] sessionPrivateKey) {
			// At most one connection thread runs per application; runAppSc clears the thread in
			// its finally block.
			if (appScThread != null) {
				LOG.warn("Application {}, permKey: {} already running. Exiting", name, permKey);
				return false;
			}

			this.serverLocalInterface = serverLocalInterface;
			this.sessionPrivateKey = sessionPrivateKey;

			props = new Properties();
			// Only the listed keys are copied, and keys absent from the source are skipped.
			setProperties(rssScProperties.toProperties(), new String[] { "proxyFile", "debugFlag",
					"keyFile.connectUser", "knownHostsFile", "serverHost", "securePort", "localHttpPort",
					"httptunnel.method", "ssh.cipher", "portMonitor.enabled", "portMonitor.dynamicMonitoringEnabled",
					"portMonitor.intervalMs", "portMonitor.timeoutMs" });
			props.setProperty("rssKey", permKey);
			props.setProperty("auditFile", appPath + "rssaudit.txt");
			props.setProperty("siteCodeFile", appPath + "siteCode");
			props.setProperty("vncListenPort", "-1");
			props.setProperty("serverLPort", "0");

			// With a local port on the gateway manager, the application connects through it on
			// loopback, as startProcess does for the gatekeeper itself.
			if (sleConnectionManager.getLocalHttpPort() > 0) {
				props.setProperty("serverHost", "127.0.0.1");
				props.setProperty("securePort", String.valueOf(sleConnectionManager.getLocalHttpPort()));
				props.setProperty("parentTunnelMethod", sleConnectionManager.getRssLogin().getTunnelMethod());
				props.remove("localHttpPort");
			}
			LOG.info("Attempting to Initiate New Connection with Key: " + permKey + " on Interface: "
					+ serverLocalInterface);
			// Open the command connection in a new thread and run it.
			appScThread = new Thread(this::runAppSc, name + ":SC Thread");
			appScThread.start();

			return true;
		}

		private void runAppSc() {
			try {
				appSc = new RssSc(props, LoggerFactory.getLogger(RssSc.class));
				appSc.setSvcWorkDir(contextDir);
				appSc.setComponentVersion(versionUtils.getGatekeeperVersion());

				appSc.setPollConnectRequest(true);
				appSc.setPollInterval(0);

				appSc.setRequestProperties(true);
				appSc.setAllowMultipleInstances(true);
				appSc.setServerPortHost(serverLocalInterface);
				appSc.setSessionPrivateKey(sessionPrivateKey);
				appSc.setRouteStdErrToLog(false);

				appSc.run();
				LOG.info("Connection closed with status: "
						+ (appSc.getRssLogin() != null ? appSc.getRssLogin().getStatus() : "Can't connect"));
			} catch (Exception e) {
				LOG.error("Exception caught exiting Application run loop: " + e);
			} finally {
				// Clearing both fields lets start() be called again after the connection ends.
				appSc = null;
				appScThread = null;
			}
		}

		private synchronized boolean stop() {
			if (appSc == null) {
				return false;
			}
			try {
				LOG.info("Shutting Down Application: " + name);
				appSc.shutdown();
				RssUtil.sleep(2000);
			} catch (Exception e) {
				LOG.error("Exception caught shutting down application: " + e);
			}
			return true;
		}

		/**
		 * Copy specified properties from the given object into this application's
		 * properties.
		 *
		 * @param properties Source property object.
		 * @param propNames  List of properties.
		 */
		private void setProperties(Properties properties, String[] propNames) {
			for (int i = 0; i < propNames.length; i++) {
				String propName = propNames[i];
				String propValue = properties.getProperty(propName);
				if (propValue != null) {
					props.setProperty(propName, propValue);
				}
			}
		}

		private boolean isConnected() {
			return appSc != null && appSc.isConnected();
		}

		private void updateDebugFlag() {
			if (appSc != null) {
				appSc.setDebugFlag(rssScProperties.getDebugFlag());
			}
		}
	}

	public synchronized boolean isRunning() {
		return rssSc != null;
	}

	public boolean isRegistered() {
		return permKey != null;
	}

	public synchronized boolean isConnected() {
		// A direct connection decides alone. Otherwise only connected applications count, and the
		// manager's own state is used just for the warning.
		if (rssSc != null) {
			return rssSc.isConnected();
		}
		boolean sleConnectionManagerConnected = sleConnectionManager != null && sleConnectionManager.isConnected();

		long connectedApplicationCount = getApplicationList().stream().filter(Application::isConnected).count();
		boolean isApplicationConnected = connectedApplicationCount > 0;
		if (!sleConnectionManagerConnected && isApplicationConnected) {
			LOG.warn("Invalid state: sleConnectionManager.isConnected=false and connectedApplicationCount={}; isConnected=true",
					connectedApplicationCount);
		}
		LOG.trace("{} Applications are connected", connectedApplicationCount);
		return isApplicationConnected;
	}

	public synchronized boolean isPollConnected() {
		if (rssSc != null) {
			// A last poll status of 0 or more counts as poll-connected.
			return rssSc.getLastPollStatus() >= 0;
		}
		return sleConnectionManager != null && sleConnectionManager.isConnected();
	}

	public boolean getIsGateway() {
		return serverProperties.isGateway();
	}

	/**
	 * Return the state of the debugging flag.
	 *
	 * @return True if debugging is enabled.
	 */
	public boolean getDebugFlag() {
		return rssScProperties.getDebugFlag();
	}

	public synchronized void setDebugFlag(boolean debugFlag) {
		rssScProperties.setDebugFlag(debugFlag);
		synchronized (this) {
			if (rssSc != null) {
				rssSc.setDebugFlag(debugFlag);
			} else if (sleConnectionManager != null) {
				sleConnectionManager.setDebugFlag(debugFlag);
				getApplicationList().forEach(Application::updateDebugFlag);
			}
		}
		LOG.debug("Debug Mode has been Enabled.");
	}

	public boolean getAnytimeEnabled() {
		// A gateway with a running manager counts as enabled whatever the expiry.
		return permKey != null && (anytimeExpiry.get() >= 0 || sleConnectionManager != null);
	}

	/**
	 * Set server host from auto-registration key.
	 */
	private void setServerHostFromAutoRegistrationKey() {
		if (!autoRegisterProperties.isAutoRegisterEnabled()) {
			return;
		}
		final RssKey rKey = autoRegisterProperties.getRssKey();
		if (rKey.getHostname() != null) {
			setServerHost(rKey.getHostname(), null);
		}
	}

	/**
	 * Register a gatekeeper.
	 *
	 * @param rssKey           Key to use.
	 * @param keywordsOverride Keywords to use instead of the key's keywords.
	 * @param hostnameOverride Server host to use instead of the key's host name.
	 * @param trustAllSsl      Whether to trust any SSL certificate during
	 *                         registration.
	 * @return Permkey on success, rssKey on failure.
	 * @throws GatekeeperException on error
	 */
	public String registerGatekeeper(RssKey rssKey, Optional<String> keywordsOverride, Optional<String> hostnameOverride,
			boolean trustAllSsl) throws GatekeeperException {
		// A key that fails to parse or is not a permkey also discards the auto-register
		// properties.
		final boolean isValidPermkey = rssKey.parse() && rssKey.getIsPermKey();
		if (!isValidPermkey) {
			autoRegisterProperties.deleteQuietly();
			throw new GatekeeperException("invalidKey");
		}
		LOG.debug("Registering: rssKey = {}", rssKey.getVersionOneRssKey());
		// A blank override trims to null, so the server host is left as configured rather than
		// falling back to the key's host name.
		final String hostname = StringUtils.trimToNull(hostnameOverride.orElseGet(rssKey::getHostname));
		if (hostname != null && !Objects.equals(rssScProperties.getServerHost(), hostname)) {
			if (!setServerHost(hostname, null)) {
				throw new GatekeeperException("invalidHostname");
			}
		}
		// V1 registration is used only when the .rk file exists and the key does not ask for HTTPS
		// registration.
		if (new File(contextDir + ".rk").exists() && !rssKey.getUseHttpsRegistration()) {
			final String v1RssKey = v1RegistrationStepOne(rssKey.getVersionOneRssKey());
			v1RegistrationStepTwo(v1RssKey);
			return v1RssKey;
		} else {
			return v2Registration(rssKey.getVersionOneRssKey(), keywordsOverride.orElseGet(rssKey::getKeywords),
					hostname, trustAllSsl);
		}
	}

	private String v2Registration(String rssKey, String keywords, String hostname, boolean trustAllSsl) {
		try {
			final SshKeyGeneratorWrapper.SshKeyParts parts = SshKeyGeneratorWrapper.generate();
			final RegisterRequest registerRequest = new RegisterRequest(rssKey, keywords, parts.publicKey,
					parts.fingerprint, versionUtils.getGatekeeperVersion());
			final RegisterResponse registerResponse;
			try {
				registerResponse = secureLinkHttpService.postRegister(trustAllSsl, hostname, registerRequest,
						!rssScProperties.isProxyDisabled());
			} catch (WebClientResponseException e) {
				LOG.error("A web error occurred attempting to register the gatekeeper: {}", e.getMessage());
				final ObjectMapper objectMapper = new ObjectMapper();
				// If the error body cannot be parsed, the exception escapes to the outer catch and
				// is reported as unableToRegister.
				final ErrorResponse secureLinkErrorResponse = objectMapper.readValue(e.getResponseBodyAsByteArray(),
						ErrorResponse.class);
				final String exceptionMessage = Optional.ofNullable(secureLinkErrorResponse)
						.map(ErrorResponse::getReason).orElse(e.getMessage());
				throw new GatekeeperException("unableToRegister", exceptionMessage);
			}

			switch (registerResponse.getRegistrationStatus()) {
				// Keys and host file are written before the connection starts. .rk is deleted, so
				// later registrations take the V2 path, and the rotation timer starts from this
				// registration.
				case 0:
					customerProperties.setProductName(registerResponse.getProductName());
					customerProperties.setCompanyName(registerResponse.getCompanyName());
					serverProperties.setGateway(registerResponse.isGateway());
					FileUtils.writeStringToFile(new File(contextDir + ".ck"), parts.privateKey,
							StandardCharsets.UTF_8);
					FileUtils.writeStringToFile(new File(contextDir + ".khf"), registerResponse.getKnownHostsFile(),
							StandardCharsets.UTF_8);
					FileUtils.deleteQuietly(new File(contextDir + ".rk"));
					rssScProperties.setConnectKeyLastRotated(ZonedDateTime.now());
					rotateKeyCommandReceived = false;
					announceRegistrationAndStart(rssKey);
					if (completeRegistration(rssKey)) {
						enableAccess();
					}
					break;
				case -3:
					throw new GatekeeperException("invalidKey");
				case -4:
					throw new GatekeeperException("keyInUse");
				default:
					throw new GatekeeperException("unableToRegisterStatus", registerResponse.getRegistrationStatus());
			}
			return rssKey;
		} catch (GatekeeperException gatekeeperException) {
			throw gatekeeperException;
		} catch (Throwable t) {
			// Only the immediate cause is examined; deeper causes fall to the generic message.
			if (t.getCause() instanceof UnknownHostException) {
				throw new GatekeeperException("invalidHostname");
			} else if (t.getCause() instanceof SSLHandshakeException) {
				throw new GatekeeperException("invalidSslCert", hostname);
			} else {
				LOG.error("Unexpected error registering the gatekeeper", t);
				throw new GatekeeperException("unableToRegister", t.getMessage());
			}
		}
	}

	/**
	 * Continue the version one registration by starting a connection with the key
	 * returned by v1RegistrationStepOne.
	 *
	 * @param rssKey the registration key or permkey to connect with.
	 * @throws GatekeeperException if the connection could not be established.
	 */
	private void v1RegistrationStepTwo(String rssKey) {
		synchronized (registrationLock) {
			if (!isConnected() && rssKey != null && startProcessFirstTime(rssKey)) {
				announceRegistrationAndStart(rssKey);
			}
			// Report why the connection could not be established
			if (!isConnected() && (connectStatus.get() != 0)) {
				try {
					if (connectStatus.get() == -3 || connectStatus.get() == -4) {
						throw new GatekeeperException(connectStatus.get() == -3 ? "invalidKey" : "keyInUse");
					} else {
						if (connectStatus.get() == -8) {
							throw new GatekeeperException("invalidHostKey");
						} else {
							if (actualSecurePortUsedDuringConnect > -1) {
								throw new GatekeeperException("activateSessionFailedWithSecurePort",
										actualSecurePortUsedDuringConnect);
							} else {
								throw new GatekeeperException("activateSessionFailed");
							}
						}
					}
				} finally {
					stopSc();
				}
			}

			// The key reported by the live login is preferred, typically the issued permkey;
			// otherwise the passed key is kept.
			rssKey = Optional.ofNullable(getRssLogin()).map(RssLogin::getRssKey).orElse(rssKey);
			if (completeRegistration(rssKey)) {
				enableAccess();
			}
		}
	}

	/**
	 * Log the registration and start the gateway connection manager if needed.
	 *
	 * @param rssKey the key the gatekeeper was registered with.
	 */
	private void announceRegistrationAndStart(String rssKey) {
		if (getIsGateway()) {
			LOG.info("Registered as a Gateway with regcode: {}", rssKey);
			if (sleConnectionManager == null) {
				startSleConnectionManager(rssKey, false);
			}
		} else {
			LOG.info("Registered Gatekeeper with regcode: {}", rssKey);
		}
	}

	/**
	 * This is only invoked by registerGatekeeper().
	 *
	 * @param rssKey
	 * @return rssKey the registration key used by the gatekeeper or the new
	 *         permkey.
	 * @throws GatekeeperException on failure to connect SCM or reported registation
	 *                             problem.
	 */
	private String v1RegistrationStepOne(String rssKey) throws GatekeeperException {
		LOG.debug("Version one registration: {}", rssKey);
		if (getIsGateway()) {
			int regStatus = 0;
			connectStatus.set(-1);
			// Order is important: basic retry logic checks only regStatus==0.
			if (startSleConnectionManager(rssKey, true)) {
				// Polls once per second for up to 60 s while the status is still 0. A manager that
				// has disappeared reads as -1.
				for (int i = 0; i < 60 && regStatus == 0; i++) {
					RssUtil.sleep(1000);
					regStatus = sleConnectionManager != null ? sleConnectionManager.getStatus() : -1;
				}
				if (regStatus == -1) {
					throw new GatekeeperException("unableToRegisterStatus", regStatus);
				}
				actualSecurePortUsedDuringConnect = sleConnectionManager.getCommandSessionSecurePort();
				LOG.trace("Actual port used during connect: {}", actualSecurePortUsedDuringConnect);
				// Manager status codes differ from connectStatus: 1 is success, -2 is an invalid
				// key and -3 is a key in use. Any other status returns the key unchanged.
				if (regStatus == 1) {
					this.permKey = rssKey;
					writePermKeyProperties();
					setDebugFlag(false);
					return permKey;
				}
				if (regStatus == -2 || regStatus == -3) {
					autoRegisterProperties.deleteQuietly();
					throw new GatekeeperException((regStatus == -2) ? "invalidKey" : "keyInUse");
				}
			}
		}
		return rssKey;
	}

	/**
	 * Start a connection for the first time in order to get permkey.
	 *
	 * @param rssKey
	 * @return true if the connection reported success, false otherwise.
	 */
	private boolean startProcessFirstTime(String rssKey) {
		startProcess(rssKey);
		// Waits up to 60 s and leaves early when the connection thread ends or connects. A -3 or
		// -4 ending discards the auto-register key so it is not retried.
		for (int i = 0; i < 60; i++) {
			RssUtil.sleep(1000);
			if (!isRunning()) {
				if (connectStatus.get() == -3 || connectStatus.get() == -4) {
					autoRegisterProperties.deleteQuietly();
					return false;
				}
				break;
			}
			if (isConnected()) {
				break;
			}
		}

		// A final 1 s pause before reading the status. Only 0 counts as success.
		RssUtil.sleep(1000);
		// Wait for success status before accepting key.
		return connectStatus.get() == 0;
	}

	private boolean completeRegistration(String rssKey) {
		// This takes effect only on first registration with a permkey. The old connection is
		// stopped before the permkey is set, so enableAnytimeAccess starts a fresh connection with
		// it; the 0 expiry means no deadline.
		if (permKey == null && RssSc.isPermKey(rssKey)) {
			setDebugFlag(false);
			stopSc();

			permKey = rssKey;
			anytimeExpiry.set(0);
			enableAnytimeAccess();
			writePermKeyProperties();
			autoRegisterProperties.deleteQuietly();
			return true;
		}
		return false;
	}

	private void enableAccess() {
		enableAccess(Optional.empty());
	}

	public void enableAccess(Optional<String> auditMessage) {
		// Runs when anytime access is off or carries a deadline, and sets it to never expire. The
		// 5 s pause lets the connection come up before the audit message is tried; if it is not
		// up, the message stays queued.
		if (!getAnytimeEnabled() || anytimeExpiry.get() > 0) {
			anytimeExpiry.set(0);
			enableAnytimeAccess();
			writePermKeyProperties();
			RssUtil.sleep(5000);
			auditMessage.ifPresent(this::sendAuditMessage);
		}
	}

	private boolean sendAuditMessages() {
		// Messages go out only while registered with a running connection, in FIFO order. The
		// return value is true only when the queue is fully drained.
		final boolean isRunning = (sleConnectionManager != null && sleConnectionManager.isConnected()) || isRunning();
		if (isRunning && isRegistered()) {
			// The login is read before the backlog lock is taken, since getRssLogin() locks this
			// object and disableAnytimeAccess holds that lock while it queues a message.
			final RssLogin rssLogin = getRssLogin();
			synchronized (syslogMessagesBacklog) {
				while (!syslogMessagesBacklog.isEmpty()) {
					String msg = syslogMessagesBacklog.element();
					try {
						// Only remove the message if the rssLogin exists and sendLogSystem
						// returns true. Otherwise stop and keep the message for a later attempt.
						if (rssLogin != null && rssLogin.sendLogSystem("INFO", getIsGateway() ? "Gateway" : "Gatekeeper",
								permKey, msg)) {
							LOG.info("Sent audit message to server:\n{}", msg);
							syslogMessagesBacklog.remove();
						} else {
							break;
						}
					} catch (Exception ignored) {
						// The message stays queued and is retried on a later call.
						break;
					}
				}

				return syslogMessagesBacklog.isEmpty();
			}
		}
		return false;
	}

	private void sendAuditMessage(String msg) {
		synchronized (syslogMessagesBacklog) {
			// The message is queued before sending, so a failed send never loses it.
			syslogMessagesBacklog.add(msg);
		}
		if (!sendAuditMessages()) {
			LOG.warn("Could not send audit message to server.  Will attempt to send later if possible:\n{}", msg);
		}
	}

	private void attemptAutoRegistration() {
		// Auto-registration runs only while unregistered, when enabled and after the connect test
		// has succeeded.
		if (permKey == null && autoRegisterProperties.isAutoRegisterEnabled() && connectTest.getCanConnect()) {
			String rssKey = autoRegisterProperties.getRssKey().getVersionOneRssKey();
			synchronized (registrationLock) {
				LOG.info("Attempting to auto-register the gatekeeper with regcode: {}", rssKey);
				try {
					rssKey = registerGatekeeper(autoRegisterProperties.getRssKey(), Optional.empty(), Optional.empty(),
							autoRegisterProperties.getTrustAllSsl());
					if (startProcessFirstTime(rssKey)) {
						completeRegistration(rssKey);
						if (getIsGateway()) {
							LOG.info("Auto-registered as a Gateway with regcode: {}", rssKey);
							if (sleConnectionManager == null) {
								startSleConnectionManager(rssKey, false);
							}
						} else {
							enableAccess();
							LOG.info("Auto-registered gatekeeper with regcode: {}", rssKey);
							if (!isConnected()) {
								stopSc();
							}
						}
					} else {
						LOG.error("Invalid Key used with gatekeeper auto-registration: " + rssKey);
					}
				} catch (GatekeeperException e) {
					LOG.error("Error during gatekeeper auto-registration: {}, regcode: {}", e.getMessage(), rssKey);
				}
			}
		}
	}

	private void runConnectTest() {
		// Only one test runs at a time. The helper thread just drains waitForStatus until it
		// returns false.
		if (!connectTest.getIsInProgress()) {
			connectTest.start();
			new Thread(() -> {
				while (connectTest.waitForStatus()) {
				}
			}).start();
		}
	}

	public synchronized RssLogin getRssLogin() {
		// A gateway reads the login from its manager, otherwise from the direct connection; null
		// when neither exists.
		return getIsGateway() ? sleConnectionManager == null ? null : sleConnectionManager.getRssLogin()
				: rssSc == null ? null : rssSc.getRssLogin();
	}
}
