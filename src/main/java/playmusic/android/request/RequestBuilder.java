package playmusic.android.request;

import com.android.volley.Request;

/**
 * Builds the Volley request for one list page from the settings given to the builder.
 */
public interface RequestBuilder {

    /**
     * Returns a Volley request that the caller adds to its RequestQueue.
     */
    Request<?> build();
}
