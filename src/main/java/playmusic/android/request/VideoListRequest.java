/*
 * Requests a list of videos from the YouTube Data API v3 videos endpoint and turns the JSON reply
 * into a SearchResult. The Builder gathers the query parameters and builds the URL and the
 * request. Volley calls parseNetworkResponse on its worker thread, which decodes the UTF-8 body,
 * copies the pageInfo counts and next-page token, and parses each item into a VideoInfo. Volley
 * then calls deliverResponse on the main thread, which hands the result to the listener.
 */
package playmusic.android.request;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import playmusic.android.helper.DateUtils;
import playmusic.android.helper.YouTubeSearchUrls;
import playmusic.android.model.SearchResult;
import playmusic.android.model.VideoInfo;

public class VideoListRequest extends Request<SearchResult> {

    private Response.Listener<SearchResult> listener;
    private String apiKey;
    private int maxResults;
    private YouTubeSearchUrls searchUrls;

    /**
     * Matches an ISO 8601 time span such as PT1H2M3S. Each of the hour, minute and second groups
     * is optional and keeps its unit letter.
     */
    private static Pattern durationPattern = Pattern.compile("PT(\\d+H)?(\\d+M)?(\\d+S)?");

    @Override
    protected void deliverResponse(SearchResult response) {
        notifyListener(response);
    }

    public VideoListRequest(String url, String apiKey, int maxResults, Response.Listener<SearchResult> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.apiKey = apiKey;
        this.maxResults = maxResults;
        // The URLs are built from the same key and page size, so the related and channel links on
        // each parsed video follow this request's settings.
        searchUrls = new YouTubeSearchUrls(apiKey, maxResults);
    }

