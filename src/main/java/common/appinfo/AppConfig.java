/*
 * Reads this app's manifest meta-data and derives values from the package name, the default locale
 * and the network state, all through static methods. Each meta-data getter goes through
 * getMetaData and getApplicationInfo, so every call queries the PackageManager afresh and nothing
 * is cached. When the app info or its meta-data is missing, the getters see an empty Bundle and
 * return their fallback values. getMergedMetaData gathers the same keys into one Bundle with
 * defaults filled in, and getStartUrl builds on getSendInstallUrl.
 */
package common.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    /**
     * Of the KEY_ constants, the getters below read these from manifest meta-data: app_code,
     * bg_img, ad_close_img, access_log, ad_item_flag, send_install_log, send_install_url and
     * google_analytics_id.
     */
    public static final String KEY_APP_CODE = "app_code";

    public static final String KEY_BG_IMG = "bg_img";

    public static final String KEY_AD_CLOSE_IMG = "ad_close_img";

    public static final String KEY_ACCESS_LOG = "access_log";

    public static final String KEY_AD_ITEM_FLAG = "ad_item_flag";

    public static final String KEY_SEND_INSTALL_URL = "send_install_url";

    public static final String KEY_SEND_INSTALL_LOG = "send_install_log";

    public static final String KEY_GA_ID = "google_analytics_id";

    public static final String KEY_SIM_SERIAL = "sim_serial";

    public static final String KEY_SUBSCRIBER_ID = "subscriber_id";

    public static final String KEY_DEVICE_ID = "device_id";

    public static final String KEY_ANDROID_ID = "android_id";

    public static final String KEY_MAIL = "mail";

    public static final String KEY_TOKEN = "token";

    /**
     * Appended to the package name by getGotoKey; package a.b gives the key a.b.GOTO.
     */
    public static final String GOTO_SUFFIX = ".GOTO";

    /**
     * Appended by getFancyCoinKey; PrefsStore uses the result, such as a.b_fancycoin, as its
     * preferences file name.
     */
    public static final String FANCYCOIN_SUFFIX = "_fancycoin";

    /**
     * Used by getStartUrl only when the manifest has no send_install_url; the package name is
     * appended as the id value.
     */
    public static final String AD_START_URL_PREFIX = "http://ad.adserver.example/start/?id=";

    public static final String KEY_TAG = "tag";

    public static final String KEY_VALUE = "value";

    public static final String KEY_TYPE = "type";

    public static final String KEY_PERIOD = "period";

    public static final String KEY_POINT = "point";

    public static final String KEY_VALID_DATE = "valid_date";

    public static final String KEY_VALID_DAYS = "valid_days";

    public static final String KEY_AD_ITEM_ID = "ad_item_id";

    /**
     * Returns false when there is no active network, otherwise whether that network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo()
                .isConnected() : false;
    }

    /**
     * Full default locale string such as en_US, whereas getLanguage returns only the language part
     * such as en.
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Creates a throwaway WebView only to read the platform's default user agent string; WebView
     * construction is expected on the main thread.
     */
    public static String getUserAgent(Context context) {
        final WebView webview = new WebView(context);
        return webview.getSettings().getUserAgentString();
    }

    /**
     * Returns a value from min to max inclusive, with max as the first argument. For randomInt(10,
     * 5), Math.random() times 6 floors to 0..5, and adding 5 gives 5..10.
     */
    public static int randomInt(int max, int min) {
        return (int) Math.floor(Math.random() * (max - min + 1)) + min;
    }

    // Parse json response
    public static JSONObject parseJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static JSONObject toJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static JSONArray parseJsonArray(String json) throws JSONException {
        return new JSONArray(json);
    }

    public static String getGotoKey(Context context) {
        return (AppConfig.getPackageName(context) + GOTO_SUFFIX);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getFancyCoinKey(Context context) {
        return (AppConfig.getPackageName(context) + FANCYCOIN_SUFFIX);
    }

    /**
     * True only when the first dot-separated segment of the package name is exactly test: test.a.b
     * gives true, testing.a gives false.
     */
    public static boolean isTestPackage(Context context) {
        String packageName = AppConfig.getPackageName(context);
        String[] splitedName = packageName.split("\\.");

        return (splitedName[0].equals("test"));
    }

    /**
     * Prefers the manifest send_install_url; without it the result is AD_START_URL_PREFIX followed
     * by the package name.
     */
    public static String getStartUrl(Context context) {
        String startUrl = AppConfig.getSendInstallUrl(context);
        if (startUrl == null) {
            startUrl = AppConfig.AD_START_URL_PREFIX
                    + AppConfig.getPackageName(context);
        }
        return startUrl;
    }

    /**
     * Empty strings for app code and analytics id, 0 for both image resource ids, access log on
     * and ad item flag off; the two send_install keys get no default.
     */
    private static Bundle defaultMetaData() {
        final Bundle defaults = new Bundle();
        defaults.putString(AppConfig.KEY_APP_CODE, "");
        defaults.putInt(AppConfig.KEY_BG_IMG, 0);
        defaults.putInt(AppConfig.KEY_AD_CLOSE_IMG, 0);
        defaults.putBoolean(AppConfig.KEY_ACCESS_LOG, true);
        defaults.putBoolean(AppConfig.KEY_AD_ITEM_FLAG, false);
        defaults.putString(AppConfig.KEY_GA_ID, "");
        return defaults;
    }

    /**
     * Overwrites each default with the manifest value when the manifest contains that key, so a
     * manifest value always wins. The two send_install keys appear in the result only when the
     * manifest sets them, so callers must test containsKey or accept the Bundle's own fallback.
     */
    public static Bundle getMergedMetaData(Context context) {
        final Bundle metaData = AppConfig.getMetaData(context);
        final Bundle defaults = AppConfig.defaultMetaData();
        if (metaData.containsKey(KEY_APP_CODE)) {
            defaults.putString(KEY_APP_CODE, metaData.getString(KEY_APP_CODE));
        }
        if (metaData.containsKey(KEY_BG_IMG)) {
            defaults.putInt(KEY_BG_IMG, metaData.getInt(KEY_BG_IMG));
        }
        if (metaData.containsKey(KEY_AD_CLOSE_IMG)) {
            defaults.putInt(KEY_AD_CLOSE_IMG, metaData.getInt(KEY_AD_CLOSE_IMG));
        }
        if (metaData.containsKey(KEY_ACCESS_LOG)) {
            defaults.putBoolean(KEY_ACCESS_LOG, metaData.getBoolean(KEY_ACCESS_LOG));
        }
        if (metaData.containsKey(KEY_AD_ITEM_FLAG)) {
            defaults.putBoolean(KEY_AD_ITEM_FLAG, metaData.getBoolean(KEY_AD_ITEM_FLAG));
        }
        if (metaData.containsKey(KEY_SEND_INSTALL_LOG)) {
            defaults.putBoolean(KEY_SEND_INSTALL_LOG, metaData.getBoolean(KEY_SEND_INSTALL_LOG));
        }
        if (metaData.containsKey(KEY_SEND_INSTALL_URL)) {
            defaults.putString(KEY_SEND_INSTALL_URL, metaData.getString(KEY_SEND_INSTALL_URL));
        }
        if (metaData.containsKey(KEY_GA_ID)) {
            defaults.putString(KEY_GA_ID, metaData.getString(KEY_GA_ID));
        }
        return defaults;
    }

    /**
     * Unlike getMergedMetaData, returns null rather than an empty string when the key is absent;
     * getSendInstallUrl and getGoogleAnalyticsId do the same.
     */
    public static String getAppCode(Context context) {
        final Bundle metaData = AppConfig.getMetaData(context);
        return metaData.containsKey(KEY_APP_CODE) ? metaData.getString(KEY_APP_CODE) : null;
    }

    public static int getBgImg(Context context) {
        final Bundle metaData = AppConfig.getMetaData(context);
        return metaData.containsKey(KEY_BG_IMG) ? metaData.getInt(KEY_BG_IMG) : 0;
    }

    public static int getAdCloseImg(Context context) {
        final Bundle metaData = AppConfig.getMetaData(context);
        return metaData.containsKey(KEY_AD_CLOSE_IMG) ? metaData.getInt(KEY_AD_CLOSE_IMG) : 0;
    }

    /**
     * Access logging defaults to on; only an explicit false in the manifest turns it off.
     */
    public static boolean isAccessLogEnabled(Context context) {
        final Bundle metaData = AppConfig.getMetaData(context);
        return metaData.containsKey(KEY_ACCESS_LOG) ? metaData.getBoolean(KEY_ACCESS_LOG) : true;
    }

    @Deprecated
    public static boolean isAdItemFlagSet(Context context) {
        final Bundle metaData = AppConfig.getMetaData(context);
        return metaData.containsKey(KEY_AD_ITEM_FLAG) ? metaData.getBoolean(KEY_AD_ITEM_FLAG) : false;
    }

    public static boolean isSendInstallLog(Context context) {
        final Bundle metaData = AppConfig.getMetaData(context);
        return metaData.containsKey(KEY_SEND_INSTALL_LOG) ? metaData.getBoolean(KEY_SEND_INSTALL_LOG) : false;
    }

    public static String getSendInstallUrl(Context context) {
        final Bundle metaData = AppConfig.getMetaData(context);
        return metaData.containsKey(KEY_SEND_INSTALL_URL) ? metaData.getString(KEY_SEND_INSTALL_URL) : null;
    }

    public static String getGoogleAnalyticsId(Context context) {
        final Bundle metaData = AppConfig.getMetaData(context);
        return metaData.containsKey(KEY_GA_ID) ? metaData.getString(KEY_GA_ID) : null;
    }

    /**
     * Returns null, after printing the stack trace, if the package manager cannot find this app's
     * own package.
     */
    public static ApplicationInfo getApplicationInfo(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    /**
     * Never returns null: missing app info or missing meta-data both yield a new empty Bundle, so
     * the getters can call containsKey without a null check.
     */
    private static Bundle getMetaData(Context context) {
        final ApplicationInfo appInfo = AppConfig.getApplicationInfo(context);
        return (appInfo != null && appInfo.metaData != null) ? appInfo.metaData : new Bundle();
    }

}
