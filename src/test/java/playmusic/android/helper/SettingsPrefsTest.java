/*
 * Checks SettingsPrefs from the outside: defaults, then values chosen by clicking list items in
 * CacheCapacityDialog and VideoQualityDialog, and the account credentials written and read back.
 * Each list choice is read back as its label and, for capacity, also as bytes, where an MB is
 * 1048576 bytes and Unlimited is -1.
 */
package playmusic.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import playmusic.android.fragment.dialog.CacheCapacityDialog;
import playmusic.android.fragment.dialog.VideoQualityDialog;

/** Saved settings: the choices made in the settings dialogs, and the Niconico credentials. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPrefsTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own activity.
	 */
	private final SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();

	private void choose(DialogFragment dialog, int item) {
		dialog.show(activity.getSupportFragmentManager(), "settings");
		// Showing a DialogFragment only commits a transaction; idling creates the alert dialog so
		// its item can be clicked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void cacheCapacityAndVideoQualityAreChosenFromTheirLists() {
		assertEquals("256 MB", SettingsPrefs.getCacheCapacityLabel(activity));
		// 256 × 1048576 = 268435456 bytes.
		assertEquals(256L * 1048576L, SettingsPrefs.getCacheCapacityBytes(activity));
		assertEquals("Standard", SettingsPrefs.getVideoQualityLabel(activity));

		choose(new CacheCapacityDialog(), 0);
		assertEquals("Unlimited", SettingsPrefs.getCacheCapacityLabel(activity));
		assertEquals(-1L, SettingsPrefs.getCacheCapacityBytes(activity));
		choose(new CacheCapacityDialog(), 8);
		assertEquals("8 GB", SettingsPrefs.getCacheCapacityLabel(activity));
		// 8 GB is 8192 MiB, 8589934592 bytes.
		assertEquals(8192L * 1048576L, SettingsPrefs.getCacheCapacityBytes(activity));

		choose(new VideoQualityDialog(), 1);
		assertEquals("High", SettingsPrefs.getVideoQualityLabel(activity));
	}

	@Test
	public void nicovideoCredentialsAreStoredEncryptedAndReadBack() {
		SettingsPrefs.setNicovideoCredentials(activity,
				new SettingsPrefs.NicovideoCredentials("me@example.com", "secret", "user_session=abc"));

		String stored = SettingsPrefs.getSettingsPreferences(activity).getAll().toString();
		// The whole preference map, as text, must hold neither the plain password nor the email;
		// the dump serves as the failure message.
		assertFalse(stored, stored.contains("secret") || stored.contains("me@example.com"));
		SettingsPrefs.NicovideoCredentials read = SettingsPrefs.getNicovideoCredentials(activity);
		assertEquals("me@example.com", read.email);
		assertEquals("secret", read.password);
		assertEquals("user_session=abc", read.cookie);
	}
}
