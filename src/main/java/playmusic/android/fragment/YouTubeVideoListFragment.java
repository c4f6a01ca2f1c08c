/*
 * Builds each page's request for a YouTube video list, in one of three ways picked by the type
 * argument. Site searches go to a Google video search with a start index. Chart types below
 * FEED_TYPE_SEARCH ask the videos API for the mostPopular chart. Search and feed-url types first
 * fetch a page of ids through SearchIdsRequest, which then fetches those videos' details. The
 * pageToken field carries the API's next-page token from pageListener to the next createRequest
 * call, so pages must be asked for in order; index 1 resets it.
 */
package playmusic.android.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import info.fountainpig.stplay.mv.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import playmusic.android.helper.YouTubeSearchUrls;
import playmusic.android.model.SearchResult;
import playmusic.android.model.VideoInfo;
import playmusic.android.request.GoogleVideoSearchRequest;
import playmusic.android.request.VideoListRequest;

/**
 * YouTube video list: a chart of a country (types 1 and 2), a search (type 3), a feed url of the
 * search API such as related or channel videos (type 4), or a Google video search on a site (type
 * 7). Searches and feeds give video ids, whose details come from the videos API.
 */
public class YouTubeVideoListFragment extends VideoListFragment {

    /**
     * Page size used only when building a search url; charts and feed urls do not use it.
     */
    private static final int MAX_RESULTS = 20;

    /**
     * The token of the next page, from the last response.
     */
    private String pageToken;

    /**
     * Chart factory: only type, country and time are set.
     */
    public static YouTubeVideoListFragment newInstance(int type, String country, String time) {
        return newInstance(type, null, null, country, null, null, time);
    }

    public static YouTubeVideoListFragment newInstance(int type, String query, String country, String orderBy, String duration, String time) {
        return newInstance(type, null, query, country, orderBy, duration, time);
    }

