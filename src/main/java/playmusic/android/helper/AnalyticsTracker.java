package playmusic.android.helper;

import android.app.Activity;

import common.analytics.AnalyticsTrackerInterface;
import playmusic.android.app.AnalyticsHost;

public class AnalyticsTracker {
    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    private Activity activity;

    public AnalyticsTracker(Activity activity) {
        this.activity = activity;
    }

    public void startSession() {
        AnalyticsTrackerInterface analytics = getAnalytics();
        if (analytics != null) {
            analytics.start(activity);
        }
    }

    public void endSession() {
        AnalyticsTrackerInterface analytics = getAnalytics();
        if (analytics != null) {
            analytics.stop(activity);
        }
    }

    public AnalyticsHost getApp() {
        return (AnalyticsHost)activity.getApplication();
    }

    public AnalyticsTrackerInterface getAnalytics() {
        return getApp().getAnalytics();
    }
}
