/*
 * Handles an incoming intent on the IntentService worker thread and sends a single "Installed"
 * event, carrying the intent's "referrer" extra, through the application's tracker inside one
 * start/track/stop session. The application object must implement AnalyticsHost, or the cast
 * throws ClassCastException.
 */
package common.analytics;

import android.app.IntentService;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import playmusic.android.app.AnalyticsHost;

public class InstallIntentService extends IntentService {

    private static final String TAG = InstallIntentService.class.getSimpleName();

    public InstallIntentService() {
        super("InstallIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // If the AnalyticsTracker is available use it to send an 'Installed' event
        AnalyticsTracker tracker = ((AnalyticsHost) getApplication()).getAnalyticsTracker();
        // With no tracker available the intent is dropped silently.
        if (tracker != null) {

            // A missing extra gives null, which is stored as the property value.
            String referrer = intent.getStringExtra("referrer");

            Map<String, String> properties = new HashMap<>();
            properties.put("referrer", referrer);

            // The service itself is passed as context, which meets LocalAnalyticsTracker's
            // Activity-or-Service check.
            tracker.start(this);
            tracker.track(new AnalyticsEvent("Installed", properties));
            tracker.stop(this);
        }
    }
}
