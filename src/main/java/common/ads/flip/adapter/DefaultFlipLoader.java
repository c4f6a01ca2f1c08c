/*
 * Default loader factory: copies a FlipLoaderConfig into fresh AdOptions, then asks a new BackFlip
 * for a loader at the URI fixed for the FlipType.
 */
package common.ads.flip.adapter;

import android.content.Context;

import common.ads.flip.FlipAdProvider;
import common.ads.flip.FlipAdProvider.FlipType;
import common.ads.flip.adapter.FlipLoaderRegistry.FlipLoaderConfig;
import common.ads.flip.adapter.FlipLoaderRegistry.FlipLoaderFactory;
import common.backflip.AdLoader;
import common.backflip.BackFlip;
import common.backflip.BackFlip.AdOptions;

class DefaultFlipLoader implements FlipLoaderFactory {
    @Override
    public AdLoader load(Context context, FlipType type, FlipLoaderConfig config) {
        AdOptions options = new AdOptions();
        // Fields map across as source to packageId, token to locale and region to platform.
        options.packageId = config.source;
        options.locale = config.token;
        options.platform = config.region;

        BackFlip flip = new BackFlip(context);
        AdLoader loader = null;
        // Unlike FlipAdProvider.createWith, both types use fetchAdsFromUri with an explicit URI,
        // and a null token reaches the options as a null locale.
        switch (type) {
            case Backflip:
                loader = flip.fetchAdsFromUri(FlipAdProvider.backflipUri, options);
                break;
            case Middleflip:
                loader = flip.fetchAdsFromUri(FlipAdProvider.middleflipUri, options);
                break;
        }
        return loader;
    }
}
