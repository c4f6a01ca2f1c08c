// Stand-in for the music ranking server (ranking.example) that RankingRequest reads:
//   GET /data/mrank/<cc>.json                 a country's chart
//   GET /data/mrank/mcgenre.<cc>.<genre>.json  a country's chart of one genre code
//   GET /data/mrank.year/<year>.json          a year's chart, all countries
//   GET /image/<id>.png                       a track's image: the data set's placeholder, thumbnail.png
// A chart is {"item":[{"rank","title","artist","image":{"60":url}}]}: the tracks of
// stubs/data/ranking/tracks.tsv that match, most played first, ranked from 1. A country with no
// tracks has an empty chart.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import stubserver.StubData.Row;

public class RankingService implements StubServer.Service {
    private static final Pattern COUNTRY = Pattern.compile("/data/mrank/([a-z]{2})\\.json");
    private static final Pattern GENRE = Pattern.compile("/data/mrank/mcgenre\\.([a-z]{2})\\.(\\d+)\\.json");
    private static final Pattern YEAR = Pattern.compile("/data/mrank\\.year/(\\d{4})\\.json");
    private static final Pattern IMAGE = Pattern.compile("/image/(\\w+)\\.png");

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        String path = session.getUri();
        Matcher country = COUNTRY.matcher(path);
        if (!country.matches()) {
            country = GENRE.matcher(path);
        }
        Matcher year = YEAR.matcher(path);
        Matcher image = IMAGE.matcher(path);
        List<Row> chart = new ArrayList<Row>();
        if (country.matches()) {
            String cc = country.group(1).toUpperCase(Locale.US);
            String genre = country.groupCount() > 1 ? country.group(2) : null;
            for (Row track : StubData.table("ranking/tracks")) {
                if (track.getList("countries").contains(cc) && (genre == null || track.get("genre").equals(genre))) {
                    chart.add(track);
                }
            }
        } else if (year.matches()) {
            for (Row track : StubData.table("ranking/tracks")) {
                if (track.get("year").equals(year.group(1))) {
                    chart.add(track);
                }
            }
        } else if (image.matches() && StubData.find("ranking/tracks", image.group(1)) != null) {
            return image();
        } else {
            return StubServer.text(Response.Status.NOT_FOUND, "no such path " + path);
        }
        Collections.sort(chart, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                return Long.compare(b.getLong("plays"), a.getLong("plays"));
            }
        });
        JsonArray items = new JsonArray();
        for (Row track : chart) {
            JsonObject item = new JsonObject();
            item.addProperty("rank", items.size() + 1);
            item.addProperty("title", track.get("title"));
            item.addProperty("artist", track.get("artist"));
            JsonObject images = new JsonObject();
            images.addProperty("60", "http://ranking.example/image/" + track.get("id") + ".png");
            item.add("image", images);
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("item", items);
        return new Response(Response.Status.OK, "application/json; charset=UTF-8", answer.toString());
    }

    private static Response image() throws IOException {
        File image = new File(StubData.DIR, "thumbnail.png");
        return new Response(Response.Status.OK, "image/png", new ByteArrayInputStream(Files.readAllBytes(image.toPath())));
    }
}
