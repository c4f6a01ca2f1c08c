/*
 * Loads one advertisement per request in the background. The request URI is built once in the
 * constructor from the base endpoint, the client id and optional bundle values, and each startLoad
 * runs a new FetchTask. The task downloads a JSON array of ads, picks one entry at random,
 * downloads and decodes that entry's image, and packs the outcome into a Runnable that
 * onPostExecute runs to call the listener on the main thread. Failures reach the listener as
 * onAdFailed with an AdError, while a cancelled load calls neither listener method.
 */
package common.backflip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.appinfo.AppConfig;

/**
 * A loader which fetches advertisements from the preconfigured server.
 * <p>
 * You can use the method {@link AdFetcher#startLoad(AdListener)} to fetch a
 * randomly chosen advertisement in the background. The advertisement, or the
 * error, is delivered to the given listener from
 * {@link AsyncTask#onPostExecute(Object)}. A cancelled load delivers nothing.
 */
public final class AdFetcher implements AdLoader {

    /**
     * Endpoint that BackFlip uses for version 0 and the default for constructors without a Uri;
     * BFAD_URL is its version 1 endpoint.
     */
    public static final Uri INDEX_URL = Uri
            .parse("http://spadv.adserver.example/index.php");
    public static final Uri BFAD_URL = Uri.parse("http://spadv.adserver.example/bfad/v1/get");

    @Deprecated
    public static final Uri DEFAULT_URL = INDEX_URL;

    /**
     * Bundle keys read by buildUri; when a key is absent, buildUri uses the app's package name,
     * the default locale or the literal android instead.
     */
    public static interface Option {
        public static final String LOCALE = "locale";
        public static final String PKG_ID = "pkgid";
        public static final String PLATFORM = "platform";
    }

    private static String packageNameOf(Context context) {
        return context.getPackageName();
    }

    private static String systemLocale() {
        return AppConfig.getLocale();
    }

    // Appends the clientid, pkgid, locale and platform query parameters;
    // options missing from the bundle fall back to the running app's values.
    private Uri buildUri(Uri uri, String clientId, Bundle bundle) {

        // Reads the context field, so the constructor must set context before calling this. For
        // clientId abc, an empty bundle, package a.b and locale en_US, the base URI gets
        // ?clientid=abc&pkgid=a.b&locale=en_US&platform=android appended in that order.
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("clientid", clientId);

        if (bundle.containsKey(Option.PKG_ID)) {
            builder.appendQueryParameter("pkgid",
                    bundle.getString(Option.PKG_ID));
        } else {
            builder.appendQueryParameter("pkgid", packageNameOf(context));
        }

        if (bundle.containsKey(Option.LOCALE)) {
            builder.appendQueryParameter("locale",
                    bundle.getString(Option.LOCALE));
        } else {
            builder.appendQueryParameter("locale", systemLocale());
        }

        if (bundle.containsKey(Option.PLATFORM)) {
            builder.appendQueryParameter("platform",
                    bundle.getString(Option.PLATFORM));
        } else {
            builder.appendQueryParameter("platform", "android");
        }

        return builder.build();

    }

    /**
     * Not callable from outside, so every fetcher is created with a Context.
     */
    @SuppressWarnings("unused")
    private AdFetcher() {
    }

    /**
     * Create a new fetcher object with the default configuration of BackFlip.
     * 
     * @param context
     *            which contains the {@code AndroidManifest.xml} of the active
     *            application.
     */
    public AdFetcher(Context context) {
        // Null clientId, no options and INDEX_URL.
        this(context, null, new Bundle());
    }

    /**
     * 
     * @param context
     *            which contains the {@code AndroidManifest.xml} of the active
     *            application.
     * @param clientId
     *            identifier of the client application.
     */
    public AdFetcher(Context context, String clientId) {
        this(context, clientId, new Bundle());
    }

    public AdFetcher(Context context, String clientId, Bundle bundle) {
        this(context, clientId, bundle, INDEX_URL);
    }

