/*
 * Lets an Activity start and stop the application-wide analytics session, reaching the tracker
 * through its Application, which must implement AnalyticsHost.
 */
package playmusic.android.helper;

import android.app.Activity;

import playmusic.android.app.AnalyticsHost;

public class AnalyticsTracker {
    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    private Activity activity;

    public AnalyticsTracker(Activity activity) {
        this.activity = activity;
    }

    public void startSession() {
        common.analytics.AnalyticsTracker analytics = getAnalytics();
        // The host may return no tracker, and start is then skipped.
        if (analytics != null) {
            analytics.start(activity);
        }
    }

    public void endSession() {
        common.analytics.AnalyticsTracker analytics = getAnalytics();
        // Must be given the same activity that startSession used, since stop is keyed on it.
        if (analytics != null) {
            analytics.stop(activity);
        }
    }

    public AnalyticsHost getApp() {
        // The cast throws ClassCastException if the application class does not implement
        // AnalyticsHost.
        return (AnalyticsHost)activity.getApplication();
    }

    public common.analytics.AnalyticsTracker getAnalytics() {
        return getApp().getAnalyticsTracker();
    }
}
