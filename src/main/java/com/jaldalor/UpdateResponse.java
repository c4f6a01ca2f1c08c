/*
 * Holds the result of one update check: either a bare failure status or fields parsed from the
 * server's spec JSON. UpdateChecker builds it on the background thread. On the main thread it then
 * adds the locale and the installed version code before passing it to the listener, and
 * isUpdateAvailable and getLocalizedMessage depend on that later step.
 */
package com.jaldalor;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

class UpdateResponse implements UpdateInfo {
    /**
     * Left at 0, which equals RESULT_OK, when the JSON constructor accepts the object.
     */
    private int status;

    /**
     * Stays -1 until setCurrentVersion is called after the fetch.
     */
    private int currentVersion = -1;
    private String versionName;
    private int versionCode;
    private Uri detailUri;
    private Uri downloadUri;

    private JSONObject message;
    private Locale locale;

    private UpdateResponse() {
    }
    UpdateResponse(int status) {
        this.status = status;
    }

    /**
     * The object is accepted only if its "package" field equals the configured package name and it
     * has a versionName, a non-negative versionCode, a non-empty detailUri and a "message" object.
     * downloadUri is optional. Any other object sets the status to RESULT_ERROR.
     */
    UpdateResponse(JSONObject object, UpdateConfig config) {
        boolean ok = config.packageName.equals(object.optString("package", null));

        if (ok) {
            versionName = object.optString("versionName", null);
            versionCode = object.optInt("versionCode", -1);
            String detailUri = object.optString("detailUri", null);
            this.detailUri = TextUtils.isEmpty(detailUri) ? null : Uri.parse(detailUri);
            String downloadUri = object.optString("downloadUri", null);
            this.downloadUri = TextUtils.isEmpty(downloadUri) ? null : Uri.parse(downloadUri);

            message = object.optJSONObject("message");

            ok = versionName != null && versionCode >= 0 && this.detailUri != null && message != null;
        }
        if (!ok) {
            status = UpdateChecker.RESULT_ERROR;
        }
    }

    public boolean isFailure() {
        return status != UpdateChecker.RESULT_OK;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public boolean isUpdateAvailable() {
        assert currentVersion > 0;
        return isNewerThan(currentVersion);
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public Uri getDetailUri() {
        return detailUri;
    }

    @Override
    public Uri getDownloadUri() {
        return downloadUri;
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage(getLocale());
    }

    Locale getLocale() {
        return locale;
    }

    void setLocale(Locale locale) {
        this.locale = locale;
    }

    void setCurrentVersion(int versionCode) {
        this.currentVersion = versionCode;
    }

    private String lookupMessage(String key) {
        // optString returns an empty string for a missing key, and that is mapped to null so the
        // caller moves on to the next fallback.
        String m = message.optString(key);
        return TextUtils.isEmpty(m) ? null : m;
    }

    /**
     * The most specific key is tried first: a German-Austria locale looks up "de_AT", then "de",
     * then "en". The variant key is tried only when both variant and country are set, and null is
     * returned if nothing matches.
     */
    @Override
    public String getMessage(Locale locale) {
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();
        String m;
        if (!TextUtils.isEmpty(variant) && !TextUtils.isEmpty(country)) {
            m = lookupMessage(lang + "_" + country + "_" + variant);
            if (m != null) return m;
        }
        if (!TextUtils.isEmpty(country)) {
            m = lookupMessage(lang + "_" + country);
            if (m != null) return m;
        }
        m = lookupMessage(lang);
        if (m != null) return m;
        m = lookupMessage("en");
        if (m != null) return m;
        return null;
    }

    @Override
    public boolean isNewerThan(int version) {
        // The comparison is strictly greater, so an equal remote code means no update.
        return getVersionCode() > version;
    }
}
