/*
 * Static helpers that start MainTabActivity with an action string naming the settings tab to open;
 * the class is not an Activity itself.
 */
package playmusic.android.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the settings, which are hidden tabs of MainTabActivity.
 */
public class SettingsActivity {

	public static void openSettings(Activity activity) {
		open(activity, "playmusic.action.SETTINGS");
	}

	public static void startAccountSettings(Activity activity) {
		open(activity, "playmusic.action.NICOVIDEO_SETTINGS");
	}

	/**
	 * Only the intent's action differs between the two helpers.
	 */
	private static void open(Activity activity, String action) {
		Intent intent = new Intent(activity, MainTabActivity.class);
		intent.setAction(action);
		activity.startActivity(intent);
	}
}
