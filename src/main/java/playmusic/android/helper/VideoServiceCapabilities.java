/*
 * Answers which video services and restrictions this build allows, from boolean resources that
 * vary per build and from saved preferences. Each method reads the flags fresh from the given
 * Context. The niconico checks compare its flag against a fixed list of the other service flags to
 * tell a niconico-only build from a mixed one.
 */
package playmusic.android.helper;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import info.fountainpig.stplay.mv.R;

public class VideoServiceCapabilities {

    /**
     * Unlocked means the proxy lock does not apply, and only that; isNotBlocked is the separate
     * check on the cache lock alone.
     */
    public static boolean isUnlocked(Context context) {
        return isNotLockedByProxy(context);
    }

    /**
     * Only the saved video-cache lock is checked here, whatever the build's proxy-lock resource
     * says.
     */
    public static boolean isNotBlocked(Context context) {
        return !AppPreferences.isVideoCacheLocked(context);
    }

    public static boolean isNotLockedByProxy(Context context) {
        return !isLockedByProxy(context);
    }

    /**
     * Locked only when the build enables the proxy lock and the user's video cache is locked;
     * either being false unlocks.
     */
    public static boolean isLockedByProxy(Context context) {
        return context.getResources().getBoolean(R.bool.capabilities__lock_proxy_enabled)
                && AppPreferences.isVideoCacheLocked(context);
    }

    /**
     * True only when niconico is enabled and every other service flag in the list is false.
     */
    public static boolean isNicovideoOnly(Context context) {
        Resources res = context.getResources();
        if (res.getBoolean(R.bool.capabilities__nicovideo)) {
            // For example, with niconico true, youtube false and dailymotion true, the loop
            // returns false at dailymotion.
            for (int resId: VIDEO_SERVICE_FLAG_IDS) {
                if (res.getBoolean(resId)) {
                    return false;
                } else {
                    continue;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The non-niconico service flags that both niconico checks scan; a service added to the build
     * must be added here to count.
     */
    private static final int[] VIDEO_SERVICE_FLAG_IDS = {
            R.bool.capabilities__youtube,
            R.bool.capabilities__dailymotion,
            R.bool.capabilities__youku,
            R.bool.capabilities__56,
            R.bool.capabilities__veoh,
            R.bool.capabilities__metacafe,
    };

    /**
     * True when niconico and at least one other listed service are enabled; it is never true
     * together with isNicovideoOnly.
     */
    public static boolean hasNicovideoWithOthers(Context context) {
        Resources res = context.getResources();
        if (res.getBoolean(R.bool.capabilities__nicovideo)) {
            for (int resId: VIDEO_SERVICE_FLAG_IDS) {
                if (res.getBoolean(resId)) {
                    return true;
                } else {
                    continue;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Login is needed only when niconico is enabled and the saved credentials are missing or lack
     * an email or a password.
     */
    public static boolean needsNicovideoLogin(Context c) {
        Resources res = c.getResources();
        if (res.getBoolean(R.bool.capabilities__nicovideo)) {
            SettingsPrefs.NicovideoCredentials credentials = SettingsPrefs.getNicovideoCredentials(c);
            // Empty strings count as missing, so saved credentials with an empty password still
            // require login.
            return credentials == null ||
                    TextUtils.isEmpty(credentials.email) || TextUtils.isEmpty(credentials.password);
        } else {
            return false;
        }
    }

    public static boolean isYoutubeEnabled(Context c) {
        return c.getResources().getBoolean(R.bool.capabilities__youtube);
    }

    public static boolean isDailymotionEnabled(Context c) {
        return c.getResources().getBoolean(R.bool.capabilities__dailymotion);
    }

    public static boolean isNicovideoEnabled(Context c) {
        return c.getResources().getBoolean(R.bool.capabilities__nicovideo);
    }
}
