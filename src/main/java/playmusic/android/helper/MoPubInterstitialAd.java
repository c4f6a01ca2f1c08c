/*
 * Supplies the network-ad variant of EvaluationPrompt using a MoPub interstitial. createAd returns
 * an empty CachedAd at once and starts loading. The interstitial's listener then marks the ad
 * showable, clears it from the prompt on failure, and reports dismissal or a click to the prompt's
 * listener as the end of the prompt.
 */
package playmusic.android.helper;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class MoPubInterstitialAd extends EvaluationPrompt {
    private static final String NETWORK_NAME = "Middleflip";

    public MoPubInterstitialAd(EvaluationListener listener) {
        super(listener);
    }

    public MoPubInterstitialAd(String unitId, EvaluationListener listener) {
        super(unitId, listener);
    }

    @Override
    protected CachedAd createAd(String unitId) {
        // Returned before loading finishes; showAd skips it until onInterstitialLoaded marks it
        // loaded.
        final CachedAd ad = CachedAd.createEmpty();
        final MoPubInterstitial interstitial = new MoPubInterstitial(getActivity(), unitId);
        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialLoaded(final MoPubInterstitial loadedAd) {
                // The ad is marked showable only when the interstitial confirms it is ready, so a
                // load callback for an ad that is not ready leaves it unusable.
                if (loadedAd.isReady()) {
                    ad.markLoaded(new Runnable() {
                        @Override
                        public void run() {
                            loadedAd.show();
                        }
                    });
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                // The interstitial is destroyed on failure, and the prompt's field is cleared only
                // if it still holds this ad, so the next loadAd starts over.
                ad.runCleanup();
                if (MoPubInterstitialAd.this.ad == ad) {
                    MoPubInterstitialAd.this.ad = null;
                }
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                // Dismissal and clicks both end the prompt; onInterstitialShown does nothing, so a
                // parked action waits until the ad is closed or clicked.
                listener.onFinished();
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                listener.onFinished();
            }
        });
        interstitial.load();
        // The cleanup is set after load, and discardAd uses it to destroy the interstitial.
        ad.setCleanup(new Runnable() {
            @Override
            public void run() {
                interstitial.destroy();
            }
        });
        return ad;
    }
}
