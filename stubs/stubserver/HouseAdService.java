// Stand-in for the house-ad servers (common.backflip.AdFetcher, common.ads.flip.FlipAdProvider,
// common.ads.backflip.BackflipClient). It answers from stubs/data/ads/ads.tsv and its images:
//   GET spadv.adserver.example/index.php and /bfad/v1/get   the backflip ads, ads.example/mfad/v1/get
//       the middleflip ads, of the app pkgid on platform (default android): [{"link":..,"img":..}]
//       ([] when there are none)
//   GET <same host>/img/<file>                               an ad's image
//   GET log.example/accesslog.php?site=backflip.<package>    the splash's access log: counts the visit
// Anything else gets 404.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

public class HouseAdService implements StubServer.Service {

    private static final File DIR = new File(StubData.DIR, "ads");

    private final Map<String, Integer> visits = new HashMap<String, Integer>();

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        String host = session.getHeaders().get("host").replaceFirst(":.*", "");
        String path = session.getUri();
        if (path.equals("/accesslog.php") && params.containsKey("site")) {
            return log(params.get("site"));
        }
        if (path.startsWith("/img/")) {
            File image = new File(DIR, path.substring("/img/".length()));
            if (image.getParentFile().equals(DIR) && image.isFile()) {
                return new Response(Response.Status.OK, "image/png", new ByteArrayInputStream(Files.readAllBytes(image.toPath())));
            }
        }
        boolean middleflip = host.equals("ads.example");
        String kind = middleflip ? "middleflip" : "backflip";
        if (middleflip ? path.equals("/mfad/v1/get") : (path.equals("/bfad/v1/get") || path.equals("/index.php"))) {
            String platform = params.containsKey("platform") ? params.get("platform") : "android";
            JsonArray ads = new JsonArray();
            for (StubData.Row row : StubData.table("ads/ads")) {
                if (row.get("kind").equals(kind) && row.get("pkgid").equals(params.get("pkgid")) && row.get("platform").equals(platform)) {
                    JsonObject ad = new JsonObject();
                    ad.addProperty("link", row.get("link"));
                    ad.addProperty("img", "http://" + host + "/img/" + row.get("img"));
                    ads.add(ad);
                }
            }
            return new Response(Response.Status.OK, "application/json", ads.toString());
        }
        return StubServer.text(Response.Status.NOT_FOUND, "no such path " + path);
    }

    private synchronized Response log(String site) {
        Integer count = visits.get(site);
        count = count == null ? 1 : count + 1;
        visits.put(site, count);
        return StubServer.text(Response.Status.OK, site + " " + count);
    }
}
