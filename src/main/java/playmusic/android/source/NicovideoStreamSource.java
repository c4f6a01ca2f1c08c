/*
 * Resolves a nicovideo watch URI into a playable stream URL plus the Cookie and User-Agent headers
 * needed to fetch it. resolveAsync wraps a new Work in an AsyncResolveTask. Work runs fixed steps
 * on one private CookieManager: it loads the smartphone watch page on sp.nicovideo.jp and scrapes
 * its hidden fields, then asks the page's watch API for an auth key. When fallback is allowed and
 * no API URL was found, it instead loads the original page with the alternate user agent. Finally
 * it POSTs to the getflv API. Each response's cookies are stored and sent with later requests, so
 * the step order matters, and failures come back as error ResolveResults.
 */
package playmusic.android.source;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.c.a.resolver.ResolveCallback;
import com.c.a.resolver.ResolveOptions;
import com.c.a.resolver.ResolveResult;
import com.c.a.resolver.ResolveTask;
import com.c.a.resolver.ResolverRegistry;
import com.c.a.resolver.VideoIdParser;
import com.media.core.resolver.task.AsyncResolveTask;
import com.media.core.resolver.task.AsyncResolveTask.ResolveWork;
import com.media.core.resolver.task.AsyncResolveTask.TaskContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class NicovideoStreamSource implements ResolverRegistry.Resolver, VideoIdParser {
    private static final String TAG = NicovideoStreamSource.class.getSimpleName();

    /**
     * Credentials and user agents read by Work. The session cookie is required, and the alternate
     * agent is used only on the fallback path.
     */
    public interface NicovideoUserInfo {
        String getUserId();
        String getAccessToken();
        String getSessionCookie();
        String getUserAgent();
        String getAlternateUserAgent();
    }

    /**
     * Carries no settings; createOptions returns a fresh one for any params, and resolveAsync does
     * not read the options it is given.
     */
    private static class NicovideoSession implements ResolveOptions {
    }

    protected NicovideoUserInfo userInfo;
    /**
     * When true, a missing watch API URL, auth key or quality list switches to the reduced getflv
     * request instead of failing; it stays false with the one-argument constructor.
     */
    private boolean allowFallback;

    /**
     * Anchored at the start of the path, so "/watch/sm9" gives "sm9" while any other path yields
     * no id.
     */
    private static final Pattern watchPathPattern = Pattern.compile("^/watch/(.+)");

    public NicovideoStreamSource(NicovideoUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public NicovideoStreamSource(NicovideoUserInfo userInfo, boolean allowFallback) {
        this.userInfo = userInfo;
        this.allowFallback = allowFallback;
    }

    @Override
    public String getProviderName() {
        return "nicovideo";
    }

    @Override
    public boolean canHandle(Uri sourceUri) {
        return "http".equals(sourceUri.getScheme())
            && "www.nicovideo.jp".equals(sourceUri.getHost())
            && extractId(sourceUri) != null;
    }

    @Override
    public ResolveOptions createOptions(Bundle params) {
        return new NicovideoSession();
    }

    /**
     * Holds the state of one resolution, filled in step by step: the scraped page fields, the auth
     * key and the cookie jar. Later steps read the fields that earlier steps set.
     */
    private static class Work extends ResolveWork {
        private NicovideoStreamSource source;
        private Uri sourceUri;

        /**
         * Created fresh in each resolve call; storeCookies writes into it and buildCookieHeader
         * reads from it.
         */
        private CookieManager cookieManager;

        private String userAgent;
        private String sessionCookie;
        private String apiUrl;
        private String watchAuthKey;
        private String[] availableQualities;
        private boolean premium;
        private boolean forceLow;
        private String watchId;

        Work(NicovideoStreamSource source, Uri sourceUri) {
            this.source = source;
            this.sourceUri = sourceUri;
        }

        @Override
        public ResolveResult resolve(TaskContext params) {
            // Both credential checks run before any network access and return CODE_FORBIDDEN
            // rather than CODE_ERROR.
            if (source.userInfo == null) {
                return ResolveResult.createError(source, ResultCodes.CODE_FORBIDDEN, "UserInfoStore is not set");
            }

            sessionCookie = source.userInfo.getSessionCookie();
            if (TextUtils.isEmpty(sessionCookie)) {
                return ResolveResult.createError(source, ResultCodes.CODE_FORBIDDEN, "session cookie is empty");
            }

            // May be empty, in which case applyHeaders sends no User-Agent.
            userAgent = source.userInfo.getUserAgent();

            try {
                // Clearing the process-wide default handler stops HttpURLConnection from storing
                // or sending cookies on its own, so the local cookieManager is the only cookie
                // source.
                CookieHandler.setDefault(null);

                cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

                Uri watchUri = sourceUri.buildUpon().authority("sp.nicovideo.jp").build();
                fetchPage(watchUri);
                // A non-empty API URL leads to the auth-key call. Otherwise, with fallback
                // allowed, the desktop page is loaded with the alternate agent just to collect
                // cookies. With neither, resolveStream still runs and returns an error.
                if (!TextUtils.isEmpty(apiUrl)) {
                    fetchAuthKey(watchUri);
                } else if (source.allowFallback) {
                    userAgent = source.userInfo.getAlternateUserAgent();
                    fetchCookies(sourceUri);
                }

                return resolveStream(watchUri);

            } catch (Exception e) {
                String message = e.getMessage();
                return ResolveResult.createError(source, ResultCodes.CODE_ERROR, message);
            }
        }

        /**
         * The body is read only to complete the exchange; its lasting effect is the cookies stored
         * under the given URI.
         */
        private void fetchCookies(Uri watchUri) throws IOException, URISyntaxException {
            URL url = new URL(watchUri.toString());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            applyHeaders(conn, watchUri);

            try {
                conn.connect();
                readBody(conn);
                storeCookies(conn, watchUri);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * parseWatchPage must run before fetchAuthKey and resolveStream, because both read the
         * fields it sets.
         */
        private void fetchPage(Uri watchUri) throws IOException, URISyntaxException {
            URL url = new URL(watchUri.toString());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            applyHeaders(conn, watchUri);

            try {
                conn.connect();
                String html = readBody(conn);
                storeCookies(conn, watchUri);

                parseWatchPage(html);

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * The request is skipped unless apiUrl is on the watch page's site, which leaves
         * watchAuthKey null so that resolveStream treats it as missing. The browser-style headers
         * are set before applyHeaders adds User-Agent and Cookie, and optString yields "" when the
         * key is absent.
         */
        private void fetchAuthKey(Uri watchUri) throws IOException, URISyntaxException, JSONException {
            if (!TextUtils.isEmpty(apiUrl) && isWatchSiteUri(Uri.parse(apiUrl), watchUri)) {
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                conn.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
                conn.setRequestProperty("Accept-Language", "ja,en-US;q=0.8,en;q=0.6");
                conn.setRequestProperty("Origin", watchUri.getScheme() + "://" + watchUri.getAuthority());
                conn.setRequestProperty("Referer", watchUri.toString());

                applyHeaders(conn, watchUri);

                try {
                    conn.connect();
                    String body = readBody(conn);
                    storeCookies(conn, watchUri);

                    JSONObject json = new JSONObject(body);
                    watchAuthKey = json.optString("watchAuthKey");

                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }

        private static boolean isWatchSiteUri(Uri target, Uri watchUri) {
            String scheme = target.getScheme();
            String host = target.getHost();
            String watchHost = watchUri.getHost();
            if (scheme == null || host == null || watchHost == null) {
                return false;
            }
            scheme = scheme.toLowerCase(Locale.US);
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return false;
            }
            host = host.toLowerCase(Locale.US);
            watchHost = watchHost.toLowerCase(Locale.US);
            if (host.equals(watchHost)) {
                return true;
            }
            int dot = watchHost.indexOf('.');
            return dot != -1 && host.endsWith(watchHost.substring(dot));
        }

        /**
         * Reads hidden inputs by element id. A missing element leaves its field unchanged, and a
         * flag counts as set only when its value is exactly "1".
         */
        private void parseWatchPage(String html) {
            Document doc = Jsoup.parse(html);

            Element apiUrlElement = doc.getElementById("jsWatchApiUrl");
            if (apiUrlElement != null) {
                apiUrl = apiUrlElement.attr("value");
            }

            Element watchIdElement = doc.getElementById("jsWatchId");
            if (watchIdElement != null) {
                watchId = watchIdElement.attr("value");
            }

            Element isPremiumElement = doc.getElementById("jsIsPremium");
            if (isPremiumElement != null) {
                premium = "1".equals(isPremiumElement.attr("value"));
            }

            Element forceLowElement = doc.getElementById("jsForceLow");
            if (forceLowElement != null) {
                forceLow = "1".equals(forceLowElement.attr("value"));
            }

            // Listed from high to low, so availableQualities[0] is the best level offered. For
            // example, only the middle and low flags set gives {"2","1"}, and these codes are the
            // values sent as "eco".
            String[][] elements = new String[][] {
                { "jsVideoQualityHigh", "4" },
                { "jsVideoQualityMiddle", "2" },
                { "jsVideoQualityLow", "1" },
            };

            List<String> qualities = new ArrayList<String>();

            for (String[] item : elements) {
                Element e = doc.getElementById(item[0]);
                if (e != null && "1".equals(e.attr("value"))) {
                    qualities.add(item[1]);
                }
            }

            availableQualities = qualities.toArray(new String[qualities.size()]);

            // Check if restriction is imposed
            {
                int start, end;

                int i = html.indexOf("視聴制限");
                if (i >= 0) {
                    start = Math.max(0, i - 20);
                    end = Math.min(html.length() - 1, start + "視聴制限".length() + 20);
                }
            }
        }

        private ResolveResult resolveStream(Uri watchUri) throws IOException, URISyntaxException {
            // Used only for the file name; getflv receives the page's own watch id when the page
            // supplied one.
            String originalVideoId = source.extractId(watchUri);

            String validatedVideoId = null;
            if (!TextUtils.isEmpty(watchId)) {
                validatedVideoId = watchId;
            } else {
                validatedVideoId = source.extractId(watchUri);
            }
            if (TextUtils.isEmpty(validatedVideoId)) {
                return ResolveResult.createError(source, ResultCodes.CODE_ERROR, "failed to extract videoId");
            }

            boolean fallbackMode = false;

            // In fallback mode, missing data is tolerated because the fallback request sends only
            // the video id.
            if (TextUtils.isEmpty(watchAuthKey)) {
                if (source.allowFallback) {
                    fallbackMode = true;
                } else {
                    return ResolveResult.createError(source, ResultCodes.CODE_ERROR, "mWatchAuthKey is null");
                }
            }

            // Non-premium accounts always send "1". Premium accounts send the first listed quality
            // unless jsForceLow was "1", so premium with {"4","2","1"} sends "4". With an empty
            // list in fallback mode quality stays null, which is harmless because the fallback
            // parameters omit eco.
            String quality = null;
            if (availableQualities != null && availableQualities.length != 0) {
                quality = availableQualities[0];

                if (premium) {
                    if (forceLow) {
                        quality = "1";
                    }
                } else {
                    quality = "1";
                }
            } else {
                if (source.allowFallback) {
                    fallbackMode = true;
                } else {
                    return ResolveResult.createError(source, ResultCodes.CODE_ERROR, "mAvailableQualities is empty");
                }
            }

            Uri getFlvUri = Uri.parse("http://flapi.nicovideo.jp/api/getflv");

            URL url = new URL(getFlvUri.toString());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);

            conn.setRequestProperty("Connection", "close");

            if (fallbackMode) {
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
                conn.setRequestProperty("Accept", "text/plain, */*; q=0.01");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            }

            conn.setRequestProperty("Accept-Language", "ja,en-US;q=0.8,en;q=0.6");
            conn.setRequestProperty("Origin", watchUri.getScheme() + "://" + watchUri.getAuthority());
            conn.setRequestProperty("Referer", watchUri.toString());

            // Cookies are picked for the flapi host, so only stored cookies whose domain covers
            // flapi.nicovideo.jp, plus the session cookie, are sent.
            applyHeaders(conn, getFlvUri);

            // getOutputStream connects the request, so every request property must already be set
            // here, and the later connect() call has no further effect.
            OutputStream os = conn.getOutputStream();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The two header sets above pair with these two parameter sets; fallback posts only
            // the video id.
            if (fallbackMode) {
                params.add(new BasicNameValuePair("v", validatedVideoId));
            } else {
                params.add(new BasicNameValuePair("device", "iphone3"));
                params.add(new BasicNameValuePair("watch_auth_key", watchAuthKey));
                params.add(new BasicNameValuePair("v", validatedVideoId));
                params.add(new BasicNameValuePair("eco", quality));
            }

            UrlEncodedFormEntity encoder = new UrlEncodedFormEntity(params);
            encoder.writeTo(os);

            os.close();

            try {
                conn.connect();

                String body = readBody(conn);
                storeCookies(conn, getFlvUri);

                String fmt; {
                    Uri rawUrl = Uri.parse("http://example.com/?" + body);
                    fmt = rawUrl.getQueryParameter("url");
                }
                if (TextUtils.isEmpty(fmt)) {
                    return ResolveResult.createError(source, ResultCodes.CODE_ERROR, "failed to parse getflv response");
                }

                Uri videoUri = Uri.parse(fmt);
                String ext = "mp4";
                // The name uses the watch-path id, for example "sm9.mp4"; the extension is fixed
                // whatever the stream format.
                String fileName = originalVideoId + "." + ext;

                Bundle playbackHeaders = new Bundle();

                // An empty header map is passed, so the Cookie value is the jar's cookies for the
                // stream host plus the session cookie. These headers travel with the result for
                // the player's own requests.
                Map<String, List<String>> headers = new HashMap<String, List<String>>();
                String cookieHeader = buildCookieHeader(videoUri, headers);

                playbackHeaders.putString("Cookie", cookieHeader);
                playbackHeaders.putString("User-Agent", userAgent);

                return ResolveResult.create(source, videoUri, fileName, fileName, playbackHeaders);

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Must run before the connection is opened, since request properties cannot change
         * afterwards; the connection's current properties are handed to CookieManager.get.
         */
        private void applyHeaders(HttpURLConnection conn, Uri requestUri) throws IOException, URISyntaxException {
            if (!TextUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("User-Agent", userAgent);
            }

            String cookie = buildCookieHeader(requestUri, conn.getRequestProperties());
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
        }

        /**
         * Each entry of the jar's Cookie list is followed by ';', then the session cookie is
         * appended: entries "a=1" and "b=2" with session "s=3" give "a=1;b=2;s=3". Without a
         * session cookie the trailing ';' is dropped, giving "a=1;b=2".
         */
        private String buildCookieHeader(Uri requestUri, Map<String, List<String>> headers) throws IOException, URISyntaxException {
            URI uri = new URI(requestUri.toString());
            Map<String, List<String>> cookies = cookieManager.get(uri, headers);

            List<String> cookieHeader = cookies.get("Cookie");

            StringBuilder b = new StringBuilder();
            if (cookieHeader != null) {
                for (String cookie : cookieHeader) {
                    b.append(cookie).append(";");
                }
            }

            if (TextUtils.isEmpty(sessionCookie)) {
                return b.substring(0, b.length() - 1);

            } else {
                return b.substring(0, b.length()) + sessionCookie;
            }
        }

        /**
         * Decodes the whole body as UTF-8 whatever charset the response declares, and closes the
         * reader even on failure. getInputStream throws for HTTP error statuses, so those surface
         * as IOException in resolve.
         */
        private String readBody(HttpURLConnection conn) throws IOException {
            StringBuilder b = new StringBuilder();

            Reader unicodeReader = null;

            try {
                unicodeReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                int readChars = 0;
                final int bufsize = 1024;

                char[] buf = new char[bufsize];
                while ((readChars = unicodeReader.read(buf)) >= 0) {
                    b.append(buf, 0, readChars);
                }

            } finally {
                if (unicodeReader != null) {
                    unicodeReader.close();
                }
            }

            return b.toString();
        }

        /**
         * Hands every response header to the jar, which files the Set-Cookie entries under
         * requestUri, so the URI given decides which later requests receive them.
         */
        private void storeCookies(HttpURLConnection conn, Uri requestUri) throws IOException, URISyntaxException {
            Map<String, List<String>> headers = conn.getHeaderFields();
            URI uri = new URI(requestUri.toString());
            cookieManager.put(uri, headers);
        }
    }

    /**
     * A new Work per call keeps each resolution's cookies and scraped fields separate.
     */
    @Override
    public ResolveTask resolveAsync(final Uri sourceUri, ResolveOptions options,
            ResolveCallback callback) {
        return AsyncResolveTask.create(new Work(this, sourceUri), callback);
    }
    
    /**
     * Only the path is examined, so this also works on the sp.nicovideo.jp URIs that Work builds.
     */
    @Override
    public String extractId(Uri videoUri) {
        String path = videoUri.getPath();
        String videoId = null;

        if (path != null) {
            Matcher m = watchPathPattern.matcher(path);
            if (m.find()) {
                videoId = m.group(1);
            }
        }

        return videoId;
    }
}
