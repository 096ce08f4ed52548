// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.message;

import java.util.function.Predicate;

/**
 * The server's answer to a login, and the way back to the server while that login lasts.
 */
public class RssLogin {

    private final SessionMessage reply;
    private final Predicate<String> sender;

    /**
     * @param reply  the server's login line
     * @param sender sends a line on the command channel, true when sent; may be null
     */
    public RssLogin(SessionMessage reply, Predicate<String> sender) {
        this.reply = reply;
        this.sender = sender;
    }

    /**
     * @return the login status: 0 success, -3 invalid key, -4 key in use, -8 invalid host key
     */
    public int getStatus() {
        return Integer.parseInt(reply.get("status"));
    }

    /**
     * @return the key the server knows this site by
     */
    public String getRssKey() {
        return reply.get("permKey");
    }

    /**
     * @return true when the server registered this site as a gateway
     */
    public boolean getIsGateway() {
        return Boolean.parseBoolean(reply.get("gateway"));
    }

    /**
     * @return the server's HTTP tunnel method
     */
    public String getTunnelMethod() {
        return reply.get("tunnelMethod");
    }

    /**
     * @return the site code, or null
     */
    public String getSiteCode() {
        return reply.get("siteCode");
    }

    /**
     * @return the server's HTTP port, -1 when not given
     */
    public int getHttpPort() {
        return reply.get("httpPort") == null ? -1 : Integer.parseInt(reply.get("httpPort"));
    }

    /**
     * Send a log message to the server.
     *
     * @return true when it was sent
     */
    public boolean sendLogSystem(String level, String type, String permKey, String msg) {
        return sender != null && sender.test(new SessionMessage("log").put("level", level).put("type", type)
                .put("permKey", permKey).put("msg", msg).toString());
    }

    /**
     * A component that the server announces.
     */
    public static class Component {
        private final String name;
        private final String version;
        private final String file;

        /**
         * @param text {@code name:version:file}
         */
        public Component(String text) {
            String[] parts = text.split(":");
            this.name = parts[0];
            this.version = parts.length > 1 ? parts[1] : null;
            this.file = parts.length > 2 ? parts[2] : parts[0];
        }

        /** @return component name */
        public String getName() {
            return name;
        }

        /** @return version, or null */
        public String getVersion() {
            return version;
        }

        /** @return file to download */
        public String getFile() {
            return file;
        }
    }
}
