package com.jaldalor;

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
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * UpdateChecker checks for new version of the application by fetching spec file and version message from the server specified.
 * <p/>
 * Basic usage:
 * <pre class="prettyprint">
 * UpdateChecker checker = new UpdateChecker(context, new UpdateListener() {
 * &#064;Override
 * public void onCheckStarted(UpdateChecker checker) {
 * }
 * &#064;Override
 * public void onCheckSucceeded(UpdateChecker checker, UpdateInfo info) {
 * // check version by calling {@link UpdateInfo#isUpdateAvailable}
 * // show message by calling {@link UpdateInfo#getLocalizedMessage}
 * }
 * &#064;Override
 * public void onCheckFailed(UpdateChecker checker, int status) {
 * // handle failure
 * }
 * &#064;Override
 * public boolean isCheckAllowed(UpdateChecker checker, NetworkInfo info) {
 * // determine whether to proceed or not
 * return info.isConnected();
 * }
 * });
 * checker.checkForUpdate();
 * </pre>
 * <p/>
 * If you want to throttle the check based on time elapsed, see {@link com.solvefen.checker.ui.CheckHistory}.
 *
 * @see com.solvefen.checker.ui.CheckHistory
 */

public class UpdateChecker {
    static final String TAG = "UpdateChecker";

    // status for {@link UpdateInfo} and {@link UpdateListener#onCheckFailed}

    /** The version could be retrieved from the server. */
    public static final int RESULT_OK             = 0;

    /** Version information is not available at the moment. */
    public static final int RESULT_NO_RESPONSE    = 1;

    /** The check was canceled. */
    public static final int RESULT_CANCELLED      = 2;

    /** Some error occurred during the check. */
    public static final int RESULT_ERROR          = 3;

    private Context context;
    private UpdateListener listener;

    /**
     * Set when a fetch starts and cleared in deliverResult; while it is set, a further
     * checkWithConfig call throws.
     */
    private boolean running;
    private FetchTask task;

    private UpdateChecker() {
    }

    /**
     * Constructs an update checker with the given context.
     * @param context App context
     */
    public UpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * Constructs an update checker with the given context and listener.
     * @param context App context
     * @param listener Update listener
     */
    public UpdateChecker(Context context, UpdateListener listener) {
        this(context);
        setListener(listener);
    }

    /**
     * @see     #setListener
     * @return  Update listener assigned, if any.
     */
    public UpdateListener getListener() {
        return listener;
    }

    /**
     * Assigns the listener to receive the update check result.
     * @param listener Listener to be notified
     */
    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Checks for a new version using default configuration.
     * @return true if update checked started, false otherwise
     */
    public boolean checkForUpdate() {
        return checkWithConfig(new UpdateConfig());
    }

    /**
     * Checks for a new version using given configuration.
     * @param config Configuration object
     * @return true if update checked started, false otherwise
     */
    public boolean checkWithConfig(UpdateConfig config) {
        // Only one check per instance at a time. A listener is required because isCheckAllowed and
        // onCheckStarted are called synchronously below.
        if (running) {
            throw new IllegalStateException("already running");
        }
        if (this.listener == null) {
            throw new IllegalStateException("delegate is null");
        }

        // Defaults are filled into a copy, so the caller's config object is never modified by this
        // method.
        config = new UpdateConfig(config);

        if (config.packageName == null) {
            config.setPackageName(context.getPackageName());
        }
        if (config.company == null) {
            // Derived from the package name, e.g. "com.example.app" gives "example.com". Names
            // with fewer than three parts give null, and then resolveHost fails unless a host was
            // set.
            config.setCompany(HostUtil.toHostName(config.packageName));
        }
        if (config.locale == null) {
            config.setLocale(Locale.getDefault());
        }
        if (config.versionCode == null) {
            config.versionCode = getCurrentVersionCode();
        }

        if (config.timeout == null) {
            // Ten seconds, applied to both the connect and the read timeout.
            config.timeout = 10000;
        }

        Uri spec = config.specUri;
        if (spec == null) {
            String host = config.resolveHost();
            if (TextUtils.isEmpty(host)) throw new IllegalStateException("host/company is empty");

            spec = Uri.parse("http://" + host + "/version/").buildUpon()
                    .appendPath(config.platform)
                    .appendPath(config.packageName)
                    .appendEncodedPath("spec.json")
                    .scheme(config.isSecure() ? "https" : "http")
                    .build();
        }

        boolean started;
        // With force set, isNetworkAvailable is never called, so the listener's isCheckAllowed is
        // skipped. When the check does not start, no listener callback is made at all.
        if (config.force || isNetworkAvailable()) {
            running = true;

            // Called on the caller's thread before the background fetch is queued.
            listener.onCheckStarted(this);

            task = startFetch(spec, config);
            started = true;
        } else {
            started = false;
        }
        return started;
    }

