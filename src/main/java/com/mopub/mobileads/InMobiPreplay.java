/*
 * Builds an InMobi banner for the ad unit id in the server extras and sizes it to 300x250 dp,
 * pinned bottom-centre. It stores the banner as the tag of a new MoPubView and hands that view to
 * the context, cast to MoPubView.BannerAdListener, through onBannerLoaded. That call happens
 * inside loadBanner itself, before any InMobi callback can arrive. The InMobi callbacks only write
 * log entries. onInvalidate releases the banner field and destroys the wrapper view.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.mopub.common.util.Views;

import info.fountainpig.stplay.mv.R;

import java.util.Map;

public class InMobiPreplay extends CustomEventBanner {

    private CustomEventBannerListener listener;

    public static final String AD_UNIT_ID_KEY = "adUnitID";

    private InMobiBanner inMobiBanner;

    String logTag = "InMobiPreplay";

    MoPubView mopubView;

    @Override
    protected void loadBanner(final Context context,
            CustomEventBannerListener bannerListener,
            Map<String, Object> localExtras,
            Map<String, String> serverExtras) {

        listener = bannerListener;

        // Long.parseLong throws NumberFormatException when the "adUnitID" entry is absent (null)
        // or not a plain number, so loadBanner fails before any view is built.
        String adUnitIdStr = serverExtras.get(AD_UNIT_ID_KEY);

        InMobiBanner banner = new InMobiBanner(context, Long.parseLong(adUnitIdStr));
        banner.setAnimationType(InMobiBanner.AnimationType.ROTATE_HORIZONTAL_AXIS);

        // Every callback in this listener only writes a warning-level log entry under logTag and
        // changes no state.
        banner.setListener(new InMobiBanner.BannerAdListener() {

            @Override
            public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                Log.w(logTag, "onAdLoadSucceeded");
            }

            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                Log.w(logTag, "onAdLoadFailed");
            }

            @Override
            public void onAdDisplayed(InMobiBanner inMobiBanner) {
                Log.w(logTag, "onAdDisplayed");
            }

            @Override
            public void onAdDismissed(InMobiBanner inMobiBanner) {
                Log.w(logTag, "onAdDismissed");
            }

            @Override
            public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> objectObjectMap) {
                Log.w(logTag, "onAdInteraction");
            }

            @Override
            public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                Log.w(logTag, "onUserLeftApplication");
            }

            @Override
            public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> objectObjectMap) {
                Log.w(logTag, "onAdRewardActionCompleted");
            }

        });

        // The size is in dp, so the pixel size follows screen density: at density 2.0 this gives
        // 600 x 500 px.
        int width = dpToPx(context, 300);
        int height = dpToPx(context, 250);
        RelativeLayout.LayoutParams bannerLP = new RelativeLayout.LayoutParams(width, height);

        // These rules only take effect when the banner's parent is a RelativeLayout.
        bannerLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        banner.setGravity(Gravity.CENTER);
        banner.setLayoutParams(bannerLP);

        // the banner travels to the listener as the view's tag
        mopubView = new MoPubView(context);
        mopubView.setTag(banner);
        // The keyed tag is stored separately from the plain tag holding the banner, so both values
        // can be read back from the same view.
        mopubView.setTag(R.string.inmobi_account_id, "preplay");

        ((MoPubView.BannerAdListener) context).onBannerLoaded(mopubView);
    }

    private int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, so 250 dp at density 1.5 gives 375.
        return Math.round(dp * density);
    }

    /**
     * Each release step sits behind a null check and clears its field, so calling this twice does
     * nothing the second time.
     */
    @Override
    public void onInvalidate() {
        if (inMobiBanner != null) {
            inMobiBanner.setListener(null);
            Views.removeFromParent(inMobiBanner);
            inMobiBanner = null;
        }
        if (mopubView != null) {
            mopubView.destroy();
            mopubView = null;
        }
    }

}
