// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package com.dalderio.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the Gatekeeper and the connection classes.
 */
public final class RssUtil {

    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?");

    private RssUtil() {
    }

    /** A host name or address with a port; the port is -1 when none could be read. */
    public static class HostPort {
        /** Host part, may be empty. */
        public final String host;
        /** Port part, -1 when missing or not a number. */
        public final int port;

        HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * @param dir a directory path
     * @return the path ending with the file separator
     */
    public static String appendFileSeparator(String dir) {
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    /**
     * Sleep, keeping the thread's interrupt flag when interrupted.
     *
     * @param millis time to sleep
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @param thread thread to interrupt, may be null
     */
    public static void interruptThread(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * @param path file to delete
     * @return true when the file is gone
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * @param s text to read
     * @return the number, or -1 when the text is not a number
     */
    public static int str2int(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Load a properties file into the given object.
     *
     * @param props target
     * @param path  file to read
     * @throws IOException when the file cannot be read
     */
    public static void loadProperties(Properties props, String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
    }

    /**
     * @param props   properties to store
     * @param path    file to write
     * @param comment header comment
     * @return true when written
     */
    public static boolean storeProperties(Properties props, String path, String comment) {
        try (OutputStream out = new FileOutputStream(path)) {
            props.store(out, comment);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @param stream stream to close quietly, may be null
     */
    public static void closeStream(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    /**
     * @return true when this installation runs as the secure-link edition (system property
     *         {@code secureLink=true})
     */
    public static boolean getIsSecureLink() {
        return Boolean.getBoolean("secureLink");
    }

    /**
     * @param hostPort text of the form host:port, or a port alone
     * @return its parts
     */
    public static HostPort parseHostPort(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return colon < 0 ? new HostPort("", str2int(hostPort))
                : new HostPort(hostPort.substring(0, colon), str2int(hostPort.substring(colon + 1)));
    }

    /**
     * @param host a host name or IPv4 address
     * @return true when it is well formed
     */
    public static boolean isValidHost(String host) {
        return host != null && host.length() < 254 && HOST.matcher(host).matches();
    }
}
