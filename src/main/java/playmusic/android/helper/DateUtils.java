package playmusic.android.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the UTC timestamps of the YouTube Data API, such as "2014-05-01T10:20:30.000Z" or
 * "2014-05-01T10:20:30Z".
 */
public class DateUtils {

    public static Date parse(String value) throws ParseException {
        // The pattern is picked by whether a fraction is present: "…30.000Z" uses .SSS and "…30Z"
        // does not.
        String pattern = value.indexOf('.') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // The Z is matched as a literal, so the zone must be set to UTC here.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(value);
    }
}
