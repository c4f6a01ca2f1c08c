/*
 * Runs a message that GcmScheduler put off: it rebuilds the sender and payload from the task's
 * extras and dispatches them to the same listeners as a message that arrives at once.
 */
package common.awssnspush.service;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import common.awssnspush.dispatch.PushDispatcher;
import common.awssnspush.dispatch.PushListeners;
import common.awssnspush.gcm.GcmScheduler;

/**
 * Runs a message that GcmScheduler put off until its display time.
 */
public class GcmMessageTaskService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams params) {
        // The extras carry both the push source and the message; GcmScheduler reads each of them
        // back out.
        Bundle extras = params.getExtras();
        new PushDispatcher(getApplicationContext(), PushListeners.getInstance().messageListeners)
                .dispatch(GcmScheduler.getPushSource(extras), GcmScheduler.toBundle(extras));
        // Success is always reported, so GcmNetworkManager does not schedule the task again.
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
