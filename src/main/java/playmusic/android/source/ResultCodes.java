/*
 * Codes placed in error ResolveResults; CODE_FORBIDDEN is returned when credentials are missing.
 */
package playmusic.android.source;

public interface ResultCodes {
    public static final int CODE_ERROR = 1;
    public static final int CODE_WARNING = 2;
    public static final int CODE_FORBIDDEN = 403;
}
