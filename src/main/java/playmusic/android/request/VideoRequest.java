/*
 * Fetches one Dailymotion video by id with GET and parses the reply into a VideoInfo. The builder
 * puts the id in the path, asks for a field list, and gives a DailymotionClient the same field
 * names so parsing matches the response.
 */
package playmusic.android.request;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import playmusic.android.feed.DailymotionClient;
import playmusic.android.model.VideoInfo;

public class VideoRequest extends Request {

    private static final String TAG = VideoRequest.class.getSimpleName();

    private Response.Listener<VideoInfo> listener;
    /**
     * Built by VideoBuilder with fieldNames matching the requested fields.
     */
    private DailymotionClient parser;

    @Override
    protected void deliverResponse(Object o) {
        deliverVideo((VideoInfo) o);
    }

    public VideoRequest(String url, Response.Listener<VideoInfo> listener, Response.ErrorListener errorListener, DailymotionClient parser) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.parser = parser;
    }

    @Override
    protected Response<VideoInfo> parseNetworkResponse(NetworkResponse networkResponse) {
        // Any exception gives a ParseError, which reaches the error listener.
        Response ret = null;
        try {
            String charset = HttpHeaderParser.parseCharset(networkResponse.headers);
            // Falls back to UTF-8 when no charset is found in the headers.
            if (charset == null) {
                charset = "UTF-8";
            }
            String jsonString = new String(networkResponse.data, charset);
            VideoInfo info = parser.parseVideo(jsonString);
            ret = Response.success(info, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (Exception e) {
            ret = Response.error(new ParseError(e));
        }
        return ret;
    }

    protected void deliverVideo(VideoInfo info) {
        listener.onResponse(info);
    }

    public static class VideoBuilder implements RequestBuilder {
        public static final String BASE_URL = "https://api.dailymotion.com/video";

        /**
         * Added as one path segment, so appendPath percent-encodes any reserved characters.
         */
        public String videoId;

        /**
         * The same default list the search builder uses.
         */
        public String[] fields = new String[]{
                "id", "title", "owner.id", "owner.screenname", "duration", "thumbnail_120_url",
                "views_total", "description", "created_time", "modified_time"};

        // listener
        public Response.Listener<VideoInfo> listener;

        // error listener
        public Response.ErrorListener errorListener;

        public VideoBuilder(String videoId, Response.Listener<VideoInfo> listener, Response.ErrorListener errorListener) {
            this.videoId = videoId;
            this.listener = listener;
            this.errorListener = errorListener;
        }

        @Override
        public Request<?> build() {
            Uri.Builder urlBuilder = Uri.parse(BASE_URL).buildUpon()
                    .appendPath(videoId);

            // A null or empty list sends no fields parameter and leaves the parser's default field
            // names in place; the same test guards both steps.
            if (fields != null && fields.length > 0) {
                urlBuilder.appendQueryParameter("fields", TextUtils.join(",", fields));
            }
            DailymotionClient parser = new DailymotionClient();
            if (fields != null && fields.length > 0) {
                parser.fieldNames = fields;
            }
            return new VideoRequest(urlBuilder.build().toString(), listener, errorListener, parser);
        }
    }
}
