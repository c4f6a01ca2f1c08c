// Stand-in for the Dailymotion API at api.dailymotion.com, with the paths and fields that the app's
// DailymotionSearchRequest and VideoRequest ask for: /videos (search, sort, country, channel,
// owner, filters=featured, created_after), /video/ID and /video/ID/related (videos of the same
// owner or with a shared tag), paged by page and limit, each video with the fields named in
// "fields". Answers come from the dailymotion rows of stubs/data/videos.tsv and channels.tsv: the
// owner is the channel, "featured" is a tag, every video of the set is in the "music" channel, and
// the visited sorts order by the views of all time (the set has no views per period).
package stubserver;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import stubserver.StubData.Row;

public class DailymotionService implements StubServer.Service {

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        String uri = session.getUri();
        if (uri.equals("/videos")) {
            List<Row> found = new ArrayList<Row>();
            for (Row video : StubData.videos("dailymotion")) {
                if (matches(video, params)) {
                    found.add(video);
                }
            }
            sort(found, params.get("sort"));
            return page(found, params);
        }
        String[] parts = uri.split("/");
        Row video = parts.length >= 3 && parts[1].equals("video") ? StubData.find("videos", parts[2]) : null;
        if (video == null || !video.get("source").equals("dailymotion")) {
            return error(Response.Status.NOT_FOUND, "no video at " + uri);
        }
        if (parts.length == 3) {
            return json(fields(video, params));
        }
        if (parts.length == 4 && parts[3].equals("related")) {
            List<Row> found = new ArrayList<Row>();
            for (Row other : StubData.videos("dailymotion")) {
                if (!other.get("id").equals(video.get("id")) && (other.get("channelId").equals(video.get("channelId"))
                        || !Collections.disjoint(other.getList("tags"), video.getList("tags")))) {
                    found.add(other);
                }
            }
            return page(found, params);
        }
        return error(Response.Status.NOT_FOUND, "no API at " + uri);
    }

    private static boolean matches(Row video, Map<String, String> params) throws IOException {
        String search = params.get("search");
        if (search != null && !video.hasWords(search, "")) {
            return false;
        }
        String country = params.get("country");
        if (country != null && !video.getList("regions").contains(country.toUpperCase(Locale.US))) {
            return false;
        }
        if (params.get("channel") != null && !params.get("channel").equals("music")) {
            return false;
        }
        if (params.get("owner") != null && !params.get("owner").equals(video.get("channelId"))) {
            return false;
        }
        if (params.get("filters") != null && params.get("filters").contains("featured")
                && !video.getList("tags").contains("featured")) {
            return false;
        }
        String after = params.get("created_after");
        return after == null || !Instant.parse(video.get("publishedAt")).isBefore(Instant.parse(after.replace(' ', 'T') + "Z"));
    }

    /** relevance keeps the data set's order. */
    private static void sort(List<Row> rows, final String sort) {
        Collections.sort(rows, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                if ("recent".equals(sort)) {
                    return b.get("publishedAt").compareTo(a.get("publishedAt"));
                } else if (sort != null && sort.startsWith("visited")) {
                    return Long.compare(b.getLong("views"), a.getLong("views"));
                } else if ("rated".equals(sort)) {
                    return Long.compare(b.getLong("likes"), a.getLong("likes"));
                }
                return 0;
            }
        });
    }

    private static Response page(List<Row> found, Map<String, String> params) throws IOException {
        int page = params.get("page") == null ? 1 : Integer.parseInt(params.get("page"));
        // The limit is used as given with no upper bound, whereas the Dailymotion API refuses a
        // limit above 100.
        int limit = params.get("limit") == null ? 10 : Integer.parseInt(params.get("limit"));
        int start = Math.min((page - 1) * limit, found.size());
        JsonArray list = new JsonArray();
        for (Row video : found.subList(start, Math.min(start + limit, found.size()))) {
            list.add(fields(video, params));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("page", page);
        answer.addProperty("limit", limit);
        answer.addProperty("total", found.size());
        answer.addProperty("has_more", start + limit < found.size());
        answer.add("list", list);
        return json(answer);
    }

    /** The fields of a video that the request names (id and title when it names none). */
    private static JsonObject fields(Row video, Map<String, String> params) throws IOException {
        String names = params.get("fields") == null ? "id,title" : params.get("fields");
        Row owner = StubData.find("channels", video.get("channelId"));
        long created = Instant.parse(video.get("publishedAt")).getEpochSecond();
        JsonObject object = new JsonObject();
        for (String name : names.split(",")) {
            if (name.equals("id") || name.equals("title") || name.equals("description")) {
                object.addProperty(name, video.get(name));
            } else if (name.equals("owner.id")) {
                object.addProperty(name, video.get("channelId"));
            } else if (name.equals("owner.screenname")) {
                object.addProperty(name, owner == null ? video.get("channelId") : owner.get("title"));
            } else if (name.equals("duration")) {
                object.addProperty(name, video.getLong("duration"));
            } else if (name.equals("views_total")) {
                object.addProperty(name, video.getLong("views"));
            } else if (name.equals("thumbnail_120_url")) {
                object.addProperty(name, "https://s2.dmcdn.net/" + video.get("id") + "/x120");
            } else if (name.equals("created_time") || name.equals("modified_time")) {
                object.addProperty(name, created);
            }
        }
        return object;
    }

    private static Response json(JsonObject answer) {
        return new Response(Response.Status.OK, "application/json; charset=UTF-8", answer.toString());
    }

    private static Response error(Response.Status status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status.getRequestStatus());
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return new Response(status, "application/json; charset=UTF-8", answer.toString());
    }
}
