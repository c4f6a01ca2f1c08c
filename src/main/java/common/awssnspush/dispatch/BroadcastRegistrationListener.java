/*
 * Turns registration results into local broadcasts, so receivers of the PushManager actions learn
 * the token and endpoint, or the failure.
 */
package common.awssnspush.dispatch;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import common.awssnspush.PushManager;
import common.awssnspush.RegistrationListener;

public class BroadcastRegistrationListener implements RegistrationListener {
    private Context context;

    public BroadcastRegistrationListener(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void onRegistered(String token, String endpoint) {
        Intent intent = new Intent(PushManager.ACTION_REGISTRATION);
        intent.putExtra(PushManager.EXTRA_GCM_TOKEN, token);
        intent.putExtra(PushManager.EXTRA_SNS_ENDPOINT, endpoint);
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onRegistrationError(Exception ex) {
        Intent intent = new Intent(PushManager.ACTION_REGISTRATION_ERROR);
        // The exception travels as its toString text, not as the object, so receivers see only its
        // class name and message.
        intent.putExtra(PushManager.EXTRA_ERROR, ex.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
