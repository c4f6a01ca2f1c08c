/*
 * Fetches a Niconico ranking RSS feed in a single request and turns it into a SearchResult for the
 * base list. The ranking type and period from the factory arguments go straight into the feed url
 * path. The request's parsing and delivery are defined inline.
 */
package playmusic.android.fragment;

import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import playmusic.android.feed.NicoRssParser;
import playmusic.android.model.SearchResult;

/**
 * A Niconico ranking (its RSS feed) of a type (fav, view, res, mylist) and a period (hourly, daily,
 * weekly, monthly, total), in one page.
 */
public class NicoRankingFragment extends VideoListFragment {

    private static final String ARG_RANKING_TYPE = "rankingType";
    private static final String ARG_PERIOD = "period";

    public static NicoRankingFragment newInstance(String type, String period) {
        Bundle args = new Bundle();
        args.putString(ARG_RANKING_TYPE, type);
        args.putString(ARG_PERIOD, period);
        NicoRankingFragment fragment = new NicoRankingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Request<?> createRequest(int index) {
        // With type fav and period daily the url ends in ranking/fav/daily/all?rss=2.0; index is
        // not used, so every page request fetches the same feed.
        String url = "http://www.nicovideo.jp/ranking/" + getArguments().getString(ARG_RANKING_TYPE)
                + "/" + getArguments().getString(ARG_PERIOD) + "/all?rss=2.0";
        return new Request<SearchResult>(Request.Method.GET, url, errorListener) {
            @Override
            protected Response<SearchResult> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body is decoded as UTF-8 whatever the response headers say; any decoding
                    // or parsing exception becomes a ParseError sent to errorListener.
                    String rss = new String(response.data, "UTF-8");
                    return Response.success(new NicoRssParser().parse(rss),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(SearchResult result) {
                // Volley delivers on the main thread, and the parsed result goes to the base
                // list's listener.
                responseListener.onResponse(result);
            }
        };
    }
}
