/*
 * Formats a byte count with one decimal in 1000-based units, moving to the next unit once the
 * value reaches 100 of the current one.
 */
package playmusic.android.format;

public class SizeFormat {
    public static final long KILO = 1000;
    public static final long MEGA = KILO * 1000;
    public static final long GIGA = MEGA * 1000;

    public static String formatBytes(long bytes) {
        String formatString;
        float value;
        // The cutoff is 100 KB rather than 1 KB, so 99999 bytes gives 99.999, which prints as
        // "100.0 KB", while 2500000 bytes prints as "2.5 MB".
        if (bytes < KILO * 100) {
            formatString = "%.1f KB";
            value = (float)bytes / KILO;
        } else if (bytes < MEGA * 100) {
            formatString = "%.1f MB";
            value = (float)bytes / MEGA;
        } else {
            formatString = "%.1f GB";
            value = (float)bytes / GIGA;
        }

        return String.format(formatString, value);
    }
}
