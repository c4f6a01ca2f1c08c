/*
 * Records plays through VideoCachePlayHelper, then opens the tab screen on the history tab and
 * drives its list: the order of rows, playing a row from its dialog, and removing rows through the
 * menu. It uses PlaylistTest's static helpers await, idle and choose to wait for rows and to work
 * the multi-choice menu.
 */
package playmusic.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import playmusic.android.activity.MainTabActivity;
import playmusic.android.helper.VideoCachePlayHelper;
import playmusic.android.model.VideoInfo;

/** The history tab lists the played videos, newest first, plays them and removes chosen ones. */
@RunWith(RobolectricTestRunner.class)
public class PlayHistoryTest {

	/** A play as the player records it. */
	private static void play(String videoId) {
		VideoInfo video = new VideoInfo();
		video.videoId = videoId;
		// The title is derived from the id, so each row is distinct.
		video.title = "T " + videoId;
		VideoCachePlayHelper.recordPlay(RuntimeEnvironment.getApplication(), video);
	}

	private static List<String> shown(ListView list, int rows) throws InterruptedException {
		// Waits until the list shows the expected number of rows, then reads video_uid from each
		// row's cursor.
		PlaylistTest.await(list, rows);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Cursor row = (Cursor) list.getItemAtPosition(i);
			ids.add(row.getString(row.getColumnIndex("video_uid")));
		}
		return ids;
	}

	@Test
	public void playedVideosNewestFirstPlayedAndRemoved() throws Exception {
		play("ytSunrise01");
		play("ytHarbor002");
		play("ytKumoBeat3");
		// Plays are stamped in whole seconds: the first video is played again in the next one.
		long second = System.currentTimeMillis() / 1000;
		// Spins until the clock reaches the next whole second, so the replay of ytSunrise01 gets a
		// later stamp than the first three plays and sorts first.
		while (System.currentTimeMillis() / 1000 == second) {
			Thread.sleep(20);
		}
		play("ytSunrise01");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class);
		intent.setAction("playmusic.action.PLAY_HISTORY");
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
		ListView list = (ListView) tabs.getCurrentFragment().getView().findViewById(R.id.listview);
		// The replayed ytSunrise01 moves to the top and is not listed twice: three rows, not four.
		assertEquals(Arrays.asList("ytSunrise01", "ytKumoBeat3", "ytHarbor002"), shown(list, 3));

		// Row 1 is ytKumoBeat3. Clicking it opens a dialog whose play button starts the player
		// with the video in the "video" extra.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		PlaylistTest.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_play).performClick();
		VideoInfo played = shadowOf(tabs).getNextStartedActivity().getParcelableExtra("video");
		assertEquals("ytKumoBeat3", played.videoId);

		// Removes rows 0 and 2, ytSunrise01 and ytHarbor002. The confirmation lists both, and the
		// positive button deletes them, leaving only ytKumoBeat3.
		PlaylistTest.choose(tabs, list, R.id.menu_remove, 0, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, ((ListView) dialog.findViewById(R.id.listview)).getCount());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("ytKumoBeat3"), shown(list, 1));
	}
}
