package common.awssnspush.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import common.awssnspush.dispatch.RegistrationManager;
import info.fountainpig.stplay.mv.R;

/**
 * Registers this install for push on a worker thread: a GCM token, the SNS endpoint and the topic
 * subscription. Results reach the listeners on the main thread.
 */
public class GcmRegistrationIntentService extends IntentService {

    /**
     * Each start with this intent runs a whole registration.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, GcmRegistrationIntentService.class);
    }

    public GcmRegistrationIntentService() {
        super("GcmRegistrationIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. The main-looper handler
     * brings the results back to the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // An empty topic means no subscription.
        new RegistrationManager(getApplicationContext(), new Handler(Looper.getMainLooper()),
                getString(R.string.push__sns_topic_arn)).register();
    }
}
