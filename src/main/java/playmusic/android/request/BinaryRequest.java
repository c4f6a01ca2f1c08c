/*
 * Volley request that hands the response body to a byte-array listener without decoding it.
 */
package playmusic.android.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class BinaryRequest extends Request<byte[]> {

    private Response.Listener<byte[]> listener;

    @Override
    protected void deliverResponse(byte[] o) {
        deliverBytes(o);
    }

    public BinaryRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse networkResponse) {
        // The body bytes go out unchanged, with no charset handling, and cache headers are taken
        // from the response.
        return Response.success(networkResponse.data, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    protected void deliverBytes(byte[] bytes) {
        listener.onResponse(bytes);
    }
}