    /**
     * Returns the version code of the app.
     * @param app App context
     * @return Version code of the given app context
     */
    public static int getVersionCode(Context app) {
        PackageManager pm = app.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }

        return packageInfo.versionCode;
    }

    private int getCurrentVersionCode() {
        return getVersionCode(context);
    }

    /**
     * A null active network counts as offline, and the listener is only consulted when a network
     * exists.
     */
    private boolean isNetworkAvailable() {
        boolean nwavailable;

        ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwinfo = mgr.getActiveNetworkInfo();
        if (nwinfo == null) {
            Log.w(TAG, "getActiveNetworkInfo() => null");
            nwavailable = false;
        } else {
            nwavailable = listener.isCheckAllowed(this, nwinfo);
        }
        return nwavailable;
    }

    /**
     * A named subclass, so the task field and deliverResult can refer to the anonymous task below.
     */
    private abstract static class FetchTask extends AsyncTask<Uri, Void, UpdateResponse> {
    }

    private FetchTask startFetch(final Uri uri, final UpdateConfig config) {
        FetchTask task = new FetchTask() {
            @Override
            protected UpdateResponse doInBackground(Uri... uris) {
                UpdateResponse response;

                // Runs on a worker thread. Any fetch or parse failure gives null here, which is
                // reported as RESULT_ERROR.
                JSONObject object = fetchJson(uris[0], config.timeout);
                if (object == null) {
                    response = new UpdateResponse(RESULT_ERROR);
                } else {
                    response = new UpdateResponse(object, config);
                }

                return response;
            }

            @Override
            protected void onCancelled() {
                UpdateResponse response = new UpdateResponse(RESULT_CANCELLED);
                deliverResult(this, response);
            }

            @Override
            protected void onPostExecute(UpdateResponse response) {
                // Locale and installed version code are attached on the main thread;
                // isUpdateAvailable and getLocalizedMessage depend on them.
                if (response == null) {
                    response = new UpdateResponse(RESULT_NO_RESPONSE);
                } else {
                    // copy
                    response.setLocale(config.locale);
                    response.setCurrentVersion(config.versionCode);
                }
                deliverResult(this, response);
            }
        };
        task.execute(uri);
        return task;
    }

    private JSONObject fetchJson(Uri uri, int timeout) {
        byte[] bytes = null;

        Log.d(TAG, "fetch " + uri.toString());

        // Network and state failures are logged and treated as "no bytes", never rethrown.
        try {
            bytes = fetchBytes(uri, timeout);
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
        } catch (IOException e) {
            Log.w(TAG, e);
        }

        JSONObject json = null;
        if (bytes != null) {
            try {
                // Decoded with the platform default charset. A top-level array or string fails the
                // cast, and the exception is caught, giving null.
                json = (JSONObject)new JSONTokener(new String(bytes)).nextValue();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        return json;
    }

    private byte[] fetchBytes(Uri uri, int timeout) throws IOException {
        URL url = new URL(uri.toString());
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        byte[] result = null;
        try {
            connection.connect();
            // Any status other than 200 yields null bytes and ends as RESULT_ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "unexpected status code: " + connection.getResponseCode());
            } else {
                InputStream in = connection.getInputStream();
                result = StreamUtils.readAll(in, getMaxResponseSize());
            }
        } finally {
            // Released in finally, so the connection is closed on both success and exception.
            connection.disconnect();
        }
        return result;
    }

    /**
     * Maximum number of bytes read from server.
     * @return maximum size of server response, in bytes
     */
    public long getMaxResponseSize() {
        // 1024 * 1024 = 1,048,576 bytes; subclasses may override this.
        return 1024 * 1024;
    }

    private void deliverResult(FetchTask task, UpdateResponse response) {
        // Cleared before the listener runs, so a callback may start a new check on this instance.
        running = false;

        // Every status other than RESULT_OK goes to onCheckFailed, including a response rejected
        // for a package mismatch.
        if (response.isFailure()) {
            listener.onCheckFailed(this, response.getStatus());
        } else {
            listener.onCheckSucceeded(this, response);
        }
    }

    public boolean cancel() {
        boolean cancel;
        if (task == null) {
            cancel = false;
        } else {
            // May interrupt the worker thread. Returns false if no check was ever started or the
            // task already finished.
            cancel = task.cancel(true);
        }
        return cancel;
    }
}
