/*
 * Reports a screen view to the application's analytics tracker when a fragment that provides a
 * non-empty screen name starts. Stopping a fragment records nothing.
 */
package playmusic.android.fragment.base;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import common.analytics.AnalyticsTracker;

import playmusic.android.app.AnalyticsHost;

/**
 * 画面遷移ハンドラ
 */
public class ScreenTracker {

    @SuppressWarnings("unused")
    private static final String TAG = ScreenTracker.class.getSimpleName();

    public void onFragmentStarted(Fragment fragment) {

        if (fragment instanceof ScreenNameProvider) {
            String screenName = ((ScreenNameProvider) fragment).getScreenName();
            // A null or empty name skips tracking, which is the case for the base classes' default
            // getScreenName.
            if (!TextUtils.isEmpty(screenName)) {
                trackScreen(fragment, screenName);
            }
        }
    }

    public void onFragmentStopped(Fragment fragment) {
    }
    
    public void trackScreen(Fragment fragment, String screenName) {
        // This cast requires the fragment to be attached and its Application to implement
        // AnalyticsHost. A null tracker simply skips the report.
        AnalyticsTracker tracker = ((AnalyticsHost) fragment.getActivity().getApplication()).getAnalyticsTracker();
        if (tracker != null) {
            tracker.trackScreen(screenName);
        }
    }
}
