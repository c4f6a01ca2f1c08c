// Stand-in for Google Play Services' GcmListenerService (not served): GCM starts it with action
// com.google.android.c2dm.intent.RECEIVE, the message's data as extras and its sender under "from";
// onMessageReceived runs on a worker thread.
package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public abstract class GcmListenerService extends IntentService {

    public GcmListenerService() {
        super("GcmListenerService");
    }

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every intent counts as a message here, whatever its action.
        Bundle data = new Bundle(intent.getExtras());
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
    }
}
