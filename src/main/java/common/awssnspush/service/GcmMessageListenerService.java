/*
 * Hands every message that GCM delivers to a new PushDispatcher over the shared message listeners,
 * together with the sender it came from.
 */
package common.awssnspush.service;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import common.awssnspush.dispatch.PushDispatcher;
import common.awssnspush.dispatch.PushListeners;

/**
 * Receives the messages that GCM delivers to this app.
 */
public class GcmMessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A new dispatcher is built for each message, so the listeners in use are whatever
        // PushListeners holds at that moment.
        new PushDispatcher(getApplicationContext(), PushListeners.getInstance().messageListeners)
                .dispatch(from, data);
    }
}
