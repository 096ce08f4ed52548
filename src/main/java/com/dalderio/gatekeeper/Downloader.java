package com.dalderio.gatekeeper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads files from the local end of the SSH port forward to the server's HTTP port.
 */
public class Downloader {
    private static final Logger LOG = LoggerFactory.getLogger(Downloader.class);

    private final int port;

    /**
     * @param port local port forwarded to the server
     */
    public Downloader(int port) {
        this.port = port;
    }

    /**
     * @param file file name on the server
     * @param dir  folder to store it in
     * @return true on success
     */
    public boolean downloadFile(String file, String dir) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + file).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != 200) {
                LOG.error("Download of {} failed with HTTP {}", file, connection.getResponseCode());
                return false;
            }
            new File(dir).mkdirs();
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, new File(dir, file).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            LOG.error("Download of {} failed: {}", file, e.toString());
            return false;
        }
    }
}
