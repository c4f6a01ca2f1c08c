package common.ads.backflip;

/**
 * A request returns a handle that is passed back in each callback.
 */
public interface BackflipApi {
    public static final String TYPE_NAME = "backflip";

    public static interface BackflipCallback {
        void onResult(AdSourceItem task, BackflipResult result);
        /**
         * Called on success with the response body, despite the parameter name.
         */
        void onUrl(AdSourceItem task, String url);
    }

    public static interface AdSourceItem {
    }

    public static interface BackflipResult {
        String getBody();
        Exception getError();
    }

    AdSourceItem request(BackflipCallback callback);
}
