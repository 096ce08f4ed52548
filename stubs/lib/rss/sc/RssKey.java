// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package rss.sc;

/**
 * A registration key as typed by a user: a version one key, optionally followed by
 * {@code ;host=...}, {@code ;keywords=...} and {@code ;https=true}.
 */
public class RssKey {

    private final boolean valid;
    private String versionOneRssKey;
    private String hostname;
    private String keywords;
    private boolean useHttpsRegistration;

    /**
     * @param text the key text
     */
    public RssKey(String text) {
        String[] parts = text == null ? new String[] { "" } : text.trim().split(";");
        boolean ok = parts[0].matches("[A-Za-z0-9-]+");
        versionOneRssKey = parts[0];
        for (int i = 1; i < parts.length; i++) {
            String[] option = parts[i].split("=", 2);
            String value = option.length > 1 ? option[1].trim() : "";
            switch (option[0].trim()) {
                case "host":
                    hostname = value;
                    break;
                case "keywords":
                    keywords = value;
                    break;
                case "https":
                    useHttpsRegistration = Boolean.parseBoolean(value);
                    break;
                default:
                    ok = false;
            }
        }
        valid = ok;
    }

    /** @return true when the text is a well formed key */
    public boolean parse() {
        return valid;
    }

    /** @return true when the version one key is a permkey */
    public boolean getIsPermKey() {
        return RssSc.isPermKey(versionOneRssKey);
    }

    /** @return the version one key */
    public String getVersionOneRssKey() {
        return versionOneRssKey;
    }

    /** @return the server host named in the key, or null */
    public String getHostname() {
        return hostname;
    }

    /** @return the keywords named in the key, or null */
    public String getKeywords() {
        return keywords;
    }

    /** @return true when the key asks for HTTPS registration */
    public boolean getUseHttpsRegistration() {
        return useHttpsRegistration;
    }
}