    @Override
    protected Response<SearchResult> parseNetworkResponse(NetworkResponse networkResponse) {
        Response<SearchResult> response;
        try {
            String json = new String(networkResponse.data, "UTF-8");
            JSONObject jo = new JSONObject(json);
            JSONObject joPageInfo = jo.getJSONObject("pageInfo");
            SearchResult result = new SearchResult();
            // pageInfo.totalResults goes into resultCount and resultsPerPage into totalCount.
            // VideoListFragment reads the two values under those field names.
            result.resultCount = joPageInfo.getInt("totalResults");
            result.totalCount = joPageInfo.getInt("resultsPerPage");
            // optString gives "" when there is no further page.
            result.nextPageToken = jo.optString("nextPageToken");
            JSONArray jsonItems = jo.getJSONArray("items");
            result.videos = new ArrayList<VideoInfo>();
            for (int i = 0; i < jsonItems.length(); i++) {
                // One malformed item fails the whole page: its JSONException or ParseException
                // turns the response into a ParseError.
                result.videos.add(parseVideo(jsonItems.getJSONObject(i)));
            }
            // The result is cached according to the response's HTTP cache headers.
            response = Response.success(result, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (UnsupportedEncodingException e) {
            response = Response.error(new ParseError(e));
        } catch (JSONException e) {
            response = Response.error(new ParseError(e));
        } catch (ParseException e) {
            response = Response.error(new ParseError(e));
        }
        return response;
    }

    protected void notifyListener(SearchResult result) {
        listener.onResponse(result);
    }

    private VideoInfo parseVideo(JSONObject json) throws JSONException, ParseException {
        // Only items whose kind is youtube#video are accepted; any other kind throws
        // IllegalArgumentException.
        if (!"youtube#video".equals(json.getString("kind"))) {
            throw new IllegalArgumentException("not video");
        }
        // snippet, its default thumbnail, contentDetails, statistics, id, channelId and
        // statistics.viewCount are required and throw JSONException when absent. The optString and
        // optInt fields fall back to "" and 0.
        JSONObject joSnippet = json.getJSONObject("snippet");
        JSONObject joThumbnails = joSnippet.getJSONObject("thumbnails");
        JSONObject jo = joThumbnails.getJSONObject("default");
        JSONObject jsonContentDetails = json.getJSONObject("contentDetails");
        JSONObject jsonStatistics = json.getJSONObject("statistics");
        VideoInfo info = new VideoInfo();
        info.id = json.getString("id");
        info.videoId = info.id;
        info.channelId = joSnippet.getString("channelId");
        info.title = joSnippet.optString("title");
        info.author = joSnippet.optString("channelTitle");
        info.thumbnailUrl = jo.optString("url");
        info.description = joSnippet.optString("description");
        String s = joSnippet.has("publishedAt") ? joSnippet.getString("publishedAt") : null;
        // DateUtils.parse may throw ParseException, which parseNetworkResponse reports as a
        // ParseError.
        info.publishedDate = s != null ? DateUtils.parse(s) : null;
        info.viewCount = jsonStatistics.getInt("viewCount");
        info.favoriteCount = jsonStatistics.optInt("favoriteCount");
        info.likeCount = jsonStatistics.optInt("likeCount");
        info.dislikeCount = jsonStatistics.optInt("dislikeCount");
        info.rateAllowed = true;
        String duration = jsonContentDetails.has("duration") ? jsonContentDetails.getString("duration") : null;
        // The duration is parsed into seconds. A missing duration gives 0, for example
        // "PT3M20S" gives 200.
        info.durationSeconds = duration != null ? parseDuration(duration) : 0;
        // The related-videos and channel links are built with this request's key and page size.
        info.relatedLinkUrl = searchUrls.relatedVideosUri(info.id).toString();
        info.uploaderVideoLinkUrl = searchUrls.channelVideosUri(info.channelId).toString();
        info.uploaderLinkUrl = null;
        return info;
    }

    protected int parseDuration(String value) {
        Matcher matcher = durationPattern.matcher(value);
        // find() looks for a match anywhere in the string. A value with no "PT" gives 0.
        if (!matcher.find()) {
            return 0;
        }
        TimeUnit[] units = {TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS};
        int sec = 0;
        for (int i = 0; i < units.length; i++) {
            // Each present group has its unit letter stripped and is converted by that group's
            // TimeUnit. For example, PT1H2M3S gives 3600 + 120 + 3 = 3723.
            String g = matcher.group(i+1);
            if (g != null && g.length() >= 2) {
                String number = g.substring(0, g.length()-1);
                try {
                    sec += units[i].toSeconds(Integer.parseInt(number));
                } catch (NumberFormatException e) {
                }
            }
        }
        return sec;
    }

    /**
     * Collects the parameters for a videos request. build() turns them into the URL, and a null
     * field leaves its query parameter out.
     */
    public static class Builder implements RequestBuilder {
        private String apiKey;
        private Response.Listener<SearchResult> listener;
        private Response.ErrorListener errorListener;
        private String chart;
        private String regionCode;
        /**
         * Sent as the maxResults query parameter and also given to the request for its link URLs.
         */
        private int maxResults = 20;
        private String pageToken;
        private String[] videoIds;

        /**
         * Satisfies RequestBuilder by delegating to build().
         */
        public Request create() {
            return build();
        }

        public Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder setResponseListener(Response.Listener<SearchResult> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setVideoIds(String... videoIds) {
            this.videoIds = videoIds;
            return this;
        }

        public Builder setChart(String chart) {
            this.chart = chart;
            return this;
        }

        public Builder setRegionCode(String regionCode) {
            this.regionCode = regionCode;
            return this;
        }

        public Builder setMaxResults(int maxResults) {
            this.maxResults = maxResults;
            return this;
        }

        public Builder setPageToken(String pageToken) {
            this.pageToken = pageToken;
            return this;
        }

        public VideoListRequest build() {
            String url = buildUrl();
            return new VideoListRequest(url, apiKey, maxResults, listener, errorListener);
        }

        public String buildUrl() {
            String url = "https://www.googleapis.com/youtube/v3/videos";
            Uri.Builder b = Uri.parse(url).buildUpon();
            // Resource properties that the API response will include.
            b.appendQueryParameter("part", "snippet,contentDetails,statistics");
            // maxResults and key are always sent. The other parameters are added only when set.
            b.appendQueryParameter("maxResults", String.valueOf(maxResults));
            b.appendQueryParameter("key", apiKey);
            if (videoIds != null) {
                // Several IDs are sent as one comma-joined id parameter, for example a and b
                // become a,b.
                b.appendQueryParameter("id", TextUtils.join(",", videoIds));
            }
            if (chart != null) {
                b.appendQueryParameter("chart", chart);
            }
            if (regionCode != null) {
                b.appendQueryParameter("regionCode", regionCode);
            }
            if (pageToken != null) {
                // The token taken from a previous response's nextPageToken selects the following
                // page.
                b.appendQueryParameter("pageToken", pageToken);
            }
            return b.build().toString();
        }
    }

}
