// Stand-in for the YouTube Data API v3 at www.googleapis.com, with the paths and fields that the
// app's VideoListRequest and YouTubeSearchUrls ask for: /youtube/v3/videos (by id, or the
// mostPopular chart of a region) and /youtube/v3/search (by q, relatedToVideoId or channelId, of
// type video and/or channel, in an order, of a videoDuration, published after or before a time),
// paged by pageToken. Answers come from the youtube rows of stubs/data/videos.tsv and channels.tsv.
package stubserver;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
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

public class YouTubeService implements StubServer.Service {

    /** A page token names the index of the page's first item. */
    private static final String TOKEN_PREFIX = "CAUQ";

    @Override
    public Response serve(IHTTPSession session, Map<String, String> params) throws IOException {
        if ("/youtube/v3/videos".equals(session.getUri())) {
            return videos(params);
        }
        if ("/youtube/v3/search".equals(session.getUri())) {
            return search(params);
        }
        return error(Response.Status.NOT_FOUND, "notFound", "no API at " + session.getUri());
    }

    private Response videos(Map<String, String> params) throws IOException {
        List<Row> found = new ArrayList<Row>();
        if (params.get("id") != null) {
            for (String id : params.get("id").split(",")) {
                Row video = StubData.find("videos", id.trim());
                if (video != null && video.get("source").equals("youtube")) {
                    found.add(video);
                }
            }
            // a lookup by id answers in one page, however many ids it names
            params.put("maxResults", String.valueOf(found.size()));
        } else if ("mostPopular".equals(params.get("chart"))) {
            String region = params.get("regionCode");
            for (Row video : StubData.videos("youtube")) {
                if (region == null || video.getList("regions").contains(region.toUpperCase(Locale.US))) {
                    found.add(video);
                }
            }
            sort(found, "viewCount");
        } else {
            return error(Response.Status.BAD_REQUEST, "missingRequiredParameter", "No filter selected: id or chart.");
        }
        return page(found, params, true);
    }

    private Response search(Map<String, String> params) throws IOException {
        String type = params.get("type") == null ? "video,channel" : params.get("type");
        String query = params.get("q") == null ? "" : params.get("q").toLowerCase(Locale.US).trim();
        String channelId = params.get("channelId");
        Row related = null;
        if (params.get("relatedToVideoId") != null) {
            related = StubData.find("videos", params.get("relatedToVideoId"));
            if (related == null) {
                return error(Response.Status.NOT_FOUND, "videoNotFound", "No video " + params.get("relatedToVideoId"));
            }
            type = "video";
        }
        List<Row> found = new ArrayList<Row>();
        if (type.contains("channel") && related == null) {
            for (Row channel : StubData.table("channels")) {
                if (channel.get("source").equals("youtube") && (channelId == null || channelId.equals(channel.get("id")))
                        && matches(channel, query)) {
                    found.add(channel);
                }
            }
        }
        if (type.contains("video")) {
            for (Row video : StubData.videos("youtube")) {
                if ((channelId == null || channelId.equals(video.get("channelId"))) && matches(video, query)
                        && (related == null || isRelated(video, related)) && isWithin(video, params)) {
                    found.add(video);
                }
            }
        }
        sort(found, params.get("order") == null ? "relevance" : params.get("order"));
        return page(found, params, false);
    }

    /** Each word of the query is in the title, description, tags or channel title. */
    private static boolean matches(Row row, String query) throws IOException {
        Row channel = channelOf(row);
        return row.hasWords(query, channel == null ? "" : channel.get("title"));
    }

    /**
     * The video's length is in videoDuration (short: under 4 minutes, medium: 4 to 20, long: over
     * 20) and its upload time between publishedAfter and publishedBefore (RFC 3339), where given.
     */
    private static boolean isWithin(Row video, Map<String, String> params) {
        long seconds = video.getLong("duration");
        String duration = params.get("videoDuration");
        if (("short".equals(duration) && seconds >= 240) || ("medium".equals(duration) && (seconds < 240 || seconds > 1200))
                || ("long".equals(duration) && seconds <= 1200)) {
            return false;
        }
        Instant published = Instant.parse(video.get("publishedAt"));
        return (params.get("publishedAfter") == null || !published.isBefore(Instant.parse(params.get("publishedAfter"))))
                && (params.get("publishedBefore") == null || published.isBefore(Instant.parse(params.get("publishedBefore"))));
    }

    /** Another video of the same channel, or one that shares a tag. */
    private static boolean isRelated(Row video, Row other) {
        return !video.get("id").equals(other.get("id")) && (video.get("channelId").equals(other.get("channelId"))
                || !Collections.disjoint(video.getList("tags"), other.getList("tags")));
    }

