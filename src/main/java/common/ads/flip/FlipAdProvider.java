/*
 * Adapts a BackFlip AdLoader to the AdProvider interface. create starts from the shared static
 * AdOptions and fills in the locale from the agent source when one exists. createWith then makes
 * sure the locale is non-null, picks a loader by FlipType and wraps it. Each session starts one
 * load and maps the loaded AdItem or the loader error to the session listener.
 */
package common.ads.flip;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import common.ads.config.AgentProvider;
import common.lib.ads.provider.AdProvider;
import common.lib.ads.provider.AdResult;
import common.lib.ads.provider.AdSession;
import common.backflip.AdFetcher;
import common.backflip.AdItem;
import common.backflip.AdLoader;
import common.backflip.BackFlip;
import common.backflip.BackFlip.AdOptions;

public class FlipAdProvider implements AdProvider {

    public static final Uri backflipUri = AdFetcher.BFAD_URL;
    public static final Uri middleflipUri = Uri.parse("http://ads.example/mfad/v1/get");

    /**
     * Process-wide mutable defaults that create reads on every call; replacing them affects only
     * providers created afterwards.
     */
    private static AdOptions sharedOptions = new AdOptions();

    public static AdOptions getSharedOptions() {
        return sharedOptions;
    }

    public static void setSharedOptions(AdOptions sharedOptions) {
        FlipAdProvider.sharedOptions = sharedOptions;
    }

    private AdLoader loader;
    private FlipAdProvider() { }
    public FlipAdProvider(AdLoader loader) { this.loader = loader; }

    public static enum FlipType {
        Backflip, Middleflip
    }

    @Override
    public AdSession createSession() {
        return new FlipAdSession();
    }

    /**
     * When the shared options carry no locale, the agent string is copied into a new AdOptions so
     * the shared options themselves are never changed.
     */
    public static FlipAdProvider create(Context context, FlipType type) {
        AdOptions options = getSharedOptions();

        if (options.locale == null) {
            String locale = AgentProvider.getProvider().getUserAgent();
            if (!TextUtils.isEmpty(locale)) {
                options = new AdOptions(options);
                options.locale = locale;
            }
        }

        return createWith(type, new BackFlip(context), options);
    }

    public static FlipAdProvider createWith(FlipType type, BackFlip flip, AdOptions options) {

        // Copies the options before filling them, so the caller's object and the shared defaults
        // stay unmodified.
        if (options.locale == null) {
            options = new AdOptions(options);
            options.locale = "";
        }

        AdLoader loader = null;
        // Backflip uses the fetcher's own default address, Middleflip the fixed middleflipUri.
        switch (type) {
            case Backflip:
                loader = flip.fetchAds(options);
                break;
            case Middleflip:
                loader = flip.fetchAdsFromUri(middleflipUri, options);
                break;
            default:
                break;
        }
        // Returns null when the type matches no case or BackFlip returns no loader, so callers
        // must check the result.
        if (loader != null)
            return new FlipAdProvider(loader);
        else
            return null;
    }

    static class FlipAdResult implements AdResult {

        private Drawable icon;
        private Uri link;

        /**
         * The item's link string is parsed into a Uri, and the icon Drawable is kept as the same
         * object.
         */
        public static FlipAdResult fromResponse(AdItem item) {
            FlipAdResult result = new FlipAdResult();
            result.icon = item.getImage();
            result.link = Uri.parse(item.getLink());
            return result;
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

        @Override
        public Uri getLink() {
            return link;
        }
    }

    /**
     * Inner class so it reaches the provider's loader; a non-null task marks the session as
     * already started.
     */
    class FlipAdSession implements AdSession {

        private AdLoader.AdHandle task;
        private AdSessionListener listener;

        @Override
        public void cancel() {
            loader.cancel(task);
        }

        @Override
        public void start(final AdSessionListener l) {
            if (task != null)
                throw new IllegalStateException("already started");

            // The self variable captures the session, because inside the anonymous listener, this
            // refers to the listener.
            FlipAdSession self = this;
            this.listener = l;
            task = loader.startLoad(new AdLoader.AdListener() {
                @Override
                public void onAdFailed(AdLoader.AdHandle handle, AdLoader.AdError error) {
                    // Every loader error maps to GENERIC_ERROR and keeps only the loader's message
                    // text.
                    Failure failure = new Failure(ErrorCode.GENERIC_ERROR, error.getMessage());
                    listener.onError(self, failure);
                }

                @Override
                public void onAdLoaded(AdLoader.AdHandle handle, AdItem item) {
                    listener.onSuccess(self, FlipAdResult.fromResponse(item));
                }
            });
        }
    }

}
