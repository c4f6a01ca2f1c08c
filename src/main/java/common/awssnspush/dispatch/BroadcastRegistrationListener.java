package common.awssnspush.dispatch;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import common.awssnspush.RegistrationListener;

/**
 * Forwards registration results as local broadcasts, visible only inside this app's process.
 */
public class BroadcastRegistrationListener implements RegistrationListener {
    private Context context;

    public BroadcastRegistrationListener(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void onRegistered(String token, String endpoint) {
        // Receivers read the extras "gcmToken" and "snsEndpoint"; renaming them breaks those
        // receivers.
        Intent intent = new Intent("push.action.registration");
        intent.putExtra("gcmToken", token);
        intent.putExtra("snsEndpoint", endpoint);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onRegistrationError(Exception ex) {
        Intent intent = new Intent("push.action.registrationError");
        // Only the exception's string form is broadcast, not the exception object.
        intent.putExtra("error", ex.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