    /** relevance keeps the data set's order; channels have no counts and sort as 0. */
    private static void sort(List<Row> rows, final String order) {
        Collections.sort(rows, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                if ("date".equals(order)) {
                    return b.get("publishedAt").compareTo(a.get("publishedAt"));
                } else if ("viewCount".equals(order)) {
                    return Long.compare(b.getLong("views"), a.getLong("views"));
                } else if ("rating".equals(order)) {
                    // rating here sorts by the likes column alone, highest first, where the real
                    // API sorts by the videos' rating.
                    return Long.compare(b.getLong("likes"), a.getLong("likes"));
                } else if ("title".equals(order)) {
                    return a.get("title").compareToIgnoreCase(b.get("title"));
                }
                // relevance, and any order not named above, keeps the data set's order, where the
                // real API ranks by relevance; Collections.sort is stable, so rows that compare
                // equal also stay in file order.
                return 0;
            }
        });
    }

    private Response page(List<Row> found, Map<String, String> params, boolean videoResource) throws IOException {
        int max = params.get("maxResults") == null ? 5 : Integer.parseInt(params.get("maxResults"));
        int start = 0;
        String token = params.get("pageToken");
        if (token != null) {
            if (!token.startsWith(TOKEN_PREFIX)) {
                return error(Response.Status.BAD_REQUEST, "invalidPageToken", "The page token is invalid.");
            }
            // Unlike the real API, whose page tokens are opaque strings, a token here is
            // TOKEN_PREFIX followed by the index of the page's first item, so CAUQ10 with the
            // default 5 results per page gives items 10 to 14 and a nextPageToken of CAUQ15 when
            // more remain.
            start = Integer.parseInt(token.substring(TOKEN_PREFIX.length()));
        }
        JsonObject answer = new JsonObject();
        if (start + max < found.size()) {
            answer.addProperty("nextPageToken", TOKEN_PREFIX + (start + max));
        }
        JsonObject pageInfo = new JsonObject();
        // This is the exact count of matches, where the real API gives an estimate.
        pageInfo.addProperty("totalResults", found.size());
        pageInfo.addProperty("resultsPerPage", max);
        answer.add("pageInfo", pageInfo);
        JsonArray items = new JsonArray();
        for (Row row : found.subList(Math.min(start, found.size()), Math.min(start + max, found.size()))) {
            items.add(videoResource ? video(row) : searchResult(row));
        }
        answer.add("items", items);
        return new Response(Response.Status.OK, "application/json; charset=UTF-8", answer.toString());
    }

    private static JsonObject video(Row row) throws IOException {
        JsonObject video = new JsonObject();
        video.addProperty("kind", "youtube#video");
        video.addProperty("id", row.get("id"));
        video.add("snippet", snippet(row));
        JsonObject details = new JsonObject();
        long seconds = row.getLong("duration");
        details.addProperty("duration", "PT" + (seconds >= 3600 ? seconds / 3600 + "H" : "")
                + (seconds % 3600 >= 60 ? seconds % 3600 / 60 + "M" : "") + (seconds % 60 > 0 ? seconds % 60 + "S" : ""));
        video.add("contentDetails", details);
        JsonObject statistics = new JsonObject();
        // the API gives counts as strings
        for (String[] count : Arrays.asList(new String[] {"viewCount", "views"}, new String[] {"likeCount", "likes"},
                new String[] {"dislikeCount", "dislikes"}, new String[] {"favoriteCount", "favorites"})) {
            statistics.addProperty(count[0], String.valueOf(row.getLong(count[1])));
        }
        video.add("statistics", statistics);
        return video;
    }

    private static JsonObject searchResult(Row row) throws IOException {
        boolean isVideo = !row.get("channelId").isEmpty();
        JsonObject id = new JsonObject();
        id.addProperty("kind", isVideo ? "youtube#video" : "youtube#channel");
        id.addProperty(isVideo ? "videoId" : "channelId", row.get("id"));
        JsonObject result = new JsonObject();
        result.addProperty("kind", "youtube#searchResult");
        result.add("id", id);
        result.add("snippet", snippet(row));
        return result;
    }

    /** The snippet of a video or channel row (a channel row is its own channel). */
    private static JsonObject snippet(Row row) throws IOException {
        Row channel = channelOf(row);
        JsonObject snippet = new JsonObject();
        snippet.addProperty("publishedAt", row.get("publishedAt"));
        snippet.addProperty("channelId", channel == null ? row.get("channelId") : channel.get("id"));
        snippet.addProperty("title", row.get("title"));
        snippet.addProperty("description", row.get("description"));
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", "https://i.ytimg.com/vi/" + row.get("id") + "/default.jpg");
        // Only the default size is listed, where the real API also gives other sizes, such as
        // medium and high.
        JsonObject thumbnails = new JsonObject();
        thumbnails.add("default", thumbnail);
        snippet.add("thumbnails", thumbnails);
        snippet.addProperty("channelTitle", channel == null ? "" : channel.get("title"));
        return snippet;
    }

    /** The channel row of a video row; a channel row for itself. */
    private static Row channelOf(Row row) throws IOException {
        return row.get("channelId").isEmpty() ? row : StubData.find("channels", row.get("channelId"));
    }

    private static Response error(Response.Status status, String reason, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "youtube");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.add("errors", errors);
        error.addProperty("code", status.getRequestStatus());
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return new Response(status, "application/json; charset=UTF-8", answer.toString());
    }
}
