/*
 * Declares the request contract: request returns an AdSourceItem handle, and the BackflipCallback
 * learns the outcome through that handle plus either a response body or a BackflipResult.
 */
package common.ads.backflip;

public interface BackflipApi {
    public static final String TYPE_NAME = "backflip";

    public static interface BackflipCallback {
        void onFailure(AdSourceItem task, BackflipResult result);
        /**
         * Called on success with the response body.
         */
        void onSuccess(AdSourceItem task, String body);
    }

    public static interface AdSourceItem {
    }

    public static interface BackflipResult {
        String getMessage();
        Exception getError();
    }

    AdSourceItem request(BackflipCallback callback);
}
