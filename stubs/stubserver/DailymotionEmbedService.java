// Stand-in for Dailymotion's embed pages at www.dailymotion.com, as DailymotionHandler reads them:
// /embed/video/ID answers a page whose player config ("var config = {...};") holds the video's
// title and its qualities (240, 380 and 480, that is ld, standard and hq), each an mp4 at the
// video's media (StubData.mediaUrl). Videos are the dailymotion rows of stubs/data/videos.tsv; an
// id not in the set gets a page with no player config.
package stubserver;

import java.io.IOException;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import stubserver.StubData.Row;

public class DailymotionEmbedService implements StubServer.Service {

    private static final String PREFIX = "/embed/video/";
    private static final String[] HEIGHTS = {"240", "380", "480"};

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        String uri = session.getUri();
        String id = uri.startsWith(PREFIX) ? uri.substring(PREFIX.length()) : "";
        Row video = StubData.find("videos", id);
        if (video == null || !video.get("source").equals("dailymotion")) {
            return StubServer.text(Response.Status.NOT_FOUND, "no video at " + uri);
        }
        JsonObject qualities = new JsonObject();
        for (String height : HEIGHTS) {
            JsonObject stream = new JsonObject();
            stream.addProperty("type", "video/mp4");
            // Every quality points at the same file, unlike Dailymotion's separate stream for each
            // quality.
            stream.addProperty("url", StubData.mediaUrl(id));
            JsonArray list = new JsonArray();
            list.add(stream);
            qualities.add(height, list);
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("id", id);
        metadata.addProperty("title", video.get("title"));
        metadata.add("qualities", qualities);
        JsonObject config = new JsonObject();
        config.add("metadata", metadata);
        return new Response(Response.Status.OK, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>"
                + video.get("title") + "</title></head><body>\n<script>\nvar config = " + config
                + ";\n</script>\n</body></html>");
    }
}
