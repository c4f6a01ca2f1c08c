// Stand-in for the thumbnail hosts of the data set's videos: i.ytimg.com (/vi/ID/default.jpg),
// s2.dmcdn.net (/ID/x120) and tn-skr1.smilevideo.jp (/smile?i=NUMBER). A video of
// stubs/data/videos.tsv gets one plain placeholder image, stubs/data/thumbnail.png; another gets 404.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import stubserver.StubData.Row;

public class ThumbnailService implements StubServer.Service {

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        String uri = session.getUri();
        for (Row video : StubData.table("videos")) {
            String id = video.get("id");
            if (uri.equals("/vi/" + id + "/default.jpg") || uri.equals("/" + id + "/x120")
                    || (uri.equals("/smile") && id.replaceAll("\\D", "").equals(params.get("i")))) {
                File image = new File(StubData.DIR, "thumbnail.png");
                return new Response(Response.Status.OK, "image/png", new ByteArrayInputStream(Files.readAllBytes(image.toPath())));
            }
        }
        return StubServer.text(Response.Status.NOT_FOUND, "no image at " + uri);
    }
}
