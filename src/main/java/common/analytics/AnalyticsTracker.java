package common.analytics;

import android.content.Context;

/**
 * Contract shared by all trackers. Callers are expected to bracket tracking with start and stop
 * using the originating Activity or Service.
 */
public interface AnalyticsTracker {

    /**
     * Set the user profile for this user.
     *
     * @param userProfile user profile
     */
    void setUserProfile(UserProfile userProfile);

    /**
     * Start a tracking session.
     *
     * @param ctx the Context which originated the session (either Activity or Service).
     */
    void start(Context ctx);

    /**
     * Stop a tracking session.
     *
     * @param ctx the Context which originated the session (either Activity or
     *            Service).
     */
    void stop(Context ctx);

    /**
     * Track a screen at the level of the screen/fragment name.
     *
     * @param screenName name of screen.
     */
    void trackScreen(String screenName);

    /**
     * Track an event with a specific name and a set of optional properties.
     *
     * @param event the event name represented in an {@code AnalyticsEvent}
     */
    void track(AnalyticsEvent event);
    
    
}