    /**
     * Every other factory ends here; null values are stored as they are and read back as null.
     */
    public static YouTubeVideoListFragment newInstance(int type, String site, String query, String country, String orderBy, String duration, String time) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_SITE, site);
        args.putString(ARG_QUERY, query);
        args.putString(ARG_COUNTRY_CODE, country);
        args.putString(ARG_ORDER_BY, orderBy);
        args.putString(ARG_DURATION, duration);
        args.putString(ARG_TIME, time);
        YouTubeVideoListFragment fragment = new YouTubeVideoListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static YouTubeVideoListFragment newSearchInstance(String query, String orderBy, String duration, String time) {
        return newInstance(FEED_TYPE_SEARCH, query, null, orderBy, duration, time);
    }

    public static YouTubeVideoListFragment newFeedInstance(String url) {
        return newFeedInstance(url, false);
    }

    public static YouTubeVideoListFragment newFeedInstance(String url, boolean mini) {
        // Made as a FEED_TYPE_URL instance, then given the url and the mini flag in its argument
        // Bundle.
        YouTubeVideoListFragment fragment = newInstance(FEED_TYPE_URL, null, null, null, null, null);
        fragment.getArguments().putString(ARG_FEED_LINK_URL, url);
        fragment.getArguments().putBoolean(ARG_MINI_LAYOUT, mini);
        return fragment;
    }

    @Override
    protected Request<?> createRequest(int index) {
        Bundle args = getArguments();
        int type = args.getInt(ARG_TYPE);
        // A first page starts over from the first result and discards any token from an earlier
        // run of this list.
        if (index == 1) {
            pageToken = null;
        }
        if (type == FEED_TYPE_SITE_SEARCH) {
            String site = args.getString(ARG_SITE);
            String query = args.getString(ARG_QUERY);
            // With site s and query q the query becomes "s q", and an empty site leaves the query
            // alone; the 1-based index is passed on as the start index, and pageToken is not used.
            return new GoogleVideoSearchRequest.GoogleVideoSearchBuilder(responseListener, errorListener)
                    .setQuery(TextUtils.isEmpty(site) ? query : site + " " + query)
                    .setStartIndex(index)
                    .build();
        }
        String apiKey = getString(R.string.youtube_api_key);
        // Types below FEED_TYPE_SEARCH are the charts, which ignore the time argument.
        if (type < FEED_TYPE_SEARCH) {
            // Replies go through pageListener rather than responseListener, so the chart's
            // next-page token is kept.
            return new VideoListRequest.Builder(apiKey)
                    .setChart("mostPopular")
                    .setRegionCode(args.getString(ARG_COUNTRY_CODE))
                    .setPageToken(pageToken)
                    .setResponseListener(pageListener)
                    .setErrorListener(errorListener)
                    .build();
        }
        Uri.Builder url;
        if (type == FEED_TYPE_URL) {
            // The feed url is used as given; only a page token may be added to it.
            url = Uri.parse(args.getString(ARG_FEED_LINK_URL)).buildUpon();
        } else {
            url = buildSearchUrl(args, apiKey);
        }
        if (pageToken != null) {
            url.appendQueryParameter("pageToken", pageToken);
        }
        return new SearchIdsRequest(url.build().toString(), apiKey);
    }

    private Uri.Builder buildSearchUrl(Bundle args, String apiKey) {
        Uri.Builder b = new YouTubeSearchUrls(apiKey, MAX_RESULTS).searchVideosUri(args.getString(ARG_QUERY)).buildUpon();
        String orderBy = args.getString(ARG_ORDER_BY);
        // Each filter is added only when it is set, and duration any adds nothing.
        if (orderBy != null) {
            b.appendQueryParameter("order", orderBy);
        }
        String duration = args.getString(ARG_DURATION);
        if (duration != null && !DURATION_ANY.equals(duration)) {
            b.appendQueryParameter("videoDuration", duration);
        }
        String country = args.getString(ARG_COUNTRY_CODE);
        if (country != null) {
            b.appendQueryParameter("regionCode", country);
        }
        Date after = startOf(args.getString(ARG_TIME));
        if (after != null) {
            // publishedAfter takes a UTC time in RFC 3339 form, hence the literal Z and the UTC
            // time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            b.appendQueryParameter("publishedAfter", format.format(after));
        }
        return b;
    }

    private Response.Listener<SearchResult> pageListener = new Response.Listener<SearchResult>() {
        @Override
        public void onResponse(SearchResult result) {
            // An empty or missing token becomes null, so the next createRequest adds no pageToken.
            pageToken = TextUtils.isEmpty(result.nextPageToken) ? null : result.nextPageToken;
            responseListener.onResponse(result);
        }
    };

    /**
     * A page of the search API; its video ids are then fetched from the videos API, and the
     * search's total and next page token go with that result.
     */
    private class SearchIdsRequest extends JsonObjectRequest {

        private String apiKey;

        SearchIdsRequest(String url, String apiKey) {
            // The success listener is null because deliverResponse is overridden and never calls
            // it; errors still go to errorListener.
            super(url, null, null, errorListener);
            this.apiKey = apiKey;
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // Skips items that have no id object or no videoId, such as channel or playlist
            // results.
            JSONArray items = response.optJSONArray("items");
            List<String> ids = new ArrayList<String>();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject id = items.optJSONObject(i).optJSONObject("id");
                if (id != null && id.has("videoId")) {
                    ids.add(id.optString("videoId"));
                }
            }
            JSONObject pageInfo = response.optJSONObject("pageInfo");
            final int total = pageInfo != null ? pageInfo.optInt("totalResults") : 0;
            final int perPage = pageInfo != null ? pageInfo.optInt("resultsPerPage") : 0;
            // optString never returns null here; pageListener treats an empty token as no token.
            final String nextToken = response.optString("nextPageToken");
            // Puts the search page's paging data and token on the videos result, then passes it
            // through pageListener so the token is stored.
            Response.Listener<SearchResult> listener = new Response.Listener<SearchResult>() {
                @Override
                public void onResponse(SearchResult result) {
                    result.resultCount = total;
                    result.totalCount = perPage;
                    result.nextPageToken = nextToken;
                    pageListener.onResponse(result);
                }
            };
            // With no ids, no videos request is made, and an empty result still goes through the
            // listener so the paging data and token arrive.
            if (ids.isEmpty()) {
                SearchResult empty = new SearchResult();
                empty.videos = new ArrayList<VideoInfo>();
                listener.onResponse(empty);
                return;
            }
            // Asking for as many results as there are ids lets one call return every video of the
            // page.
            Request<?> request = new VideoListRequest.Builder(apiKey)
                    .setVideoIds(ids.toArray(new String[ids.size()]))
                    .setMaxResults(ids.size())
                    .setResponseListener(listener)
                    .setErrorListener(errorListener)
                    .build();
            request.setTag(getTag());
            requestQueue.add(request);
        }
    }
}
