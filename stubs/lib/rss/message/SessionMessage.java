// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.message;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One line of the command channel: a word followed by URL-encoded {@code name=value} pairs.
 */
public class SessionMessage {

    private final String name;
    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * @param name the message word
     */
    public SessionMessage(String name) {
        this.name = name;
    }

    /**
     * @param line a received line
     * @return the message it holds
     */
    public static SessionMessage parse(String line) {
        String[] parts = line.trim().split(" ");
        SessionMessage message = new SessionMessage(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                message.values.put(parts[i].substring(0, eq),
                        URLDecoder.decode(parts[i].substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return message;
    }

    /**
     * @return the message word
     */
    public String getName() {
        return name;
    }

    /**
     * @param key value name
     * @return the value, or null
     */
    public String get(String key) {
        return values.get(key);
    }

    /**
     * @param key   value name
     * @param value value, skipped when null
     * @return this message
     */
    public SessionMessage put(String key, Object value) {
        if (value != null) {
            values.put(key, String.valueOf(value));
        }
        return this;
    }

    /**
     * @return the line to send
     */
    @Override
    public String toString() {
        StringBuilder line = new StringBuilder(name);
        values.forEach((k, v) -> line.append(' ').append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return line.toString();
    }
}
