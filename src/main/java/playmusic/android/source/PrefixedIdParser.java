/*
 * Splits prefixed ids such as "nicovideo:sm9" at the first ':' and returns the rest only when the
 * part before it equals the configured prefix, so "p:a:b" gives "a:b" for prefix "p". A missing
 * separator, a different prefix or null input gives null.
 */
package playmusic.android.source;

public class PrefixedIdParser {
    public static final String SEPARATOR = ":";
    private String mPrefix;

    public PrefixedIdParser(String prefix) {
        mPrefix = prefix;
    }

    public String extractId(String id) {
        String videoId = null;

        if (id != null) {
            int index = id.indexOf(SEPARATOR);
            if (index != -1) {
                String scheme = id.substring(0, index);
                if (scheme.equals(mPrefix)) {
                    videoId = id.substring(index + 1);
                }
            }
        }

        return videoId;
    }
}
