/*
 * Fans each session and tracking call out to every registered tracker, in the order they were
 * added. A tracker is added only once, judged by equals, and the composite refuses user profiles.
 */
package common.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CompositeAnalyticsTracker implements AnalyticsTracker {

    private List<AnalyticsTracker> trackers = new ArrayList<AnalyticsTracker>();

    public CompositeAnalyticsTracker() {
    }


    public void addTracker(AnalyticsTracker tracker) {
        // A tracker already present (by equals) is ignored, so adding it twice still gets one call
        // per event.
        if (!trackers.contains(tracker)) {
            this.trackers.add(tracker);
        }
    }

    /**
     * Returns true only if the tracker was in the list.
     */
    public boolean removeTracker(AnalyticsTracker tracker) {
        return this.trackers.remove(tracker);
    }

    public void clearTrackers() {
        this.trackers.clear();
    }

    /**
     * NOTE: composite tracker cannot be used to register user profiles.
     *
     * @param unused unused parameter
     */
    @Override
    public void setUserProfile(UserProfile unused) { throw new RuntimeException("Unsupported"); }


    @Override
    public void start(Context ctx) {
        // An exception from one tracker stops the loop, so later trackers miss the call.
        for (AnalyticsTracker tracker : trackers) {
            tracker.start(ctx);
        }
    }

    @Override
    public void stop(Context ctx) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.stop(ctx);
        }
    }

    @Override
    public void trackScreen(String screenName) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackScreen(screenName);
        }
    }

    @Override
    public void track(AnalyticsEvent event) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.track(event);
        }
    }



}
