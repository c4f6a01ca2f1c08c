/*
 * Runs two kinds of background work chosen by intent action: clearing the video cache through
 * VideoCacheHelper, and logging in to Niconico through NiconicoSession. A login saves the email,
 * password and returned cookie to SettingsPrefs only when it succeeds, then announces the outcome
 * with a local broadcast. A screen that wants the result must therefore register for
 * ACTION_NICOVIDEO_LOGIN_COMPLETE with LocalBroadcastManager before it starts the login.
 */
package playmusic.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import playmusic.android.helper.NiconicoSession;
import playmusic.android.helper.SettingsPrefs;
import playmusic.android.helper.VideoCacheHelper;

/**
 * Background work for the settings screens: deletes the cached video files, and logs in to
 * Niconico, keeping the credentials with the session cookie and reporting the result by local
 * broadcast.
 */
public class VideoCacheIntentService extends IntentService {

    public static final String ACTION_DELETE_CACHE = "playmusic.action.DELETE_CACHE";
    public static final String ACTION_NICOVIDEO_LOGIN = "playmusic.action.NICOVIDEO_LOGIN";
    public static final String ACTION_NICOVIDEO_LOGIN_COMPLETE = "playmusic.action.NICOVIDEO_LOGIN_COMPLETE";

    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_PASSWORD = "password";

    public VideoCacheIntentService() {
        // IntentService names its worker thread after this string; onHandleIntent runs on that
        // thread, one intent at a time in arrival order.
        super(VideoCacheIntentService.class.getSimpleName());
    }

    /**
     * Builds the intent for startService; the credentials travel as extras that onHandleIntent
     * reads back under the same two keys.
     */
    public static Intent createLoginIntent(Context context, String email, String password) {
        Intent intent = new Intent(context, VideoCacheIntentService.class);
        intent.setAction(ACTION_NICOVIDEO_LOGIN);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_PASSWORD, password);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Any other action, or none, falls through both branches and does nothing.
        if (ACTION_DELETE_CACHE.equals(action)) {
            VideoCacheHelper.clearCache(this);
        } else if (ACTION_NICOVIDEO_LOGIN.equals(action)) {
            login(intent.getStringExtra(EXTRA_EMAIL), intent.getStringExtra(EXTRA_PASSWORD));
        }
    }

    private void login(String email, String password) {
        NiconicoSession.LoginResult result = NiconicoSession.login(email, password);
        if (result.success) {
            SettingsPrefs.setNicovideoCredentials(this,
                    new SettingsPrefs.NicovideoCredentials(email, password, result.cookie));
        }
        // The broadcast goes out on both outcomes; receivers read the "result" extra, "success" or
        // "failure", and after a failure the stored credentials stay as they were.
        Intent complete = new Intent(ACTION_NICOVIDEO_LOGIN_COMPLETE);
        complete.putExtra("result", result.success ? "success" : "failure");
        LocalBroadcastManager.getInstance(this).sendBroadcast(complete);
    }
}
