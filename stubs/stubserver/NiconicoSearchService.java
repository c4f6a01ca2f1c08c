// Stand-in for Niconico's search API and ranking RSS, as NicoSearchRequest with NicoApiParser and
// NicoRssParser read them:
// - api.search.nicovideo.jp POST /api/ with a JSON body (query, search fields, filters of type
//   equal or range, sort_by, order, from, size): one JSON object a line, a "stats" line with the
//   total, a "hits" line with the page's videos (the fields of "join"), and an end-of-stream line.
// - www.nicovideo.jp /ranking/TYPE/PERIOD/all?rss=2.0 (NiconicoService hands it on): the RSS of the
//   videos published within the period (hourly, daily, weekly, monthly, total) before the newest
//   video of the set, best first by TYPE: view (views), res (comments), mylist, or fav (views +
//   comments + 20 * mylists); each item's description holds the nico-* details.
// Videos are the niconico rows of stubs/data/videos.tsv: view_counter is views, comment_counter
// likes and mylist_counter favorites.
package stubserver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import stubserver.StubData.Row;

public class NiconicoSearchService implements StubServer.Service {

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        if (!session.getUri().equals("/api/") || session.getMethod() != NanoHTTPD.Method.POST) {
            return StubServer.text(Response.Status.NOT_FOUND, "no API at " + session.getUri());
        }
        Map<String, String> files = new HashMap<String, String>();
        try {
            session.parseBody(files);
        } catch (NanoHTTPD.ResponseException e) {
            return StubServer.text(e.getStatus(), e.getMessage());
        }
        JsonObject body = new JsonParser().parse(files.get("postData")).getAsJsonObject();
        List<Row> found = new ArrayList<Row>();
        for (Row video : StubData.videos("niconico")) {
            if (matches(video, body)) {
                found.add(video);
            }
        }
        if (body.has("sort_by")) {
            final String field = body.get("sort_by").getAsString();
            final int order = body.has("order") && body.get("order").getAsString().equals("asc") ? 1 : -1;
            Collections.sort(found, new Comparator<Row>() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(Row a, Row b) {
                    return order * ((Comparable) value(a, field)).compareTo(value(b, field));
                }
            });
        }
        int from = body.has("from") ? body.get("from").getAsInt() : 0;
        int size = body.has("size") ? body.get("size").getAsInt() : 10;
        JsonArray join = body.has("join") ? body.getAsJsonArray("join") : new JsonArray();
        JsonArray hits = new JsonArray();
        for (Row video : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
            JsonObject hit = new JsonObject();
            for (JsonElement field : join) {
                Comparable<?> value = value(video, field.getAsString());
                if (value instanceof Long) {
                    hit.addProperty(field.getAsString(), (Long) value);
                } else {
                    hit.addProperty(field.getAsString(), (String) value);
                }
            }
            hits.add(hit);
        }
        JsonObject total = new JsonObject();
        total.addProperty("service", "video");
        total.addProperty("total", found.size());
        JsonArray totals = new JsonArray();
        totals.add(total);
        StringBuilder answer = new StringBuilder();
        answer.append(line("stats", totals)).append('\n').append(line("hits", hits)).append('\n');
        JsonObject end = new JsonObject();
        end.addProperty("type", "hits");
        end.addProperty("endofstream", true);
        answer.append(end).append('\n');
        return new Response(Response.Status.OK, "application/json; charset=UTF-8", answer.toString());
    }

    private static JsonObject line(String type, JsonArray values) {
        JsonObject line = new JsonObject();
        line.addProperty("dqnid", "stub");
        line.addProperty("type", type);
        line.add("values", values);
        return line;
    }

    /** Each word of the query is in the title, description or tags, and each filter holds. */
    private static boolean matches(Row video, JsonObject body) {
        // The body's "search" fields are never read, so the query is matched the same way whatever
        // fields the request names, unlike Niconico's search API, which looks for the query only
        // in the fields listed there.
        if (body.has("query") && !video.hasWords(body.get("query").getAsString(), "")) {
            return false;
        }
        if (body.has("filters")) {
            for (JsonElement element : body.getAsJsonArray("filters")) {
                JsonObject filter = element.getAsJsonObject();
                String field = filter.get("field").getAsString();
                if (filter.get("type").getAsString().equals("equal")) {
                    if (compare(video, field, filter.get("value")) != 0) {
                        return false;
                    }
                } else {
                    int low = compare(video, field, filter.get("from"));
                    int high = compare(video, field, filter.get("to"));
                    boolean lower = filter.has("include_lower") && filter.get("include_lower").getAsBoolean();
                    boolean upper = filter.has("include_upper") && filter.get("include_upper").getAsBoolean();
                    if (low < 0 || (low == 0 && !lower) || high > 0 || (high == 0 && !upper)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static int compare(Row video, String field, JsonElement bound) {
        Comparable<?> value = value(video, field);
        if (value instanceof Long) {
            return ((Long) value).compareTo(bound.getAsLong());
        }
        return ((String) value).compareTo(bound.getAsString());
    }

    /** A field of the search API: a number, or a string (start_time as yyyy-MM-dd HH:mm:ss). */
    private static Comparable<?> value(Row video, String field) {
        if (field.equals("cmsid")) {
            return video.get("id");
        } else if (field.equals("view_counter")) {
            return video.getLong("views");
        } else if (field.equals("comment_counter")) {
            return video.getLong("likes");
        } else if (field.equals("mylist_counter")) {
            return video.getLong("favorites");
        } else if (field.equals("length_seconds")) {
            return video.getLong("duration");
        } else if (field.equals("start_time")) {
            return format("yyyy-MM-dd HH:mm:ss", video);
        } else if (field.equals("thumbnail_url")) {
            return thumbnail(video);
        }
        return video.get(field);
    }

    private static String format(String pattern, Row video) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(Date.from(Instant.parse(video.get("publishedAt"))));
    }

    private static String thumbnail(Row video) {
        return "http://tn-skr1.smilevideo.jp/smile?i=" + video.get("id").replaceAll("\\D", "");
    }

    /** The ranking RSS at www.nicovideo.jp/ranking/TYPE/PERIOD/all. */
    static Response ranking(String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length < 4) {
            return StubServer.text(Response.Status.NOT_FOUND, "no ranking at " + path);
        }
        final String type = parts[2];
        String period = parts[3];
        long seconds = period.equals("hourly") ? 3600 : period.equals("daily") ? 86400 : period.equals("weekly")
                ? 7 * 86400 : period.equals("monthly") ? 30 * 86400 : Long.MAX_VALUE / 2;
        List<Row> videos = StubData.videos("niconico");
        Instant newest = Instant.EPOCH;
        for (Row video : videos) {
            Instant published = Instant.parse(video.get("publishedAt"));
            newest = published.isAfter(newest) ? published : newest;
        }
        List<Row> found = new ArrayList<Row>();
        for (Row video : videos) {
            if (newest.getEpochSecond() - Instant.parse(video.get("publishedAt")).getEpochSecond() < seconds) {
                found.add(video);
            }
        }
        Collections.sort(found, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                return Long.compare(score(b, type), score(a, type));
            }
        });
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Ranking " + type + " " + period + "</title>");
        for (Row video : found) {
            long duration = video.getLong("duration");
            String length = (duration >= 3600 ? duration / 3600 + ":" + String.format("%02d", duration % 3600 / 60)
                    : String.valueOf(duration / 60)) + ":" + String.format("%02d", duration % 60);
            String details = "<p class=\"nico-thumbnail\"><img src=\"" + thumbnail(video) + "\"/></p>"
                    + "<p class=\"nico-description\">" + video.get("description") + "</p>"
                    + "<strong class=\"nico-info-length\">" + length + "</strong>"
                    + "<strong class=\"nico-info-total-view\">" + String.format(Locale.US, "%,d", video.getLong("views")) + "</strong>"
                    + "<strong class=\"nico-info-total-res\">" + String.format(Locale.US, "%,d", video.getLong("likes")) + "</strong>"
                    + "<strong class=\"nico-info-total-mylist\">" + String.format(Locale.US, "%,d", video.getLong("favorites")) + "</strong>";
            rss.append("<item><title>").append(video.get("title")).append("</title><link>http://www.nicovideo.jp/watch/")
                    .append(video.get("id")).append("</link><pubDate>").append(format("EEE, dd MMM yyyy HH:mm:ss zzz", video))
                    .append("</pubDate><description><![CDATA[").append(details).append("]]></description></item>");
        }
        rss.append("</channel></rss>");
        return new Response(Response.Status.OK, "application/rss+xml; charset=utf-8", rss.toString());
    }

    private static long score(Row video, String type) {
        if (type.equals("view")) {
            return video.getLong("views");
        } else if (type.equals("res")) {
            return video.getLong("likes");
        } else if (type.equals("mylist")) {
            return video.getLong("favorites");
        }
        return video.getLong("views") + video.getLong("likes") + 20 * video.getLong("favorites");
    }
}
