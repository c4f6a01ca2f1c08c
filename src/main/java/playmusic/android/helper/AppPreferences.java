/*
 * Reads and writes one boolean flag, videoCacheLocked, in the private "playmusic" preferences
 * file. The flag defaults to false, and the setter saves it with commit() before returning.
 */
package playmusic.android.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    public static final String PREFS_NAME = "playmusic";

    public static boolean isVideoCacheLocked(Context context) {
        return getPreferences(context).getBoolean("videoCacheLocked", false);
    }

    public static void setVideoCacheLocked(Context context, boolean locked) {
        getPreferences(context).edit().putBoolean("videoCacheLocked", locked).commit();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