    /**
     * Create a new fetcher object with your configuration.
     * 
     * @param context
     *            which contains the AndroidManifest.xml of the active
     *            application.
     * @param clientId
     *            identifier of your application.
     * @param uri
     *            The location where the advertisements will be fetched.
     * 
     * @see Uri#parse(String) Uri.parse(String)
     * @see Uri#EMPTY Uri.EMPTY
     */
    public AdFetcher(Context context, String clientId, Uri uri) {
        this(context, clientId, new Bundle(), uri);
    }

    /**
     * The request URI, query included, is built once here and reused by every load from this
     * fetcher; context is assigned first because buildUri reads it.
     */
    public AdFetcher(Context context, String clientId, Bundle bundle, Uri uri) {
        this.context = context;
        this.requestUri = buildUri(uri, clientId, bundle);

        random = new Random();
    }

    @Override
    public boolean cancel(AdHandle handle) {
        // The handle must come from startLoad of an AdFetcher, since it is cast to FetchTask.
        // cancel(true) may interrupt the worker thread and returns false when the task has already
        // finished or been cancelled.
        return ((FetchTask) handle).cancel(true);
    }

    @Override
    public AdHandle startLoad(AdListener listener) {
        FetchTask task = new FetchTask(listener);
        task.execute();
        return task;
    }

    /**
     * A light implementation of advertisement.
     */
    private static final class AdItemImpl implements AdItem {

        private AdItemImpl() {
        }

        /**
         * fetchResult builds this only after both the link and a non-null image exist.
         */
        AdItemImpl(String link, Drawable image) {
            this.link = link;
            this.image = image;
        }

        @Override
        public Drawable getImage() {
            return image;
        }

        @Override
        public String getLink() {
            return link;
        }

        private String link;
        private Drawable image;

    }

    /**
     * For the Exception constructor the message is the exception's own message and may be null.
     */
    private static final class AdErrorImpl implements AdError {

        private AdErrorImpl() {
        }

        AdErrorImpl(String message) {
            this(message, null);
        }

        AdErrorImpl(Exception e) {
            this(e.getMessage(), e);
        }

        AdErrorImpl(String message, Exception cause) {
            this.message = message;
            this.cause = cause;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Exception getCause() {
            return cause;
        }

        private String message;

        private Exception cause;

    }

