/*
 * Asks a remote /boot endpoint for a yes/no answer and hands it to a Callback. startWithRequest
 * fills missing BootRequest fields from the Context, builds the URL, checks connectivity, and then
 * starts a FetchTask. The task downloads the body, parses it as a JSON object and reads its
 * "data1" flag. notifyCallback clears the running flag before delivering the result. A Callback
 * must be set before starting, only one fetch may run at a time, and any download, status or parse
 * failure ends as a false result.
 */
package com.c.a.boot;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.app.core.StreamUtils;
import com.solvefen.checker.ui.HostUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

public class BootLoader {
    static final String LOG_TAG = "AccLog";
    private Context context;
    private Callback callback;
    /**
     * The fetch most recently started; cancel() acts on it, and nothing here clears it after the
     * fetch completes.
     */
    private BootLoader.FetchTask task;
    /**
     * Set when a fetch starts and cleared by notifyCallback on completion or cancellation, so a
     * second start while one is in flight throws.
     */
    private boolean running;

    private BootLoader() {
    }

    public BootLoader(Context context) {
        this.context = context;
    }

    public BootLoader.Callback getCallback() {
        return this.callback;
    }

    public void setCallback(BootLoader.Callback callback) {
        this.callback = callback;
    }

    public boolean start() {
        return this.startWithRequest(new BootRequest());
    }

    /**
     * Works on a copy, so the defaults filled in below never change the caller's request. Returns
     * false without starting when no connected network is reported and forceStart is unset. Throws
     * when already running, when no callback is set, or when neither company nor host yields a
     * host name.
     */
    public boolean startWithRequest(BootRequest request) {
        if (this.running) {
            throw new IllegalStateException("already running");
        } else if (this.callback == null) {
            throw new IllegalStateException("calback is null");
        } else {
            request = new BootRequest(request);
            if (request.bundleId == null) {
                request.setBundleId(this.context.getPackageName());
            }

            if (request.host == null) {
                request.setHost(HostUtil.getHost(this.context));
            }

            if (request.version == null) {
                request.setVersion(getAppVersion(this.context));
            }

            if (request.timeout == null) {
                // Default connect timeout in milliseconds, later handed to download.
                request.setTimeout(10000);
            }

            Uri uri = request.uri;
            // An explicit uri on the request is used as given, bypassing host, bundleId, version
            // and scheme handling.
            if (uri == null) {
                String host = request.buildHost();
                if (TextUtils.isEmpty(host)) {
                    throw new IllegalStateException("host/company is empty");
                }

                String urlString = "http://" + host + "/boot";
                uri = Uri.parse(urlString).buildUpon().appendQueryParameter("bundleId", request.bundleId).appendQueryParameter("version", request.version).scheme(request.isSecure() ? "https" : "http").build();
            }

            boolean isStart;
            if (!request.forceStart && !this.hasNetwork()) {
                isStart = false;
            } else {
                // running is set before the task starts, so a start made while this fetch is in
                // flight hits the already-running check.
                this.running = true;
                this.task = this.startTask(uri, request);
                isStart = true;
            }

            return isStart;
        }
    }

    /**
     * Download and parse run off the main thread in doInBackground; onPostExecute and onCancelled
     * run on the main thread and both end in notifyCallback, so running is reset either way.
     */
    private BootLoader.FetchTask startTask(Uri uri, final BootRequest request) {
        BootLoader.FetchTask fetchTask = new BootLoader.FetchTask() {
            protected Boolean doInBackground(Uri... params) {
                return this.fetchInBackground(params);
            }

                protected Boolean fetchInBackground(Uri... params) {
                    JSONObject json = fetchJson(params[0], request.timeout);
                    return parseResult(json);
                }

            protected void onCancelled() {
                notifyCallback(false);
            }

            protected void onPostExecute(Boolean result) {
                this.deliver(result);
            }

            protected void deliver(Boolean result) {
                // A null result is reported as failure rather than unboxed.
                if (result == null) {
                    notifyCallback(false);
                } else {
                    notifyCallback(result);
                }

            }
        };
        fetchTask.execute(uri);
        return fetchTask;
    }

    /**
     * running is cleared before the callback runs, so the callback can start a new fetch without
     * tripping the already-running check.
     */
    private void notifyCallback(boolean result) {
        this.running = false;
        this.callback.onResult(result);
    }

    // the boot response reports its outcome in the "data1" flag
    private boolean parseResult(JSONObject json) {
        // A null body or a missing flag gives false.
        return json == null ? false : json.optBoolean("data1");
    }

    /**
     * Never throws: download errors and a body that is not a JSON object (the cast fails) are
     * logged and give null.
     */
    private JSONObject fetchJson(Uri url, int timeout) {
        Log.d("AccLog", "fetch " + url.toString());
        byte[] data = null;

        try {
            data = this.download(url, timeout);
        } catch (IllegalStateException e) {
            Log.w("AccLog", e);
        } catch (IOException e) {
            Log.w("AccLog", e);
        }

        JSONObject json = null;
        if (data != null) {
            try {
                // Bytes are decoded with the platform default charset.
                Object result = (new JSONTokener(new String(data))).nextValue();
                json = (JSONObject)result;
            } catch (Exception e) {
                Log.w("AccLog", e);
            }
        }

        return json;
    }

    /**
     * Only a 200 response yields bytes; any other status is logged and gives null. A status
     * outside 200 does not throw, while connection errors propagate as IOException to fetchJson.
     */
    private byte[] download(Uri uri, int timeout) throws IOException {
        URL url = new URL(uri.toString());
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setConnectTimeout(timeout);
        conn.connect();
        byte[] buffer;
        if (conn.getResponseCode() != 200) {
            Log.w("AccLog", "unexpected status code: " + conn.getResponseCode());
            buffer = null;
        } else {
            InputStream inputStream = conn.getInputStream();
            buffer = StreamUtils.readAll(inputStream, 262144L);
        }

        return buffer;
    }

    /**
     * Reads this package's versionName through PackageManager; startWithRequest sends it as the
     * version query parameter.
     */
    public static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pinfo = null;

        try {
            pinfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("AccLog", e);
        }

        return pinfo.versionName;
    }

    /**
     * A null active network counts as offline; otherwise NetworkInfo.isConnected() decides.
     */
    private boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService("connectivity");
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean connected;
        if (networkInfo == null) {
            Log.w("AccLog", "getActiveNetworkInfo() => null");
            connected = false;
        } else {
            connected = networkInfo.isConnected();
        }

        return connected;
    }

    /**
     * False when no fetch was ever started; otherwise AsyncTask.cancel(true), and a successful
     * cancel makes onCancelled report false.
     */
    public boolean cancel() {
        return this.task == null ? false : this.task.cancel(true);
    }

    /**
     * Abstract base so startTask can supply an anonymous subclass; the private constructor limits
     * subclassing to the enclosing class.
     */
    private abstract static class FetchTask extends AsyncTask<Uri, Void, Boolean> {
        private FetchTask() {
        }
    }

    /**
     * Gets one result per started fetch, on the main thread, since both delivery paths are
     * AsyncTask main-thread hooks.
     */
    public interface Callback {
        void onResult(boolean success);
    }
}
