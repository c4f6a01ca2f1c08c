// Stand-in for YouTube's watch pages at www.youtube.com, as YouTubeExtractor reads them:
// /watch?v=ID answers a page whose player config ("ytplayer.config = {...};") holds the video's
// title and its stream list (args.url_encoded_fmt_stream_map: url-encoded itag, type and url per
// stream). Videos are the youtube rows of stubs/data/videos.tsv; every stream is the video's media
// (StubData.mediaUrl). An id not in the set gets the "unavailable" page, with no player config.
package stubserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import stubserver.StubData.Row;

public class YouTubeWatchService implements StubServer.Service {

    /** The formats each video is listed in: itag and mime type. */
    private static final String[][] FORMATS = {
            {"22", "video/mp4; codecs=\"avc1.64001F, mp4a.40.2\""},
            {"18", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\""},
            {"36", "video/3gpp; codecs=\"mp4v.20.3, mp4a.40.2\""}};

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        if (!"/watch".equals(session.getUri())) {
            return StubServer.text(Response.Status.NOT_FOUND, "no page at " + session.getUri());
        }
        String id = params.get("v");
        Row video = id == null ? null : StubData.find("videos", id);
        if (video == null || !video.get("source").equals("youtube")) {
            return page("Video unavailable", "<p>This video is unavailable.</p>");
        }
        StringBuilder streams = new StringBuilder();
        for (String[] format : FORMATS) {
            if (streams.length() > 0) {
                streams.append(',');
            }
            streams.append("itag=").append(format[0])
                    .append("&type=").append(URLEncoder.encode(format[1], "UTF-8"))
                    .append("&url=").append(URLEncoder.encode(StubData.mediaUrl(id), "UTF-8"));
        }
        JsonObject args = new JsonObject();
        args.addProperty("video_id", id);
        args.addProperty("title", video.get("title"));
        args.addProperty("length_seconds", video.get("duration"));
        args.addProperty("url_encoded_fmt_stream_map", streams.toString());
        JsonObject config = new JsonObject();
        config.add("args", args);
        return page(video.get("title"), "<div id=\"player\"></div>\n<script>var ytplayer = ytplayer || {};"
                + "ytplayer.config = " + config + ";ytplayer.load();</script>");
    }

    private static Response page(String title, String body) {
        return new Response(Response.Status.OK, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>"
                + title + " - YouTube</title></head><body>\n" + body + "\n</body></html>");
    }
}
