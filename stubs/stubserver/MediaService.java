// Stand-in for the video hosts that serve the streams a resolver finds: at
// http(s)://media.example/video/<id>.mp4 it serves the data set's tiny mp4 (stubs/data/media.mp4)
// for every video id of stubs/data/videos.tsv, whole or as the byte range a Range header asks for.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

public class MediaService implements StubServer.Service {

    private static final Pattern PATH = Pattern.compile("/video/([^/]+)\\.mp4");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        Matcher path = PATH.matcher(session.getUri());
        if (!path.matches() || StubData.find("videos", path.group(1)) == null) {
            return StubServer.text(Response.Status.NOT_FOUND, "no video at " + session.getUri());
        }
        byte[] media = Files.readAllBytes(StubData.media().toPath());
        int from = 0;
        int to = media.length - 1;
        String range = session.getHeaders().get("range");
        Matcher bytes = range == null ? null : RANGE.matcher(range.trim());
        if (bytes != null && bytes.matches() && !(bytes.group(1).isEmpty() && bytes.group(2).isEmpty())) {
            if (bytes.group(1).isEmpty()) {
                // "bytes=-n": the last n bytes
                from = Math.max(0, media.length - Integer.parseInt(bytes.group(2)));
            } else {
                from = Integer.parseInt(bytes.group(1));
                if (!bytes.group(2).isEmpty()) {
                    to = Math.min(to, Integer.parseInt(bytes.group(2)));
                }
            }
            // A range such as bytes=5-3 also gets 416 here, while HTTP says to ignore that invalid
            // header and send the whole file.
            if (from > to) {
                Response response = StubServer.text(Response.Status.RANGE_NOT_SATISFIABLE, "");
                response.addHeader("Content-Range", "bytes */" + media.length);
                return response;
            }
        } else {
            bytes = null;
        }
        Response response = new Response(bytes == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                "video/mp4", new ByteArrayInputStream(Arrays.copyOfRange(media, from, to + 1)));
        response.addHeader("Accept-Ranges", "bytes");
        if (bytes != null) {
            response.addHeader("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
        }
        return response;
    }
}
