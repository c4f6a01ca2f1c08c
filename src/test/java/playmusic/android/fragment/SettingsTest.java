/*
 * Drives the settings tab of MainTabActivity, opened with the SETTINGS action. A helper clicks a
 * row, idles the main looper and returns the newest AlertDialog. One test picks list items for
 * video quality and cache capacity, then checks the labels and the capacity in bytes read from
 * SettingsPrefs. The other writes a file into the video cache directory and confirms deletion. It
 * then runs the started VideoCacheIntentService itself and checks that the directory is empty.
 */
package playmusic.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import info.fountainpig.stplay.mv.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import playmusic.android.activity.MainTabActivity;
import playmusic.android.helper.SettingsPrefs;
import playmusic.android.helper.VideoCacheHelper;
import playmusic.android.service.VideoCacheIntentService;

/** The hidden settings tab: each row opens its dialog and shows the value chosen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private MainTabActivity tabs;

	@Before
	public void setUp() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class);
		intent.setAction("playmusic.action.SETTINGS");
		tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
	}

	private AlertDialog open(int row) {
		tabs.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String text(int id) {
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}

	@Test
	public void chosenQualityAndCapacityAreShown() {
		assertEquals("Standard", text(R.id.text_video_quality));
		assertEquals("256 MB", text(R.id.text_cache_capacity));

		// Item 2 of the quality list shows as Low, and item 5 of the capacity list shows as 1 GB.
		shadowOf(open(R.id.row_video_quality)).clickOnItem(2);
		shadowOf(open(R.id.row_cache_capacity)).clickOnItem(5);
		// Idles so both choices reach the row labels before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Low", text(R.id.text_video_quality));
		assertEquals("1 GB", text(R.id.text_cache_capacity));
		// 1 GB is 1024 × 1048576 = 1073741824 bytes.
		assertEquals(1024L * 1048576L, SettingsPrefs.getCacheCapacityBytes(tabs));
	}

	@Test
	public void deleteCacheRemovesTheCachedFiles() throws Exception {
		File caches = VideoCacheHelper.getCacheDir(tabs);
		// The directory is created first in case it does not exist yet. One empty file is enough
		// to see it removed.
		caches.mkdirs();
		new FileOutputStream(new File(caches, "a.mp4")).close();

		open(R.id.row_cache_delete).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records the started service's intent. The service is built from that
		// intent, and handleIntent runs its work at once on the test thread.
		Intent delete = shadowOf(tabs).getNextStartedService();
		assertEquals(VideoCacheIntentService.class.getName(), delete.getComponent().getClassName());
		Robolectric.buildIntentService(VideoCacheIntentService.class, delete).create().handleIntent();

		assertEquals(0, caches.listFiles().length);
	}
}
