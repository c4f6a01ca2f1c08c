// Stand-in for the InMobi SDK's banner view InMobiBanner (the ad SDK is not rebuilt): an empty
// view; no ad ever fills, so load() reports the failure to the listener on the main thread.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.Map;

public class InMobiBanner extends RelativeLayout {

    public enum AnimationType {
        ROTATE_HORIZONTAL_AXIS
    }

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerAdListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    /**
     * This is ignored here, since no ad ever shows.
     */
    public void setAnimationType(AnimationType type) {
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus());
                }
            }
        });
    }
}
