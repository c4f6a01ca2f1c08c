/*
 * Fetches a JSON array with GET and turns each element into an Option built from its "name" and
 * "initial" strings. The parsed list travels from parseNetworkResponse through deliverResponse to
 * the listener.
 */
package playmusic.android.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import playmusic.android.model.Option;

public class ChannelListRequest extends Request {

    private Response.Listener<List<Option>> listener;

    @Override
    protected void deliverResponse(Object o) {
        deliverChannels((List<Option>) o);
    }

    public ChannelListRequest(String url, Response.Listener<List<Option>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<List<Option>> parseNetworkResponse(NetworkResponse networkResponse) {
        Response ret = null;
        try {
            // The charset is read from the response headers by Volley's header parser.
            String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(
                    networkResponse.headers));
            JSONArray json = new JSONArray(jsonString);

            List<Option> items = new ArrayList<>();
            // size is read once; the array is not modified during the loop.
            for (int i = 0, size = json.length(); i < size; i++) {
                JSONObject item = json.getJSONObject(i);
                // getString throws when either key is missing, and any exception turns the whole
                // response into a ParseError, so there is never a partial list.
                items.add(new Option(item.getString("name"), item.getString("initial")));
            }
            ret = Response.success(items, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (Exception e) {
            ret = Response.error(new ParseError(e));
        }
        return ret;
    }

    protected void deliverChannels(List<Option> channels) {
        listener.onResponse(channels);
    }
}
