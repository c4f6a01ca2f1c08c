// Stand-in for the artist catalog server (catalog.example) that ChannelListRequest reads:
//   GET /artist/?lang=<language>&japanese_only=<0|1>
// answers [{"name","initial"}] from stubs/data/catalog/artists.tsv: in Japanese (lang=ja) an
// artist's Japanese name and initial where it has them; japanese_only=1 keeps the Japanese
// artists; sorted by initial, then name.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import stubserver.StubData.Row;

public class CatalogService implements StubServer.Service {

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        if (!session.getUri().equals("/artist/")) {
            return StubServer.text(Response.Status.NOT_FOUND, "no such path " + session.getUri());
        }
        boolean japanese = "ja".equals(params.get("lang"));
        boolean japaneseOnly = "1".equals(params.get("japanese_only"));
        List<String[]> artists = new ArrayList<String[]>();
        for (Row artist : StubData.table("catalog/artists")) {
            if (japaneseOnly && !artist.get("japanese").equals("1")) {
                continue;
            }
            if (japanese && !artist.get("name_ja").isEmpty()) {
                artists.add(new String[] { artist.get("initial_ja"), artist.get("name_ja") });
            } else {
                artists.add(new String[] { artist.get("initial"), artist.get("name") });
            }
        }
        Collections.sort(artists, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int byInitial = a[0].compareTo(b[0]);
                return byInitial != 0 ? byInitial : a[1].compareTo(b[1]);
            }
        });
        JsonArray answer = new JsonArray();
        for (String[] artist : artists) {
            JsonObject item = new JsonObject();
            item.addProperty("name", artist[1]);
            item.addProperty("initial", artist[0]);
            answer.add(item);
        }
        return new Response(Response.Status.OK, "application/json; charset=UTF-8", answer.toString());
    }
}
