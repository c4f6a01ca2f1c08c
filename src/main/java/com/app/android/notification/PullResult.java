/*
 * Holds the fields of one pull answer, read once from the parsed JSON object; the constructor is
 * package-private, so only this package builds one.
 */
package com.app.android.notification;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The message the pull server answered with; an answer without one has sequence 0.
 */
public class PullResult {
    private long sequence;
    private String message;
    private String positiveText;
    private String negativeText;
    private Uri uri;

    PullResult(JSONObject json) {
        // A missing or unreadable member gives 0.
        sequence = json.optLong("sequence", 0);
        message = json.optString("message", null);
        positiveText = json.optString("positiveText", null);
        negativeText = json.optString("negativeText", null);
        String url = json.optString("uri", null);
        // An empty or missing uri leaves the field null rather than an empty Uri.
        uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }

    public long getSequence() {
        return sequence;
    }

    public String getMessage() {
        return message;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public Uri getUri() {
        return uri;
    }
}
