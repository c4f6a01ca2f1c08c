/*
 * Checks that InstallIntentService reports an install to the application's analytics tracker and
 * brackets the event between start and stop. TrackedApp replaces the test application and feeds a
 * composite tracker with a local tracker and a recording tracker. The test runs one install intent
 * through the service and compares the recorded calls in order.
 */
package common.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import common.analytics.impl.local.LocalAnalyticsTracker;
import tin.app.SGApplication;

/**
 * Robolectric builds TrackedApp as the application object, so RuntimeEnvironment.getApplication
 * returns it and the service reaches its tracker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstallIntentServiceTest.TrackedApp.class)
public class InstallIntentServiceTest {

    /** An app that hands its screens and services a tracker. */
    public static class TrackedApp extends SGApplication {
        final List<String> calls = new ArrayList<String>();
        /**
         * Built with the app object, before onCreate adds its members. getAnalyticsTracker returns
         * this same instance.
         */
        final CompositeAnalyticsTracker tracker = new CompositeAnalyticsTracker();

        @Override
        public void onCreate() {
            super.onCreate();
            // The local tracker sits beside the recording one, so events go through the composite
            // to both.
            tracker.addTracker(new LocalAnalyticsTracker(this));
            tracker.addTracker(new AnalyticsTracker() {
                public void setUserProfile(UserProfile userProfile) {
                }

                public void start(Context ctx) {
                    // getSimpleName gives the context's class name, so the entry reads as the name
                    // of the service that started tracking.
                    calls.add("start " + ctx.getClass().getSimpleName());
                }

                public void stop(Context ctx) {
                    calls.add("stop " + ctx.getClass().getSimpleName());
                }

                public void trackScreen(String screenName) {
                }

                public void track(AnalyticsEvent event) {
                    // The entry is the event name followed by the properties' toString, which
                    // yields {referrer=utm_source=store} for the install test.
                    calls.add(event.name + " " + event.properties);
                }
            });
        }

        @Override
        public AnalyticsTracker getAnalyticsTracker() {
            return tracker;
        }
    }

    @Test
    public void installEventReachesTheTracker() {
        Intent install = new Intent().putExtra("referrer", "utm_source=store");
        // Runs the service's intent handling at once on the test thread, so the recorded calls are
        // complete when the next line reads them.
        Robolectric.buildIntentService(InstallIntentService.class, install).create().handleIntent();
        TrackedApp app = (TrackedApp) RuntimeEnvironment.getApplication();
        List<String> expected = new ArrayList<String>();
        // The order matters: tracking starts, the Installed event is sent with the referrer copied
        // into its properties, then tracking stops.
        expected.add("start InstallIntentService");
        expected.add("Installed {referrer=utm_source=store}");
        expected.add("stop InstallIntentService");
        assertEquals(expected, app.calls);
    }
}
