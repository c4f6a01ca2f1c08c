package playmusic.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import common.analytics.AnalyticsTracker;

import playmusic.android.helper.ProxyUtil;

/**
 * What the application offers its screens and services: the start screen, the Niconico login
 * prompt, the caching proxy, the interstitial flag and the analytics tracker.
 */
public interface AnalyticsHost {

    /** The fragment the start tab shows, with its arguments. */
    class AppComponents {
        public Class<? extends Fragment> fragmentClass;
        public Bundle arguments;

        /**
         * The fields are public and mutable; arguments is handed over as given.
         */
        public AppComponents(Class<? extends Fragment> fragmentClass, Bundle arguments) {
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
        }
    }

    /**
     * Names the start tab's fragment and the arguments to create it with.
     */
    AppComponents getAppComponents();

    void ensureNicovideoLogin(FragmentActivity activity);

    ProxyUtil getCacheProxy();

    /**
     * Whether the interstitial has been shown; it changes only through setMiddleflipShown.
     */
    boolean isMiddleflipShown();

    void setMiddleflipShown(boolean shown);

    AnalyticsTracker getAnalyticsTracker();
}
