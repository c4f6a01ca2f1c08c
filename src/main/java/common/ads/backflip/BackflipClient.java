/*
 * Sends one HTTP GET per request to a log address. The address carries a site query parameter
 * built from the app's package id, and each request runs on its own AsyncTask that reports to a
 * BackflipCallback. All public constructors funnel into one private constructor, which stores the
 * final URI and user agent. Each request copies the WebView cookies for the URI host into an
 * Apache cookie store. On HTTP 200 it writes the client's cookies back and syncs them.
 */
package common.ads.backflip;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import common.appinfo.AppConfig;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public final class BackflipClient implements BackflipApi {

    public static final Uri LOG_URI = Uri.parse("http://log.example/accesslog.php");

    private static String packageNameOf(Context context) {
        return context.getPackageName();
    }

    private static Uri buildSiteUri(Uri base, String packageId) {
        if (TextUtils.isEmpty(packageId))
            throw new IllegalArgumentException("packageId cannot be null");
        return base.buildUpon().appendQueryParameter("site", "backflip." + packageId).build();
    }

    private Context context;
    private Uri uri;
    private String userAgent;

    private BackflipClient() {
    }

    public BackflipClient(Context context) {
        this(context, packageNameOf(context));
    }

    public BackflipClient(Context context, String packageId) {
        this(context, packageId, LOG_URI);
    }

    public BackflipClient(Context context, String packageId, Uri base) {
        this(context, buildSiteUri(base, packageId));
    }

    private BackflipClient(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
        userAgent = AppConfig.getUserAgent(context);

        // Creating the sync manager here lets CookieSyncManager.getInstance() in fetchBody return
        // an instance.
        CookieSyncManager.createInstance(context);
    }

    @Override
    public AdSourceItem request(BackflipCallback callback) {
        BackflipTask task = new BackflipTask(callback);
        task.execute();
        return task;
    }

    /**
     * Parses the WebView cookie header for the host, such as "a=1; b=2", into cookies scoped to
     * that host. It returns null rather than an empty store when the host has no cookies.
     */
    private CookieStore loadCookies() {
        CookieStore cookieStore = new BasicCookieStore();

        CookieManager cookieManager = CookieManager.getInstance();

        String cookieString = cookieManager.getCookie(uri.getHost());
        // Cookie values are not written to the log
        Log.v("cookieString", cookieString != null ? "cookie present" : "null");

        if (cookieString != null && cookieString.length() > 0) {
            String[] cookies = cookieString.split(";");
            for (int i = 0; cookies.length > i; i++) {
                String[] cookieparameter = cookies[i].trim().split("=");
                // Parts that do not split into exactly two pieces are dropped. So "t=a=b" and "t="
                // are both skipped, because split removes the trailing empty piece.
                if (cookieparameter.length == 2) {
                    BasicClientCookie cookie = new BasicClientCookie(
                            cookieparameter[0], cookieparameter[1]);
                    cookie.setDomain(uri.getHost());
                    cookieStore.addCookie(cookie);
                }
            }
        } else {
            cookieStore = null;
        }

        return cookieStore;
    }

    /**
     * Blocks until the response arrives, so it must run off the main thread. It returns the UTF-8
     * body for status 200 and null for any other status; transport errors propagate as
     * IOException.
     */
    private String fetchBody(String link) throws IOException {
        Log.v("accesslog", "" + link);

        CookieStore cookieStore = loadCookies();

        HttpGet httpGet = new HttpGet(link);
        HttpResponse response;
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // Without loaded cookies the client keeps its own default store, which still collects
        // response cookies for the write-back below.
        if (cookieStore != null) {
            Log.v("cookieString", "has cookie string");
            httpClient.setCookieStore(cookieStore);
        }
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

        String body = null;
        try {
            response = httpClient.execute(httpGet);

            // Cookies are written back only on 200. Each is set on the host as name=value and
            // synced right away.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                for (Cookie cookie : cookies) {
                    String cookieString = cookie.getName() + "=" + cookie.getValue();

                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setCookie(uri.getHost(), cookieString);
                    CookieSyncManager.getInstance().sync();
                }

                body = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } finally {
            // The finally block releases the connection whether execute returns or throws; by then
            // the body has already been read into a String.
            httpClient.getConnectionManager().shutdown();
        }

        return body;
    }

    /**
     * Both performs the request and serves as the AdSourceItem handle. Returning a Runnable lets
     * the background step choose which callback to invoke while the call itself happens later in
     * onPostExecute.
     */
    private final class BackflipTask extends AsyncTask<Void, Void, Runnable> implements AdSourceItem {

        private BackflipCallback callback;

        BackflipTask(BackflipCallback callback) {
            this.callback = callback;
        }

        private AdSourceItem asTask() {
            return this;
        }

        @Override
        protected Runnable doInBackground(Void... params) {
            Runnable runnable = null;
            try {
                runnable = fetch();
            } catch (Exception ex) {
                // Catching every Exception turns runtime failures into an onFailure call with that
                // exception as cause.
                runnable = failureRunnable(new FetchError(ex));
            }
            return runnable;
        }

        @Override
        protected void onCancelled() {
        }

        private Runnable fetch() {
            try {
                String body = fetchBody(uri.toString());
                // A null or empty body, which covers every non-200 status, becomes a failure with
                // message "unexpected response" and no exception.
                return TextUtils.isEmpty(body) ?
                        failureRunnable(new FetchError("unexpected response"))
                        : successRunnable(body);
            } catch (IOException ex) {
                return failureRunnable(new FetchError(ex));
            }
        }

        /**
         * onPostExecute runs on the UI thread, so both callbacks fire there. onCancelled is empty,
         * so a cancelled task never calls back.
         */
        @Override
        protected void onPostExecute(Runnable runnable) {
            deliver(runnable);
        }

        protected void deliver(Runnable runnable) {
            runnable.run();
        }

        private Runnable successRunnable(final String body) {
            return new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(asTask(), body);
                }
            };
        }

        /**
         * Failures go to onFailure with a FetchError, successes to onSuccess.
         */
        private Runnable failureRunnable(final BackflipResult result) {
            return new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(asTask(), result);
                }
            };
        }

    }

    /**
     * Failure value holding a message and an optional cause. The exception constructor takes its
     * message from the cause, which may itself be null.
     */
    private static final class FetchError implements BackflipResult {

        private String message;
        private Exception cause;

        private FetchError() {
        }

        FetchError(String message) {
            this(message, null);
        }

        FetchError(Exception cause) {
            this(cause.getMessage(), cause);
        }

        FetchError(String message, Exception cause) {
            this.message = message;
            this.cause = cause;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Exception getError() {
            return cause;
        }

    }

}
