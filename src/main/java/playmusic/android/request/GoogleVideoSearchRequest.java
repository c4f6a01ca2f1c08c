/*
 * Searches Google video results by fetching an HTML results page and scraping it. The builder
 * fixes the video-search, English-language and basic-HTML parameters and adds the query, result
 * count and optional offset. The request sends a desktop browser User-Agent, and GoogleHtmlParser
 * reads the page into a SearchResult, resolving links against the request URL.
 */
package playmusic.android.request;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import playmusic.android.feed.GoogleHtmlParser;
import playmusic.android.model.SearchResult;

public class GoogleVideoSearchRequest extends Request {

    private static final String TAG = GoogleVideoSearchRequest.class.getSimpleName();
    /**
     * Sent on every request through getHeaders.
     */
    private String userAgent =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36";

    private Response.Listener<SearchResult> listener;

    @Override
    protected void deliverResponse(Object o) {
        deliverResult((SearchResult) o);
    }

    public GoogleVideoSearchRequest(String url, Response.Listener<SearchResult> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<SearchResult> parseNetworkResponse(NetworkResponse networkResponse) {
        Response ret = null;
        try {
            // Closed in the finally block whether parsing succeeds or throws.
            ByteArrayInputStream stream = new ByteArrayInputStream(networkResponse.data);
            try {
                // Passed as-is to the parser, which decodes the stream with it.
                String charset = HttpHeaderParser.parseCharset(networkResponse.headers);
                // The request url is the base that relative links resolve against.
                GoogleHtmlParser parser = new GoogleHtmlParser(getUrl());
                SearchResult info = parser.parse(stream, charset);
                ret = Response.success(info, HttpHeaderParser.parseCacheHeaders(networkResponse));
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (IOException e) {
            // Both catch branches produce the same ParseError, so any failure reaches the error
            // listener.
            ret = Response.error(new ParseError(e));
        } catch (Exception e) {
            ret = Response.error(new ParseError(e));
        }
        return ret;
    }

    protected void deliverResult(SearchResult info) {
        listener.onResponse(info);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", userAgent);
        return headers;
    }

    public static class GoogleVideoSearchBuilder implements RequestBuilder {
        /**
         * Uri.Builder appends the query parameters to this base.
         */
        private static final String BASE_URL = "https://www.google.co.jp/search?";

        private String query;

        /*
        search option, number of result
         */
        private int resultCount = 50;

        /*
        search option, result offset
         */
        private int startIndex = 1;

        /*
        listener
         */
        private Response.Listener<SearchResult> listener;

        /*
        error listener
         */
        private Response.ErrorListener errorListener;

        public GoogleVideoSearchBuilder(Response.Listener<SearchResult> listener, Response.ErrorListener errorListener) {
            this.listener = listener;
            this.errorListener = errorListener;
        }

        @Override
        public Request build() {
            return buildRequest();
        }

        public GoogleVideoSearchBuilder setQuery(String query) {
            this.query = query;
            return this;
        }

        /**
         * tbm, hl and gbv are always fixed, and resultCount, which has no setter, is always sent
         * as num=50. An empty or null query throws IllegalArgumentException before any request
         * object is created.
         */
        public GoogleVideoSearchRequest buildRequest() {
            Uri.Builder urlBuilder = Uri.parse(BASE_URL).buildUpon();
            urlBuilder.appendQueryParameter("tbm", "vid");
            urlBuilder.appendQueryParameter("hl", "en");
            urlBuilder.appendQueryParameter("gbv", "1");
            if (TextUtils.isEmpty(query)) {
                throw new IllegalArgumentException("query is empty");
            }
            urlBuilder.appendQueryParameter("q", query);
            urlBuilder.appendQueryParameter("num", String.valueOf(resultCount));
            // Converts the 1-based startIndex to Google's 0-based offset: startIndex 51 sends
            // start=50. A startIndex of 1 or less sends no start at all.
            if (startIndex > 1) {
                urlBuilder.appendQueryParameter("start", String.valueOf(startIndex - 1));
            }
            String requestUrl = urlBuilder.build().toString();
            return new GoogleVideoSearchRequest(requestUrl, listener, errorListener);
        }

        /**
         * Takes a 1-based position; values below 1 behave the same as 1.
         */
        public GoogleVideoSearchBuilder setStartIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }
    }
}
