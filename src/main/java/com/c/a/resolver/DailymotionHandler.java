/*
 * Turns a Dailymotion video page URL into a direct MP4 stream URL. The video id is the path after
 * /video/. A Worker downloads the embed page for that id and tries each PLAYER_PATTERNS regex in
 * order, then the older "var info" block, and builds a quality-to-URL map from whichever matched.
 * buildResult picks the first preferred quality present, using the caller's list or the default
 * order standard, ld, hq. It returns a ResolveResult whose extras list every format found. Each
 * resolve uses a fresh Worker, so only the static lookup tables are shared between requests.
 */
package com.c.a.resolver;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.app.core.json.JsonWrapper;
import com.app.core.json.WrappedArray;
import com.app.core.json.WrappedObject;
import com.app.core.resolver.task.TaskRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class DailymotionHandler implements ResolverRegistry.Resolver, ResolverRegistry.LegacyResolver, VideoIdParser {
    public static final String QUALITY_LD = "ld";
    public static final String QUALITY_STANDARD = "standard";
    public static final String QUALITY_HQ = "hq";
    public static final String QUALITY_HD = "hd";
    public static final String QUALITY_HD1080 = "hd1080";
    /**
     * Key read by createOptions; its value may be a String array or a single comma-separated
     * String.
     */
    public static final String PREF_FORMATS_KEY = "dailymotion_pref_fmts";
    /**
     * Extras key holding the quality name buildResult chose.
     */
    public static final String FORMAT_KEY = "dailymotion.format";
    /**
     * Extras key for the list of Bundles, one per quality found.
     */
    public static final String AVAILABLE_FORMATS_KEY = "dailymotion.availableFormats";
    public static final String BUNDLE_FORMAT_FIELD = "format";
    /**
     * toBundle stores the stream URL under this key and the quality name under
     * BUNDLE_FORMAT_FIELD.
     */
    public static final String BUNDLE_FORMATS_FIELD = "formats";
    public static String TAG = "DailymotionHandler";
    /**
     * Captures everything after /video/, so the path /video/abc123 gives the id abc123.
     */
    private static final Pattern VIDEO_PATH_PATTERN = Pattern.compile("^/video/(.+)");
    private static final Pattern[] PLAYER_PATTERNS;
    private static final Pattern VAR_INFO_PATTERN;
    /**
     * Maps the legacy var-info JSON keys to quality names, from lowest to highest quality.
     */
    private static List<StreamMapping> STREAM_URL_KEYS;
    /**
     * Maps a height key of the player config's qualities object, such as "720", to its quality
     * name; parseMetadata keeps unmapped keys under their own name.
     */
    private static Map<String, StreamMapping> QUALITY_BY_HEIGHT;
    /**
     * Fallback preference when the options give none; with this order hd and hd1080 are never
     * picked.
     */
    private static String[] DEFAULT_QUALITY_ORDER;

    public DailymotionHandler() {
    }

    public String getProviderName() {
        return "dailymotion";
    }

    /**
     * Requires http or https, a host ending in ".dailymotion.com" and a /video/ path; a bare
     * dailymotion.com host does not match the suffix.
     */
    public boolean canHandle(Uri uri) {
        boolean canHandle = false;
        String schema = uri.getScheme();
        if (schema != null && (schema.equals("http") || schema.equals("https"))) {
            String host = uri.getHost();
            if (host != null && host.endsWith(".dailymotion.com")) {
                String id = this.idFromUri(uri);
                if (id != null) {
                    canHandle = true;
                }
            }
        }

        return canHandle;
    }

    public String extractId(Uri uri) {
        return this.idFromUri(uri);
    }

    private String idFromUri(Uri uri) {
        String id = null;
        String path = uri.getPath();
        if (path != null) {
            Matcher m = VIDEO_PATH_PATTERN.matcher(path);
            if (m.find()) {
                id = m.group(1);
            }
        }

        return id;
    }

    /**
     * A null Bundle gives default options. "hd,hq" becomes ["hd", "hq"]. An empty array or empty
     * string leaves formats null, so the default order applies.
     */
    public ResolveOptions createOptions(Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }

        DailymotionHandler.Options options = new DailymotionHandler.Options();
        String[] formats = extras.getStringArray(PREF_FORMATS_KEY);
        if (formats == null) {
            String str = extras.getString(PREF_FORMATS_KEY);
            if (str != null) {
                formats = TextUtils.split(str, ",");
            }
        }

        if (formats != null && formats.length > 0) {
            options.formats = formats;
        }

        return options;
    }

    /**
     * Runs on the calling thread with no control, so it never counts as cancelled; options must
     * come from createOptions or be null for the cast to succeed.
     */
    public ResolveResult resolve(Uri uri, ResolveOptions options) {
        return (new DailymotionHandler.Worker(this)).resolveVideo(uri, (DailymotionHandler.Options)options);
    }

    /**
     * The Worker gets the TaskRunner control so it can stop after the page download once the task
     * is cancelled.
     */
    public ResolveTask resolveAsync(final Uri uri, final ResolveOptions options, ResolveCallback callback) {
        final DailymotionHandler.Worker w = new DailymotionHandler.Worker(this);
        return TaskRunner.start(new TaskRunner.Task() {
            public ResolveResult run(TaskRunner.Control control) {
                w.setControl(control);
                return w.resolveVideo(uri, (DailymotionHandler.Options) options);
            }
        }, callback);
    }

    static {
        // DOTALL lets the lazy config object span lines. Patterns are tried in array order.
        PLAYER_PATTERNS = new Pattern[]{Pattern.compile("playerV5\\s*=\\s*dmp\\.create\\([^,]+?,\\s*(\\{.+?\\})\\);", Pattern.DOTALL), Pattern.compile("buildPlayer\\((\\{.+?\\})\\);", Pattern.DOTALL), Pattern.compile("var\\s+config\\s*=\\s*(\\{.+?\\});", Pattern.DOTALL)};
        // Legacy fallback, tried only after every PLAYER_PATTERNS entry fails to match; group 1 is
        // the object literal assigned to info.
        VAR_INFO_PATTERN = Pattern.compile("var info = (\\{.*?\\}),$", Pattern.DOTALL);
        STREAM_URL_KEYS = Arrays.asList(new DailymotionHandler.StreamMapping[]{new DailymotionHandler.StreamMapping("stream_h264_ld_url", "ld"), new DailymotionHandler.StreamMapping("stream_h264_url", "standard"), new DailymotionHandler.StreamMapping("stream_h264_hq_url", "hq"), new DailymotionHandler.StreamMapping("stream_h264_hd_url", "hd"), new DailymotionHandler.StreamMapping("stream_h264_hd1080_url", "hd1080")});
        List<DailymotionHandler.StreamMapping> list = Arrays.asList(new DailymotionHandler.StreamMapping[]{new DailymotionHandler.StreamMapping("240", "ld"), new DailymotionHandler.StreamMapping("380", "standard"), new DailymotionHandler.StreamMapping("480", "hq"), new DailymotionHandler.StreamMapping("720", "hd"), new DailymotionHandler.StreamMapping("1080", "hd1080")});
        // Keyed by height string so parseMetadata can look up each qualities key directly.
        QUALITY_BY_HEIGHT = new HashMap();
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            DailymotionHandler.StreamMapping mapping = (DailymotionHandler.StreamMapping) iterator.next();
            QUALITY_BY_HEIGHT.put(mapping.key, mapping);
        }

        DEFAULT_QUALITY_ORDER = new String[]{"standard", "ld", "hq"};
    }

    /**
     * Pairs a source key (a JSON field name or a height) with the quality name it maps to.
     */
    private static class StreamMapping {
        public final String key;
        public final String quality;

        StreamMapping(String key, String quality) {
            this.key = key;
            this.quality = quality;
        }
    }

    /**
     * One playable stream. buildResult returns the chosen stream's url and exports all found
     * streams through toBundle.
     */
    public static class StreamFormat {
        public final String quality;
        public final String url;

        private StreamFormat(String quality, String url) {
            this.quality = quality;
            this.url = url;
        }

        private Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_FORMAT_FIELD, this.quality);
            bundle.putString(BUNDLE_FORMATS_FIELD, this.url);
            return bundle;
        }
    }

    /**
     * formats stays null unless createOptions received a non-empty list.
     */
    private static class Options implements ResolveOptions {
        public String[] formats;

        private Options() {
        }
    }

    /**
     * Per-request state: videoId supplies the result's file name, and preferredFormats steers
     * buildResult.
     */
    private class Worker {
        private DailymotionHandler handler;
        private TaskRunner.Control control;
        private String videoId;
        private String[] preferredFormats;

        private Worker(DailymotionHandler handler) {
            this.handler = handler;
        }

        void setControl(TaskRunner.Control control) {
            this.control = control;
        }

        /**
         * With no control, as in a synchronous resolve, the work never counts as cancelled.
         */
        private boolean isCancelled() {
            return this.control == null ? false : this.control.isCancelled();
        }

        /**
         * Always the http embed page, whatever scheme the input used; appendPath encodes the id as
         * a single path segment.
         */
        private Uri buildEmbedUri(String videoId) {
            return Uri.parse("http://www.dailymotion.com/embed/video/").buildUpon().appendPath(videoId).build();
        }

        /**
         * Returns null rather than an error result when the task was cancelled during the page
         * fetch. A missing id gives ERROR_INVALID_INPUT. No matching config block gives
         * ERROR_NOT_FOUND.
         */
        private ResolveResult resolveVideo(Uri uri, DailymotionHandler.Options options) {
            if (options == null) {
                options = new DailymotionHandler.Options();
            }

            String videoId = this.handler.idFromUri(uri);
            if (videoId == null) {
                return this.fail(ResolveResult.ERROR_INVALID_INPUT, "missing videoId");
            } else {
                this.videoId = videoId;
                this.preferredFormats = options.formats;
                Uri embedUri = this.buildEmbedUri(videoId);
                HttpUtils.HeaderConfig config = new HttpUtils.HeaderConfig(HttpUtils.copyDefaultConfig());
                config.userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.151 Safari/534.16";
                HttpGet get = HttpUtils.createGet(embedUri, config);
                // Cookies that switch the site's family filter off for this page request.
                get.addHeader("Cookie", "family_filter=off");
                get.addHeader("Cookie", "ff=off");
                String html = HttpUtils.fetchText(get);
                // Checked only after the blocking fetch, so a cancel during the download takes
                // effect here.
                if (this.isCancelled()) {
                    return null;
                } else {
                    // try each known player configuration layout before the legacy "var info" block
                    Pattern[] patterns = DailymotionHandler.PLAYER_PATTERNS;
                    int count = patterns.length;

                    for (int i = 0; i < count; ++i) {
                        Pattern p = patterns[i];
                        Matcher m = p.matcher(html);
                        if (m.find()) {
                            // The first matching pattern decides; if its JSON fails to parse, the
                            // later patterns and the var-info block are not tried.
                            return this.parsePlayerConfig(m.group(1));
                        }
                    }

                    Matcher m = DailymotionHandler.VAR_INFO_PATTERN.matcher(html);
                    return m.find() ? this.parseVarInfo(m.group(1)) : this.fail(ResolveResult.ERROR_NOT_FOUND, "var-info not found");
                }
            }
        }

        /**
         * An empty capture becomes "" so that JSONObject throws JSONException, and the result is
         * ERROR_NOT_FOUND like any other parse failure.
         */
        private ResolveResult parsePlayerConfig(String config) {
            try {
                if (TextUtils.isEmpty(config)) {
                    config = "";
                }

                JSONObject json = new JSONObject(config);
                return this.parseMetadata(json);
            } catch (JSONException e) {
                return this.fail(ResolveResult.ERROR_NOT_FOUND, "unable to parse/traverse the playerV5");
            }
        }

        /**
         * Expects metadata.qualities to map a height or label to an array of entries with type and
         * url, and keeps only video/mp4 entries that have a URL. For example
         * {"720":[{"type":"video/mp4","url":u}]} yields hd → u, and an unmapped key such as "auto"
         * is stored as "auto". A later entry for the same quality overwrites an earlier one.
         */
        private ResolveResult parseMetadata(JSONObject data) {
            WrappedObject root = (new JsonWrapper()).wrap(data);
            WrappedObject metadata = root.getObject("metadata");
            String title = metadata.getString("title");
            Map<String, DailymotionHandler.StreamFormat> availableFormats = new HashMap();
            WrappedObject qualities = metadata.getObject("qualities");
            Iterator<String> iterator = qualities.unwrap().keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                WrappedArray list = qualities.getArray(key);
                int count = list.length();

                for (int i = 0; i < count; ++i) {
                    WrappedObject quality = list.getObject(i);
                    String url = quality.getString("url");
                    String type = quality.getString("type");
                    if (!TextUtils.isEmpty(url) && "video/mp4".equals(type)) {
                        DailymotionHandler.StreamMapping mapping = DailymotionHandler.QUALITY_BY_HEIGHT.get(key);
                        if (mapping != null) {
                            String q = mapping.quality;
                            availableFormats.put(q, new DailymotionHandler.StreamFormat(q, url));
                        } else {
                            availableFormats.put(key, new DailymotionHandler.StreamFormat(key, url));
                        }
                    }
                }
            }

            return this.buildResult(availableFormats, title);
        }

        private ResolveResult parseVarInfo(String varInfo) {
            try {
                if (TextUtils.isEmpty(varInfo)) {
                    varInfo = "";
                }

                JSONObject json = new JSONObject(varInfo);
                return this.parseVarInfoJson(json);
            } catch (JSONException e) {
                return this.fail(ResolveResult.ERROR_NOT_FOUND, "unable to parse/traverse the var-info");
            }
        }

        private String[] getPreferredFormats() {
            return this.preferredFormats != null ? this.preferredFormats : DailymotionHandler.DEFAULT_QUALITY_ORDER;
        }

        /**
         * Reads each legacy stream_h264_*_url key and keeps the non-empty ones under their quality
         * name; for example stream_h264_hq_url becomes hq.
         */
        private ResolveResult parseVarInfoJson(JSONObject data) {
            WrappedObject root = (new JsonWrapper()).wrap(data);
            Map<String, DailymotionHandler.StreamFormat> availableFormats = new HashMap();
            Iterator iterator = DailymotionHandler.STREAM_URL_KEYS.iterator();

            while (iterator.hasNext()) {
                DailymotionHandler.StreamMapping mapping = (DailymotionHandler.StreamMapping) iterator.next();
                String url = root.getString(mapping.key);
                if (!TextUtils.isEmpty(url)) {
                    availableFormats.put(mapping.quality, new DailymotionHandler.StreamFormat(mapping.quality, url));
                }
            }

            String title = root.getString("title");
            return this.buildResult(availableFormats, title);
        }

        /**
         * Preference order alone decides. With formats [hd, hq] and only hq and standard found, hq
         * is chosen. If no preferred name is present, the result is ERROR_NOT_FOUND even when
         * other formats exist. The title plus ".mp4" is passed as the result title, and the file
         * name is always videoId.mp4.
         */
        private ResolveResult buildResult(Map<String, DailymotionHandler.StreamFormat> availableFormats, String title) {
            String[] preferred = this.getPreferredFormats();
            int count = preferred.length;

            // first preferred quality that is available wins
            DailymotionHandler.StreamFormat target = null;
            String fileName;
            String url;
            for (int i = 0; i < count; ++i) {
                String key = preferred[i];
                target = availableFormats.get(key);
                if (target != null) {
                    break;
                }
            }

            if (target == null) {
                return this.fail(ResolveResult.ERROR_NOT_FOUND, "unable to find the file url");
            } else {
                url = target.url;
                String format = target.quality;
                if (!TextUtils.isEmpty(title)) {
                    fileName = title + ".mp4";
                } else {
                    fileName = null;
                }

                Bundle extras = new Bundle();
                extras.putString(FORMAT_KEY, format);
                // Lists every found format, chosen or not, in HashMap iteration order, which is
                // unspecified.
                ArrayList<Bundle> list = new ArrayList(availableFormats.size());
                Iterator iterator = availableFormats.values().iterator();

                while (iterator.hasNext()) {
                    DailymotionHandler.StreamFormat fmt = (DailymotionHandler.StreamFormat) iterator.next();
                    list.add(fmt.toBundle());
                }

                extras.putParcelableArrayList(AVAILABLE_FORMATS_KEY, list);
                return ResolveResult.create(this.handler, Uri.parse(url), fileName, this.videoId + ".mp4", extras);
            }
        }

        /**
         * Logs the reason code and message at info level and returns an error result tied to this
         * handler.
         */
        private ResolveResult fail(int reason, String msg) {
            Log.i(DailymotionHandler.TAG, String.format("find failed: %d %s", reason, msg));
            return ResolveResult.createError(this.handler, reason, msg);
        }
    }
}
