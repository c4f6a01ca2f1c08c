/*
 * Builds a pull URL from the host PackageUtils reports for the context, the app's package name and
 * the PullOptions fields. If a network is active and the listener allows it, an AsyncTask then
 * fetches and parses the JSON answer. The listener must be set before execute(). It hears
 * onPullStarted on the calling thread, then one of onResult or onError on the main thread.
 */
package com.app.android.notification;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.app.core.StreamUtils;
import com.c.a.h.pull.PackageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches, in the background, the newest message past the given sequence from the company host
 * (http://company/pull) and hands it to the listener.
 */
public class PullJob {
    static final String LOG_TAG = "PullJob";

    /** The message could not be fetched or read. */
    public static final int ERROR_FAILED = 1;

    private Context context;
    private PullListener listener;

    /**
     * Kept private so every job has a context, which execute() needs for the host, the package
     * name and the network check.
     */
    private PullJob() {
    }

    public PullJob(Context context) {
        this.context = context;
    }

    public PullListener getListener() {
        return listener;
    }

    public void setListener(PullListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false, with no callback, when the network is missing or the listener refuses it.
     */
    public boolean execute(PullOptions options) {
        if (listener == null) {
            throw new IllegalStateException("listener is null");
        }
        String host = PackageUtils.getCompanyDomain(context);
        if (TextUtils.isEmpty(host)) {
            throw new IllegalStateException("company is empty");
        }
        // Name and category are sent only when set, but sequence is always sent, 0 if never set;
        // for example, name "news" and sequence 5 give
        // /pull?bundleId=<package>&name=news&sequence=5.
        Uri.Builder builder = Uri.parse("http://" + host + "/pull").buildUpon()
                .appendQueryParameter("bundleId", context.getPackageName());
        if (options.name != null) {
            builder.appendQueryParameter("name", options.name);
        }
        if (options.category != null) {
            builder.appendQueryParameter("category", options.category);
        }
        Uri uri = builder.appendQueryParameter("sequence", String.valueOf(options.sequence)).build();

        // Both checks above run first, so a missing listener or host throws even when offline.
        if (!hasNetwork()) {
            return false;
        }
        listener.onPullStarted(this);
        new FetchTask().execute(uri);
        return true;
    }

    private class FetchTask extends AsyncTask<Uri, Void, PullResult> {
        @Override
        protected PullResult doInBackground(Uri... uris) {
            JSONObject json = fetchJson(uris[0]);
            // Any failure inside fetchJson gives null here, which onPostExecute reports as
            // ERROR_FAILED.
            return json == null ? null : new PullResult(json);
        }

        @Override
        protected void onPostExecute(PullResult result) {
            if (result == null) {
                listener.onError(PullJob.this, ERROR_FAILED);
            } else {
                listener.onResult(PullJob.this, result);
            }
        }
    }

    private JSONObject fetchJson(Uri uri) {
        Log.d(LOG_TAG, "fetch " + uri.toString());
        JSONObject json = null;
        try {
            URL url = new URL(uri.toString());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(10000);
            conn.connect();
            if (conn.getResponseCode() != 200) {
                Log.w(LOG_TAG, "unexpected status code: " + conn.getResponseCode());
            } else {
                InputStream in = conn.getInputStream();
                // readAll refuses bodies over 262144 bytes (256 KiB) with an IOException, and
                // valid JSON that is not an object throws ClassCastException; both reach the catch
                // below and return null, as does any status other than 200.
                json = (JSONObject)new JSONTokener(new String(StreamUtils.readAll(in, 262144L), "UTF-8")).nextValue();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        return json;
    }

    private boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            Log.w(LOG_TAG, "getActiveNetworkInfo() => null");
            return false;
        }
        // Called on the caller's thread before onPullStarted; false here makes execute() return
        // false.
        return listener.isNetworkAllowed(this, info);
    }
}
