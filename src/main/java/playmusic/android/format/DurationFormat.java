/*
 * Formats a second count as zero-padded minutes and seconds, so 125 gives "02:05" and zero or
 * negative gives "??:??".
 */
package playmusic.android.format;

public class DurationFormat {
    public static CharSequence formatDuration(int seconds) {
        if (seconds <= 0) {
            return "??:??";
        } else {
            // Minutes are not wrapped into hours, so 3700 seconds prints as "61:40".
            int minutes = seconds / 60;
            int secondsPart = seconds % 60;

            return String.format("%02d:%02d", minutes, secondsPart);
        }
    }
}
