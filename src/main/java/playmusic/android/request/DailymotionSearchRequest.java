/*
 * Builds and runs a Dailymotion video search. The builder either starts from BASE_URL with filter
 * parameters or reuses a raw URL with its query. It then adds the field list, page and limit, and
 * creates a DailymotionClient whose field names match the requested fields. The request decodes
 * the body and hands it to that client's parseSearchResult, and the resulting SearchResult goes to
 * the listener.
 */
package playmusic.android.request;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import playmusic.android.feed.DailymotionClient;
import playmusic.android.model.SearchResult;

public class DailymotionSearchRequest extends Request {

    private static final String TAG = DailymotionSearchRequest.class.getSimpleName();

    private Response.Listener<SearchResult> listener;
    /**
     * Supplied by the builder, with its field names set to the fields the URL asks for.
     */
    private DailymotionClient parser;

    @Override
    protected void deliverResponse(Object o) {
        deliverResult((SearchResult) o);
    }

    public DailymotionSearchRequest(int method, String url, Response.Listener<SearchResult> listener, Response.ErrorListener errorListener, DailymotionClient parser) {
        super(method, url, errorListener);
        this.listener = listener;
        this.parser = parser;
    }

    @Override
    protected Response<SearchResult> parseNetworkResponse(NetworkResponse networkResponse) {
        // Any failure while decoding or parsing becomes a ParseError, which reaches the error
        // listener.
        Response ret = null;
        try {
            String charset = HttpHeaderParser.parseCharset(networkResponse.headers);
            // Falls back to UTF-8 when no charset is found in the headers.
            if (charset == null) {
                charset = "UTF-8";
            }
            String jsonString = new String(networkResponse.data, charset);
            // The client reads the JSON using its fieldNames, which build() keeps in step with the
            // requested fields.
            SearchResult info = parser.parseSearchResult(jsonString);
            ret = Response.success(info, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (Exception e) {
            ret = Response.error(new ParseError(e));
        }
        return ret;
    }

    protected void deliverResult(SearchResult info) {
        listener.onResponse(info);
    }

    /**
     * Settings can be changed through the public fields or the chained setters. Building with a
     * raw URL can overwrite fields as a side effect.
     */
    public static class DailymotionSearchBuilder implements RequestBuilder {
        /**
         * Pairs a parameter name with a value of any type; the value is formatted only when it is
         * appended.
         */
        private class QueryParam {
            public String name;
            public Object value;

            public QueryParam(String name, Object value) {
                this.name = name;
                this.value = value;
            }

            /**
             * Null values are skipped, so unset filters never reach the URL. A String[] is
             * comma-joined, so {"a","b"} becomes "a,b", and an empty array gives an empty value. A
             * Date uses DATE_FORMAT. Anything else uses toString, giving "true", "false" or a
             * plain decimal number. Uri.Builder percent-encodes the result, so commas go out as
             * %2C.
             */
            public void appendTo(Uri.Builder builder) {
                if (value != null) {
                    if (value instanceof String[]) {
                        String[] list = (String[]) value;
                        builder.appendQueryParameter(name, TextUtils.join(",", list));
                    } else if (value instanceof Date) {
                        Date date = (Date) value;
                        builder.appendQueryParameter(name, DATE_FORMAT.format(date));
                    } else {
                        builder.appendQueryParameter(name, value.toString());
                    }
                }
            }
        }

        /**
         * Formats in the device's default time zone, because no zone is set. The English locale
         * keeps the digits ASCII.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        public static final String BASE_URL = "https://api.dailymotion.com/videos?";

        /**
         * When set, this full URL replaces BASE_URL, and its existing query parameters are kept.
         */
        private String rawUrl;

        public DailymotionSearchBuilder setRawUrl(String url) {
            rawUrl = url;
            return this;
        }

        /*
        Fields to request; also handed to the parser.
         */
        public String[] fields = new String[]{
                "id", "title", "owner.id", "owner.screenname", "duration", "thumbnail_120_url",
                "views_total", "description", "created_time", "modified_time"};

        /*
        Page to fetch.
         */
        public int page = 1;

        /*
        Maximum number of items to fetch per page.
         */
        public int limit = 20;

        /*
        Return only videos uploaded to the specified channel.
         */
        public String channel;

        /*
        Return only videos uploaded in the specified country.
         */
        public String country;

        /*
        Filter videos which has been created after the specified date.
        Sent in the format yyyy-MM-dd HH:mm:ss
         */
        public Date createdAfter;

        /*
        Filter videos which has been created before the specified date.
        Sent in the format yyyy-MM-dd HH:mm:ss
        */
        public Date createdBefore;

        /*
        Filters, sent as a list separated with commas.
        */
        public String[] filters;

        /*
        Language filter.
        */
        public String language;

        /*
        Filter videos which has been modified after the specified date.
        Sent in the format yyyy-MM-dd HH:mm:ss
        */
        public Date modifiedAfter;

        /*
        Filter videos which has been modified before the specified date.
        Sent in the format yyyy-MM-dd HH:mm:ss
        */
        public Date modifiedBefore;

        /*
        Filter videos uploaded by the specified owner.
        */
        public String owner;

        /*
        Value of the `private` parameter.
         */
        public boolean isPrivate;

        /*
        Search the term in the video
        */
        public String search;

        /*
        Sort order.
        */
        public String sort;

        /*
        Strong tags, sent as a list separated with commas.
         */
        public String[] strongTags;

        // listener
        public Response.Listener<SearchResult> listener;

        // error listener
        public Response.ErrorListener errorListener;

        public DailymotionSearchBuilder(Response.Listener<SearchResult> listener, Response.ErrorListener errorListener) {
            this.listener = listener;
            this.errorListener = errorListener;
        }

        /**
         * Passing null drops the fields parameter, and the parser then keeps its own default field
         * names.
         */
        public DailymotionSearchBuilder setFields(String[] fields) {
            this.fields = fields;
            return this;
        }

        public DailymotionSearchBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public DailymotionSearchBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        public DailymotionSearchBuilder setCreatedAfter(Date createdAfter) {
            this.createdAfter = createdAfter;
            return this;
        }

        public DailymotionSearchBuilder setCreatedBefore(Date createdBefore) {
            this.createdBefore = createdBefore;
            return this;
        }

        public DailymotionSearchBuilder setFilters(String[] filters) {
            this.filters = filters;
            return this;
        }

        public DailymotionSearchBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public DailymotionSearchBuilder setModifiedAfter(Date modifiedAfter) {
            this.modifiedAfter = modifiedAfter;
            return this;
        }

        public DailymotionSearchBuilder setModifiedBefore(Date modifiedBefore) {
            this.modifiedBefore = modifiedBefore;
            return this;
        }

        public DailymotionSearchBuilder setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        /**
         * isPrivate is a primitive, so "private=true" or "private=false" is sent on every request
         * built from BASE_URL.
         */
        public DailymotionSearchBuilder setPrivate(boolean aPrivate) {
            isPrivate = aPrivate;
            return this;
        }

        public DailymotionSearchBuilder setSearch(String search) {
            this.search = search;
            return this;
        }

        public DailymotionSearchBuilder setSort(String sort) {
            this.sort = sort;
            return this;
        }

        public DailymotionSearchBuilder setStrongTags(String[] strongTags) {
            this.strongTags = strongTags;
            return this;
        }

        /**
         * page and limit are appended in both URL modes, after any parameters the raw URL already
         * carries.
         */
        public DailymotionSearchBuilder setPage(int page) {
            this.page = page;
            return this;
        }

        public DailymotionSearchBuilder setLimit(int limit) {
            this.limit = limit;
            return this;
        }


        @Override
        public Request<?> build() {
            // The URL must be built before the parser is made, because buildQueryUrl may replace
            // fields with the raw URL's "fields" list. The parser then reads exactly the fields
            // that were requested.
            String url = buildQueryUrl();
            DailymotionClient parser = new DailymotionClient();
            // When fields is null, the client's own default field names stay in place.
            if (fields != null) {
                parser.fieldNames = fields;
            }
            return new DailymotionSearchRequest(Method.GET, url, listener, errorListener, parser);
        }

        private String buildQueryUrl() {
            // Stays true unless the raw URL already names its fields, so the fields parameter is
            // not added twice.
            boolean extraFields = true;
            Uri.Builder urlBuilder;
            List<QueryParam> params = new ArrayList<>();
            // In raw-URL mode, none of the filter parameters are added; only fields, page and
            // limit may be appended.
            if (rawUrl != null) {
                Uri nextPageUri = Uri.parse(rawUrl);
                urlBuilder = nextPageUri.buildUpon();

                String queryParam = nextPageUri.getQueryParameter("fields");
                if (queryParam != null) {
                    // For example, "id,title" gives {"id","title"}, which are adopted. An empty
                    // value splits into a zero-length array, so the builder keeps its own fields
                    // and still appends them.
                    String[] fields = TextUtils.split(queryParam, ",");
                    if (fields != null && fields.length > 0) {
                        this.fields = fields;
                        extraFields = false;
                    }
                }
            } else {
                // The order in which params are added is the order they appear in the URL; null
                // filters are dropped in appendTo.
                urlBuilder = Uri.parse(BASE_URL).buildUpon();
                params.add(new QueryParam("channel", channel));
                params.add(new QueryParam("country", country));
                params.add(new QueryParam("created_after", createdAfter));
                params.add(new QueryParam("created_before", createdBefore));
                params.add(new QueryParam("filters", filters));
                params.add(new QueryParam("language", language));
                params.add(new QueryParam("modified_after", modifiedAfter));
                params.add(new QueryParam("modified_before", modifiedBefore));
                params.add(new QueryParam("owner", owner));
                params.add(new QueryParam("private", isPrivate));
                params.add(new QueryParam("search", search));
                params.add(new QueryParam("sort", sort));
                params.add(new QueryParam("strongtags", strongTags));
            }
            if (extraFields) {
                // Null fields gives a null value here, which appendTo skips.
                params.add(new QueryParam("fields", fields));
            }
            params.add(new QueryParam("page", page));
            params.add(new QueryParam("limit", limit));
            for (QueryParam param : params) {
                param.appendTo(urlBuilder);
            }
            return urlBuilder.build().toString();
        }
    }
}
