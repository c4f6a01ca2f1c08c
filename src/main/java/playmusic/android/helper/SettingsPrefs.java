/*
 * Static accessors over the private "settings" preferences file, covering cache, video quality,
 * search history, repeat and shuffle, equalizer, first-boot and account options. Getters return a
 * default when a key is absent; some defaults come from integer resources. Every setter writes
 * through commit(), which saves before returning. Cache capacity and video quality are stored as
 * list indexes, which are turned into labels from string arrays or, for capacity, into a byte
 * count. The account credentials pass through SecureStorage on the way in and out.
 */
package playmusic.android.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import info.fountainpig.stplay.mv.R;

public class SettingsPrefs {

    /**
     * Holds the three credential strings passed between getNicovideoCredentials and
     * setNicovideoCredentials.
     */
    public static class NicovideoCredentials {
        public String email;
        public String password;
        public String cookie;

        public NicovideoCredentials(String email, String password, String cookie) {
            this.email = email;
            this.password = password;
            this.cookie = cookie;
        }
    }
    
    public static final String PREFS_NAME = "settings";

    /**
     * Holds an index into cache_capacity_list, not a byte count; getCacheCapacityBytes converts
     * that index.
     */
    public static final String KEY_CACHE_CAPACITY = "cacheCapacity";

    /**
     * @see #getVideoQualityLabel(Context)
     */
    public static final String KEY_VIDEO_QUALITY = "videoQuality";

    /**
     * Read by getMaxSearchKeywords, and SearchKeywordHelper uses the result as its history limit.
     */
    public static final String KEY_MAX_SEARCH_KEYWORDS = "maxSearchKeywords";

    /**
     * The three account keys hold the strings returned by SecureStorage.encryptToFile, not the
     * plain values.
     */
    public static final String KEY_NICOVIDEO_EMAIL = "nicovideoEmail";

    public static final String KEY_NICOVIDEO_PASSWORD = "nicovideoPassword";

    public static final String KEY_NICOVIDEO_COOKIE = "nicovideoCookie";

    /**
     * Stays absent until setFirstBoot stores a value, and until then isFirstBoot reports true.
     */
    public static final String KEY_FIRST_BOOT = "firstBoot";

    
    
    public static final String KEY_EQUALIZER_ENABLED = "equalizerEnabled";

    public static final String KEY_EQUALIZER_PRESET = "equalizerPreset";

    public static SharedPreferences getSettingsPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A negative index, or one past the array end, falls back to the first label. The same index
     * feeds getCacheCapacityBytes.
     */
    public static String getCacheCapacityLabel(Context context) {
        Resources res = context.getResources();
        int index = getCacheCapacityIndex(context);
        String[] items = res.getStringArray(R.array.cache_capacity_list);
        if (index < 0 || index >= items.length) {
            return items[0];
        }
        return items[index];
    }

    /**
     * Defaults to index 0 and uses the same fallback to the first label for out-of-range indexes.
     */
    public static String getVideoQualityLabel(Context context) {
        SharedPreferences prefs = getSettingsPreferences(context);
        int index = prefs.getInt(KEY_VIDEO_QUALITY, 0);
        String[] items = context.getResources().getStringArray(R.array.video_quality_list);
        if (index < 0 || index >= items.length) {
            return items[0];
        }
        return items[index];
    }

    /**
     * Index 0 gives -1, and index k from 1 to 8 gives 64 MiB doubled k - 1 times. For example,
     * index 3 gives 256 × 1048576 = 268,435,456 bytes. Any other index leaves the initial 0.
     */
    public static long getCacheCapacityBytes(Context context) {
        int index = getCacheCapacityIndex(context);
        long cacheCapacity = 0l;
        switch (index) {
            case 0:
                cacheCapacity = -1;
                break;
            case 1:
                cacheCapacity = 64L * 1048576L;
                break;
            case 2:
                cacheCapacity = 128L * 1048576L;
                break;
            case 3:
                cacheCapacity = 256L * 1048576L;
                break;
            case 4:
                cacheCapacity = 512L * 1048576L;
                break;
            case 5:
                cacheCapacity = 1024L * 1048576L;
                break;
            case 6:
                cacheCapacity = 2048L * 1048576L;
                break;
            case 7:
                cacheCapacity = 4096L * 1048576L;
                break;
            case 8:
                cacheCapacity = 8192L * 1048576L;
                break;
        }
        return cacheCapacity;
    }

    /**
     * When nothing is stored, the default index comes from the appsettings__default_cache_capacity
     * integer resource.
     */
    public static int getCacheCapacityIndex(Context context) {
        Resources res = context.getResources();
        int defaultCapacity = res.getInteger(R.integer.appsettings__default_cache_capacity);
        SharedPreferences prefs = getSettingsPreferences(context);
        return prefs.getInt(KEY_CACHE_CAPACITY, defaultCapacity);
    }

    public static void setCacheCapacity(Context context, int index) {
        SharedPreferences prefs = getSettingsPreferences(context);
        prefs.edit().putInt(KEY_CACHE_CAPACITY, index).commit();
    }

    public static void setVideoQuality(Context context, int index) {
        SharedPreferences prefs = getSettingsPreferences(context);
        prefs.edit().putInt(KEY_VIDEO_QUALITY, index).commit();
    }

