// Stand-in for Google Play Services' GcmTaskService (not served): the service that GcmNetworkManager
// starts for a task; onRunTask runs on a worker thread, and the service stops when it returns.
package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;

public abstract class GcmTaskService extends IntentService {

    public GcmTaskService() {
        super("GcmTaskService");
    }

    /** @return a RESULT_ code of GcmNetworkManager */
    public abstract int onRunTask(TaskParams params);

    @Override
    protected void onHandleIntent(Intent intent) {
        // The result is ignored, unlike Play Services, which reschedules the task when asked.
        onRunTask(new TaskParams(intent.getStringExtra(GcmNetworkManager.EXTRA_TAG),
                intent.getBundleExtra(GcmNetworkManager.EXTRA_EXTRAS)));
    }
}
