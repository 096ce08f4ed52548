package com.dalderio.gatekeeper;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Tests in a thread whether the server's secure port can be reached.
 */
@Service
public class ConnectTest {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectTest.class);

    private final RssScProperties rssScProperties;
    private volatile Thread thread;
    private volatile boolean canConnect;

    ConnectTest(RssScProperties rssScProperties) {
        this.rssScProperties = rssScProperties;
    }

    /** Test the configured server host. */
    public void start() {
        start(rssScProperties.getServerHost());
    }

    /**
     * Test the given host on the configured secure port.
     *
     * @param host server host
     */
    public synchronized void start(String host) {
        int port = rssScProperties.getSecurePort();
        thread = new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 5000);
                canConnect = true;
                LOG.info("Connectivity test to {}:{} succeeded", host, port);
            } catch (Exception e) {
                canConnect = false;
                LOG.warn("Connectivity test: cannot connect to {}:{} ({})", host, port, e.toString());
            }
        }, "Connect Test");
        thread.start();
    }

    /**
     * Wait briefly for the test.
     *
     * @return true while the test still runs
     */
    public boolean waitForStatus() {
        Thread t = thread;
        try {
            if (t != null) {
                t.join(500);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return getIsInProgress();
    }

    /** @return the result of the last finished test */
    public boolean getCanConnect() {
        return canConnect;
    }

    /** @return true while a test runs */
    public boolean getIsInProgress() {
        Thread t = thread;
        return t != null && t.isAlive();
    }
}
