package common.awssnspush;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import common.awssnspush.dispatch.PushListeners;
import common.awssnspush.service.GcmRegistrationIntentService;

/**
 * Static entry point for push registration. Listeners live in the shared PushListeners instance.
 */
public class PushManager {

    public static final String ACTION_REGISTRATION = "push.action.registration";
    public static final String ACTION_REGISTRATION_ERROR = "push.action.registrationError";

    public static final String EXTRA_GCM_TOKEN = "gcmToken";
    public static final String EXTRA_SNS_ENDPOINT = "snsEndpoint";
    public static final String EXTRA_ERROR = "error";

    /**
     * Request code reported back to the activity when the Play Services error dialog finishes.
     */
    private static final int PLAY_SERVICES_REQUEST_CODE = 9000;

    public static void addRegistrationListener(RegistrationListener listener) {
        PushListeners.getInstance().registrationListeners.add(listener);
    }

    public static void removeRegistrationListener(RegistrationListener listener) {
        PushListeners.getInstance().registrationListeners.remove(listener);
    }

    /**
     * Adds to the message listener list, the same list removeMessageHandler removes from.
     */
    public static void addMessageHandler(PushMessageHandler handler) {
        PushListeners.getInstance().messageListeners.add(handler);
    }

    public static void removeMessageHandler(PushMessageHandler handler) {
        PushListeners.getInstance().messageListeners.remove(handler);
    }


    /**
     * Starts the registration service only when Play Services is ready. Otherwise
     * checkPlayServices has already shown a dialog or finished the activity.
     */
    public static void startRegistration(Activity activity) {
        if (checkPlayServices(activity)) {
            Intent intent = GcmRegistrationIntentService.createIntent(activity);
            activity.startService(intent);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // A non-recoverable error finishes the calling activity. A recoverable one leaves it open
        // behind the dialog. Either way registration is not started.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_REQUEST_CODE).show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }



}
