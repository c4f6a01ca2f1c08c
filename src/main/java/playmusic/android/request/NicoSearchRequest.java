/*
 * Runs a niconico video search by POSTing a JSON body to a fixed API endpoint. The builder
 * assembles the body from the query, fixed service, search and join lists, optional filters, sort
 * order, paging window, and fixed issuer and reason values. The parser is either a NicoApiParser
 * handed in through setPaging or a new one made from from and size. The reply is decoded as UTF-8
 * and parsed into a SearchResult for the listener.
 */
package playmusic.android.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import playmusic.android.feed.NicoApiParser;
import playmusic.android.model.SearchResult;

public class NicoSearchRequest extends Request {

    private static final String TAG = NicoSearchRequest.class.getSimpleName();

    private Response.Listener<SearchResult> listener;
    private NicoApiParser parser;
    /**
     * Serialised again on every getBody call.
     */
    private JSONObject requestBody;

    @Override
    protected void deliverResponse(Object o) {
        deliverResult((SearchResult) o);
    }

    public NicoSearchRequest(String url, final JSONObject body, Response.Listener<SearchResult> listener, Response.ErrorListener errorListener, NicoApiParser parser) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.requestBody = body;
        this.parser = parser;
    }

    @Override
    public String getBodyContentType() {
        // Tells the server the POST body is JSON.
        return "application/json";
    }

    @Override
    public byte[] getBody() {
        // String.getBytes() encodes with the platform default charset; a null body means no body
        // is sent.
        return requestBody != null ? requestBody.toString().getBytes() : null;
    }

    @Override
    protected Response<SearchResult> parseNetworkResponse(NetworkResponse networkResponse) {
        Response ret = null;
        try {
            // Always decoded as UTF-8, whatever charset the headers declare.
            String jsonString = new String(networkResponse.data, "UTF-8");
            SearchResult info = parser.parse(jsonString);
            ret = Response.success(info, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (Exception e) {
            ret = Response.error(new ParseError(e));
        }
        return ret;
    }

    protected void deliverResult(SearchResult info) {
        listener.onResponse(info);
    }

    public static class NicoSearchBuilder implements RequestBuilder {
        /**
         * A body filter of one of two kinds: "equal", which matches a single value, or "range",
         * which uses from and to with inclusive flags.
         */
        public static class NicoFilter {
            public String type;
            public String field;
            public Object value;
            public Object from;
            public Object to;
            public boolean includeUpper;
            public boolean includeLower;

            public NicoFilter(String field, Object value) {
                this.type = "equal";
                this.field = field;
                this.value = value;
            }

            /**
             * Both ends are inclusive by default.
             */
            public NicoFilter(String field, Object from, Object to) {
                this(field, from, to, true, true);
            }

            /**
             * Watch the argument order: includeUpper comes before includeLower.
             */
            public NicoFilter(String field, Object from, Object to, boolean includeUpper, boolean includeLower) {
                this.type = "range";
                this.field = field;
                this.from = from;
                this.to = to;
                this.includeUpper = includeUpper;
                this.includeLower = includeLower;
            }

            /**
             * Writes only the keys that belong to its type. For example,
             * NicoFilter("view_counter", 100, 1000) gives type "range", from 100, to 1000, and
             * true for both include flags. JSONObject.put with a null value removes the key, so a
             * null value, from or to is left out.
             */
            public JSONObject toJson() throws JSONException {
                JSONObject object = new JSONObject();
                object.put("type", type);
                object.put("field", field);
                if ("equal".equals(type)) {
                    object.put("value", value);
                } else if ("range".equals(type)) {
                    object.put("from", from);
                    object.put("to", to);
                    object.put("include_upper", includeUpper);
                    object.put("include_lower", includeLower);
                }
                return object;
            }
        }

        private String query;

        /**
         * The service, search and join lists have no setters, so every request sends these
         * defaults.
         */
        private String[] services = new String[]{"video"};

        private String[] searchFields = new String[]{"title", "description", "tags"};

        private String[] joinFields = new String[]{
                "cmsid", "title", "description", "thumbnail_url", "view_counter",
                "comment_counter", "mylist_counter", "length_seconds", "start_time"};

        private NicoFilter[] filters = null;

        /**
         * With ascending false by default, the body sends "desc". The sort_by key is left out
         * while sortBy is null.
         */
        private String sortBy;
        private boolean ascending;
        /**
         * from defaults to 0 and, together with size, sets the result window sent in the body and
         * given to a new parser.
         */
        private int from;
        private int size = 20;

        /**
         * issuer and reason are fixed values sent in every body.
         */
        private String issuer = "sp";
        private String reason = "default";

        // listener
        public Response.Listener<SearchResult> listener;

        // error listener
        public Response.ErrorListener errorListener;

        /**
         * When set, this parser is reused instead of a new one built from from and size.
         */
        private NicoApiParser paging;

        public NicoSearchBuilder(Response.Listener<SearchResult> listener, Response.ErrorListener errorListener) {
            this.listener = listener;
            this.errorListener = errorListener;
        }

        public NicoSearchBuilder setQuery(String query) {
            this.query = query;
            return this;
        }

        public NicoSearchBuilder setSortBy(String sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public NicoSearchBuilder setAscending(boolean ascending) {
            this.ascending = ascending;
            return this;
        }

        public NicoSearchBuilder setFrom(int from) {
            this.from = from;
            return this;
        }

        public NicoSearchBuilder setSize(int size) {
            this.size = size;
            return this;
        }

        public NicoSearchBuilder setFilters(NicoFilter[] filters) {
            this.filters = filters;
            return this;
        }

        public NicoSearchBuilder setPaging(NicoApiParser paging) {
            this.paging = paging;
            return this;
        }

        @Override
        public Request<?> build() {
            String url = buildUrl();
            JSONObject body = buildBody();
            // A supplied paging parser takes precedence over from and size when parsing the reply,
            // while the body still sends the builder's own from and size.
            NicoApiParser parser = this.paging != null ? this.paging : new NicoApiParser(from, size);
            return new NicoSearchRequest(url, body, listener, errorListener, parser);
        }

        private String buildUrl() {
            // The endpoint is fixed; no builder setting changes it.
            return "http://api.search.nicovideo.jp/api/";
        }

        private JSONObject buildBody() {
            JSONObject body = new JSONObject();
            // Any JSONException is rethrown unchecked, so build() fails instead of sending a
            // partial body.
            try {
                // A null query removes the key, so the body then has no "query".
                body.put("query", query);
                if (services != null) {
                    JSONArray fields = new JSONArray();
                    for (String field : services) {
                        fields.put(field);
                    }
                    body.put("service", fields);
                }
                if (searchFields != null) {
                    JSONArray fields = new JSONArray();
                    for (String field : searchFields) {
                        fields.put(field);
                    }
                    body.put("search", fields);
                }
                if (joinFields != null) {
                    JSONArray fields = new JSONArray();
                    for (String field : joinFields) {
                        fields.put(field);
                    }
                    body.put("join", fields);
                }
                if (filters != null) {
                    JSONArray array = new JSONArray();
                    for (NicoFilter f : filters) {
                        array.put(f.toJson());
                    }
                    body.put("filters", array);
                }
                body.put("sort_by", sortBy);
                body.put("order", ascending ? "asc" : "desc");

                body.put("size", size);
                body.put("from", from);

                body.put("issuer", issuer);
                body.put("reason", reason);
            } catch (JSONException e) {
                throw new RuntimeException("json create failed", e);
            }
            return body;
        }

    }
}
