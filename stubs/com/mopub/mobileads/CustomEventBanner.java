// Stand-in for the MoPub SDK's CustomEventBanner (the ad SDK is not rebuilt): the base of a
// mediated banner, which the SDK loads and invalidates.
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventBanner {

    public interface CustomEventBannerListener {
    }

    protected abstract void loadBanner(Context context, CustomEventBannerListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void onInvalidate();
}
