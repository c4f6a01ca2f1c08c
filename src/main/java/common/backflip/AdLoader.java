/*
 * Asynchronous ad loading: startLoad returns an opaque handle that cancel accepts and that comes
 * back to the listener with the item or the error.
 */
package common.backflip;

public interface AdLoader {
    public static interface AdError {
        public String getMessage();

        public Exception getCause();
    }

    public static interface AdHandle {
    }

    public static interface AdListener {
        public void onAdLoaded(AdHandle handle, AdItem item);

        public void onAdFailed(AdHandle handle, AdError reason);
    }

    public boolean cancel(AdHandle handle);

    public AdHandle startLoad(AdListener listener);

}
