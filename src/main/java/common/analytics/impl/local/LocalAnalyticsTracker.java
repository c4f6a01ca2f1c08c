package common.analytics.impl.local;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import common.analytics.AnalyticsEvent;
import common.analytics.AnalyticsTracker;
import common.analytics.UserProfile;

/**
 * Tracker that records nothing outside the device; it only validates the session context.
 */
public class LocalAnalyticsTracker implements AnalyticsTracker {

    private static final String TAG = LocalAnalyticsTracker.class.getSimpleName();

    private Context context;

    public LocalAnalyticsTracker(Context context) {
        this.context = context;
    }

    /**
     * Intentionally a no-op. Profiles are not stored.
     */
    @Override
    public void setUserProfile(UserProfile userProfile) {

    }


    /**
     * Returns null when the package cannot be found or reports no info. Nothing calls this method.
     */
    private String getVersionName() {
        String packageName = context.getPackageName();

        String version = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (pi != null) {
                version = pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            // Ignore and return null
        }

        return version;
    }


    @Override
    public void start(Context context) {
        checkContext(context);

    }

    /**
     * Rejects an Application or other wrapper context. start and stop throw
     * IllegalArgumentException unless given the Activity or Service itself, which matches the
     * contract in AnalyticsTracker.
     */
    private void checkContext(Context context) {
        if (!(context instanceof Activity) && !(context instanceof Service)) {
            throw new IllegalArgumentException("context must be an Activity or Service itself");
        }

    }

    @Override
    public void stop(Context context) {
        checkContext(context);
    }

    /**
     * Not part of AnalyticsTracker. It accepts an event and records nothing.
     */
    public void logEvent(AnalyticsEvent event) {

    }



    /**
     * Track a screen at the level of the screen/fragment name.
     *
     * @param screenName name of screen.
     */
    @Override
    public void trackScreen(String screenName) {
    }


    /**
     * Track an event with a specific name and a set of optional properties.
     *
     * @param event
     */
    @Override
    public void track(AnalyticsEvent event) {

    }
}