    /**
     * A negative result makes SearchKeywordHelper skip trimming the history.
     */
    public static int getMaxSearchKeywords(Context context) {
        Resources res = context.getResources();
        int defaultKeywords = res.getInteger(R.integer.appsettings__max_search_keywords);
        return getSettingsPreferences(context).getInt(KEY_MAX_SEARCH_KEYWORDS, defaultKeywords);
    }
    
    /**
     * Repeat and shuffle modes are plain ints that default to 0. Only the cycle methods below give
     * them an order of values.
     */
    private static final String KEY_REPEAT_MODE = "repeatMode";
    
    public static int getRepeatMode(Context context) {
        return getSettingsPreferences(context).getInt(KEY_REPEAT_MODE,
                0);
    }
    
    public static void setRepeatMode(Context context, int mode) {
        getSettingsPreferences(context).edit().putInt(KEY_REPEAT_MODE, mode).commit();
    }

    private static final String KEY_SHUFFLE_MODE = "shuffleMode";

    public static int getShuffleMode(Context context) {
        return getSettingsPreferences(context).getInt(KEY_SHUFFLE_MODE,
                0);
    }
    
    public static void setShuffleMode(Context context, int mode) {
        getSettingsPreferences(context).edit().putInt(KEY_SHUFFLE_MODE, mode).commit();
    }

    
    /**
     * Field names passed to SecureStorage; they differ from the preference keys above, which hold
     * its output.
     */
    private static final String KEY_ENC_EMAIL = "nicovideo_email";

    private static final String KEY_ENC_PASSWORD = "nicovideo_password";

    private static final String KEY_ENC_COOKIE = "nicovideo_cookie";

    /**
     * Each stored string, or null when the key is absent, is passed to decryptFromFile together
     * with its field name.
     */
    public static NicovideoCredentials getNicovideoCredentials(Context context) {
        SharedPreferences prefs = getSettingsPreferences(context);
        String email = SecureStorage.decryptFromFile(context, KEY_ENC_EMAIL,
                prefs.getString(KEY_NICOVIDEO_EMAIL, null));
        String password = SecureStorage.decryptFromFile(context, KEY_ENC_PASSWORD,
                prefs.getString(KEY_NICOVIDEO_PASSWORD, null));
        String cookie = SecureStorage.decryptFromFile(context, KEY_ENC_COOKIE,
                prefs.getString(KEY_NICOVIDEO_COOKIE, null));
        return new NicovideoCredentials(email, password, cookie);
    }

    /**
     * All three encrypted values go into one editor and are saved by a single commit. credentials
     * itself must be non-null, but its fields are passed on as they are.
     */
    public static void setNicovideoCredentials(Context context, NicovideoCredentials credentials) {
        SharedPreferences prefs = getSettingsPreferences(context);
        prefs.edit()
                .putString(KEY_NICOVIDEO_EMAIL,
                        SecureStorage.encryptToFile(context, KEY_ENC_EMAIL, credentials.email))
                .putString(KEY_NICOVIDEO_PASSWORD,
                        SecureStorage.encryptToFile(context, KEY_ENC_PASSWORD, credentials.password))
                .putString(KEY_NICOVIDEO_COOKIE,
                        SecureStorage.encryptToFile(context, KEY_ENC_COOKIE, credentials.cookie))
                .commit();
    }

    /**
     * Advances 0 to 1, 1 to 2 and 2 back to 0, stores the new mode and returns it. Any other
     * stored value also becomes 0.
     */
    public static int cycleRepeatMode(Context context) {
        int next = 0;
        int mode = SettingsPrefs.getRepeatMode(context);
        switch (mode) {
            case 0:
                next = 1;
                break;
            case 1:
                next = 2;
                break;
        }
        SettingsPrefs.setRepeatMode(context, next);
        return next;
    }
    
    /**
     * Toggles 0 to 1. Any value other than 0 becomes 0.
     */
    public static int cycleShuffleMode(Context context) {
        int next = 0;
        int mode = SettingsPrefs.getShuffleMode(context);
        switch (mode) {
            case 0:
                next = 1;
                break;
        }
        SettingsPrefs.setShuffleMode(context, next);
        return next;
    }

    public static boolean isFirstBoot(Context context) {
        SharedPreferences prefs = getSettingsPreferences(context);
        return prefs.getBoolean(KEY_FIRST_BOOT, true);
    }

    public static void setFirstBoot(Context context, boolean value) {
        getSettingsPreferences(context).edit().putBoolean(KEY_FIRST_BOOT, value).commit();
    }
    
    /**
     * The equalizer flag defaults to false, and the preset defaults to 0.
     */
    public static boolean isEqualizerEnabled(Context context) {
        SharedPreferences prefs = getSettingsPreferences(context);
        return prefs.getBoolean(KEY_EQUALIZER_ENABLED, false);
    }
    
    public static void setEqualizerEnabled(Context context, boolean b) {
        getSettingsPreferences(context).edit().putBoolean(KEY_EQUALIZER_ENABLED, b).commit();
    }
    
    public static int getEqualizerPreset(Context context) {
        SharedPreferences prefs = getSettingsPreferences(context);
        return prefs.getInt(KEY_EQUALIZER_PRESET, 0);
    }
    
    public static void setEqualizerPreset(Context context, int preset) {
        getSettingsPreferences(context).edit().putInt(KEY_EQUALIZER_PRESET, preset).commit();
    }

}
