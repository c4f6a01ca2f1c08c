/*
 * Fetches a ranking JSON file and turns its "item" array into Subtitle entries with rank, title,
 * artist and an image URL. The builder chooses the file path from the ranking type: a country
 * file, optionally for a genre, for one type, or a year file for the other. parseNetworkResponse
 * decodes and parses the file, and the list reaches the listener through deliverResponse.
 */
package playmusic.android.request;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import playmusic.android.model.Subtitle;

public class RankingRequest extends Request {
    private Response.Listener<List<Subtitle>> listener;

    @Override
    protected void deliverResponse(Object o) {
        deliverRanking((List<Subtitle>) o);
    }

    public RankingRequest(String url, Response.Listener<List<Subtitle>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<List<Subtitle>> parseNetworkResponse(NetworkResponse networkResponse) {
        // Only JSON and encoding errors become a ParseError here; other exceptions are not caught
        // in this method.
        Response ret = null;
        try {
            // Always decoded as UTF-8, whatever charset the headers declare.
            String jsonString = new String(networkResponse.data, "UTF-8");
            List<Subtitle> items = parseRanking(jsonString);
            ret = Response.success(items, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (JSONException e) {
            ret = Response.error(new ParseError(e));
        } catch (UnsupportedEncodingException e) {
            ret = Response.error(new ParseError(e));
        }
        return ret;
    }

    private List<Subtitle> parseRanking(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        // A missing "item" array gives an empty list, not an error.
        JSONArray json = jsonObject.optJSONArray("item");
        List<Subtitle> items = new ArrayList<>();
        if (json != null) {
            for (int i = 0, size = json.length(); i < size; i++) {
                // Each element must be an object; otherwise getJSONObject throws and the whole
                // response fails.
                JSONObject item = json.getJSONObject(i);
                Subtitle subtitle = new Subtitle();
                // The opt getters fill in defaults: a missing rank gives 0, and a missing title or
                // artist gives an empty string.
                subtitle.rank = item.optInt("rank");
                subtitle.title = item.optString("title");
                subtitle.artist = item.optString("artist");
                JSONObject image = item.optJSONObject("image");
                if (image != null) {
                    // Image key preference: "60", then "medium", then "default"; imageUrl
                    // stays unset when all are absent.
                    String imageUrl = image.optString("60", null);
                    if (imageUrl == null) {
                        imageUrl = image.optString("medium", null);
                    }
                    if (imageUrl == null) {
                        imageUrl = image.optString("default", null);
                    }
                    subtitle.imageUrl = imageUrl;
                }
                items.add(subtitle);
            }
        }
        return items;
    }

    protected void deliverRanking(List<Subtitle> ranking) {
        listener.onResponse(ranking);
    }

    public static class RankingRequestBuilder {
        /**
         * The two ranking types build() accepts; any other type makes build() throw.
         */
        public static final String TYPE_MRANK = "mrank";
        public static final String TYPE_MRANK_YEAR = "mrank.year";

        private static final String BASE_URL = "http://ranking.example/data/";

        private Response.Listener<List<Subtitle>> listener;
        private Response.ErrorListener errorListener;
        private String type;

        private String countryCode;
        /**
         * Boxed so null can mean "no genre" or "no year"; setGenreId takes an int, so a genre
         * cannot be cleared once set.
         */
        private Integer genreId;
        private Integer year;

        public RankingRequestBuilder(String type, Response.Listener<List<Subtitle>> listener, Response.ErrorListener errorListener) {
            this.type = type;
            this.listener = listener;
            this.errorListener = errorListener;
        }

        public RankingRequestBuilder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public RankingRequestBuilder setGenreId(int genreId) {
            this.genreId = genreId;
            return this;
        }

        public RankingRequestBuilder setYear(Integer year) {
            this.year = year;
            return this;
        }

        /**
         * Paths: with countryCode "jp", TYPE_MRANK gives mrank/jp.json, and with genreId 14 it
         * gives mrank/mcgenre.jp.14.json. With a year Y, TYPE_MRANK_YEAR gives mrank.year/Y.json.
         * A missing countryCode or year, or an unknown type, throws IllegalArgumentException and
         * no request is built.
         */
        public RankingRequest build() {
            Uri.Builder urlBuilder = Uri.parse(BASE_URL).buildUpon();
            if (TYPE_MRANK.equals(type)) {
                urlBuilder.appendPath(TYPE_MRANK);
                if (countryCode == null) {
                    throw new IllegalArgumentException("countryCode is null");
                }
                String fileName = countryCode + ".json";
                if (genreId != null) {
                    fileName = "mcgenre." + countryCode + "." + genreId + ".json";
                }
                urlBuilder.appendPath(fileName);
            } else if (TYPE_MRANK_YEAR.equals(type)) {
                urlBuilder.appendPath(TYPE_MRANK_YEAR);
                if (year == null) {
                    throw new IllegalArgumentException("year is null");
                }
                urlBuilder.appendPath(year + ".json");
            } else {
                throw new IllegalArgumentException("wrong type");
            }
            return new RankingRequest(urlBuilder.build().toString(), listener, errorListener);
        }
    }
}