    /**
     * The outcome is built as a Runnable in doInBackground and run in onPostExecute, so listener
     * calls happen on the main thread while network and decoding work stay off it.
     */
    private final class FetchTask extends AsyncTask<Void, Void, Runnable>
            implements AdHandle {

        FetchTask(AdListener listener) {
            this.listener = listener;
        }

        /**
         * Inside the anonymous Runnables, this would be the Runnable, so this method supplies the
         * task itself as the handle.
         */
        private AdHandle asHandle() {
            return this;
        }

        @Override
        protected Runnable doInBackground(Void... params) {
            return buildResult(params);
        }

        @Override
        protected void onPostExecute(Runnable result) {
            deliver(result);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled load reports
         * nothing and the null result from noResult is never run.
         */
        @Override
        protected void onCancelled() {
            // do nothing
        }

        /**
         * Catches any exception fetchResult does not handle itself, such as runtime errors, and
         * turns it into an onAdFailed callback.
         */
        protected Runnable buildResult(Void... params) {

            Runnable finalResult;
            try {
                finalResult = fetchResult();
            } catch (Exception e) {
                finalResult = errorCallback(new AdErrorImpl(e));
            }
            return finalResult;
        }

        /**
         * A non-200 status gives an empty body and so the unexpected response error. isCancelled
         * is checked after each network step so a cancelled task stops early and returns null.
         */
        private Runnable fetchResult() {

            String body;
            try {
                body = new String(download(requestUri.toString()), "UTF-8");
            } catch (IOException e) {
                return errorCallback(new AdErrorImpl(e));
            }

            String imgUrl;
            String link = null;
            Runnable finalResult;
            if (isCancelled()) {
                finalResult = noResult();
            } else if (TextUtils.isEmpty(body)) {
                finalResult = errorCallback(new AdErrorImpl(
                        "unexpected response"));
            } else {
                try {
                    JSONArray array = new JSONArray(body);
                    // Reported as a failure here; passing 0 to nextInt would throw.
                    if (array.length() == 0) {
                        return errorCallback(new AdErrorImpl(
                                "no advertisements available"));
                    }

                    // Uniform pick: with 3 entries nextInt(3) gives index 0, 1 or 2. The chosen
                    // entry must have string fields link and img, or getString throws and the load
                    // fails.
                    JSONObject adObject = array
                            .getJSONObject(random.nextInt(array.length()));
                    link = adObject.getString("link");
                    imgUrl = adObject.getString("img");
                } catch (JSONException e) {
                    return errorCallback(new AdErrorImpl(e));
                }

                if (isCancelled()) {
                    finalResult = noResult();
                } else {
                    Drawable image;
                    try {
                        image = decodeImage(imgUrl);
                    } catch (Exception e) {
                        return errorCallback(new AdErrorImpl(e));
                    }

                    if (isCancelled()) {
                        finalResult = noResult();
                    } else if (image == null) {
                        finalResult = errorCallback(new AdErrorImpl(
                                "failed to decode image data "
                                        + "(maybe due to a network error, "
                                        + "or corrupted data)"));
                    } else {
                        finalResult = successCallback(new AdItemImpl(link,
                                image));
                    }
                }
            }
            return finalResult;
        }

        /**
         * Returns null when the task was cancelled during the download or when BitmapFactory
         * cannot decode the bytes; the empty array from a non-200 response decodes to null too.
         */
        private Drawable decodeImage(String imgUrl) throws IOException {
            Drawable image = null;
            byte[] data = download(imgUrl);

            if (!isCancelled()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // With inDensity 0 the decoder does not density-scale the bitmap; the
                // BitmapDrawable then takes its target density from the resources.
                opts.inDensity = 0;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
                        data.length, opts);
                if (bitmap != null) {
                    image = new BitmapDrawable(context.getResources(), bitmap);
                }
            }

            return image;
        }

        /**
         * Runs on the main thread from onPostExecute; result is non-null there because only a
         * cancelled task produces null, and cancelled tasks skip onPostExecute.
         */
        protected void deliver(Runnable result) {
            result.run();
        }

        private Runnable successCallback(final AdItem item) {
            return new Runnable() {
                @Override
                public void run() {
                    listener.onAdLoaded(asHandle(), item);
                }
            };
        }

        private Runnable noResult() {
            return null;
        }

        private Runnable errorCallback(final AdError error) {
            return new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailed(asHandle(), error);
                }
            };
        }

        /**
         * Opens a new client per request and shuts its connection manager down in finally, even
         * when execute throws. Any status other than 200 returns an empty array instead of
         * throwing.
         */
        private byte[] download(String url) throws IOException {
            byte[] result;
            HttpGet get = new HttpGet(url);
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response = client.execute(get);
                if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                    result = (new byte[] {});
                } else {
                    result = readBody(response);
                }
            } finally {
                client.getConnectionManager().shutdown();
            }
            return result;
        }

        private byte[] readBody(HttpResponse response) throws IOException {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return new byte[] {};
            }
            return readStream(entity.getContent());
        }

        /**
         * Fills a 4 KiB buffer and copies it into body whenever it is full or the stream ends with
         * bytes pending. A 5000-byte stream fills 4096 and flushes, reads 904, then at -1 flushes
         * those 904. A cancel seen at the top of the loop discards everything and returns an empty
         * array.
         */
        private byte[] readStream(InputStream input) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4 * 1024];
            int cur = 0;
            for (;;) {
                if (isCancelled()) {
                    return new byte[] {};
                }

                // The requested length never reaches zero, because cur is reset as soon as it
                // equals the buffer length.
                int bytes = input.read(buffer, cur, buffer.length - cur);
                if (bytes > 0) {
                    cur += bytes;
                }

                assert (cur >= 0);
                assert (cur <= buffer.length);
                if ((bytes == -1 && cur > 0) || (cur == buffer.length)) {
                    body.write(buffer, 0, cur);
                    cur = 0;
                }

                if (bytes == -1) {
                    break;
                }
            }
            return body.toByteArray();
        }

        private AdListener listener;

    }

    /**
     * Fixed at construction and used by every task of this fetcher.
     */
    private Uri requestUri;

    private Context context;

    /**
     * Shared by all tasks of this fetcher; java.util.Random allows concurrent use from several
     * threads.
     */
    private Random random;

}
