// Stand-in for Vimeo's player config at player.vimeo.com, as VimeoResolver reads it:
// /video/ID/config answers JSON with video.title and request.files.h264 holding an sd and a
// mobile stream (no hd), each at the video's media (StubData.mediaUrl). Videos are the vimeo rows
// of stubs/data/videos.tsv; an id not in the set gets 404.
package stubserver;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import stubserver.StubData.Row;

public class VimeoConfigService implements StubServer.Service {

    private static final Pattern PATH = Pattern.compile("/video/(\\d+)/config");
    private static final String[] QUALITIES = {"sd", "mobile"};

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        Matcher path = PATH.matcher(session.getUri());
        Row video = path.matches() ? StubData.find("videos", path.group(1)) : null;
        if (video == null || !video.get("source").equals("vimeo")) {
            return StubServer.text(Response.Status.NOT_FOUND, "no video at " + session.getUri());
        }
        JsonObject h264 = new JsonObject();
        for (String quality : QUALITIES) {
            JsonObject stream = new JsonObject();
            stream.addProperty("url", StubData.mediaUrl(path.group(1)));
            h264.add(quality, stream);
        }
        JsonObject files = new JsonObject();
        files.add("h264", h264);
        JsonObject request = new JsonObject();
        request.add("files", files);
        JsonObject about = new JsonObject();
        about.addProperty("id", Long.parseLong(path.group(1)));
        about.addProperty("title", video.get("title"));
        about.addProperty("duration", video.getLong("duration"));
        JsonObject config = new JsonObject();
        config.add("request", request);
        config.add("video", about);
        return new Response(Response.Status.OK, "application/json", config.toString());
    }
}
