/*
 * Records plays through VideoCachePlayHelper, marks one video's cache as completed, and reads the
 * joined VideosUri view of the history. Repeat plays of one videoId add to a single row, and that
 * row takes the title of the latest play. Removing a row through the history dialog drops it from
 * the history but leaves both rows of VideoTable.
 */
package playmusic.android.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider.VideoCacheUris;

/** Plays recorded as the player service records them, and removed through the history dialog. */
@RunWith(RobolectricTestRunner.class)
public class VideoCachePlayHelperTest {

	@Test
	public void playsAreCountedPerVideoAndTheHistoryDialogRemovesThem() {
		SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		VideoInfo song = new VideoInfo();
		song.videoId = "youtube:abc";
		song.title = "Song";
		VideoInfo other = new VideoInfo();
		other.videoId = "dailymotion:x1";
		other.title = "Other";
		VideoCachePlayHelper.recordPlay(activity, song);
		VideoCachePlayHelper.recordPlay(activity, other);
		song.title = "Song (live)";
		// Same videoId with a new title: the count goes to 2 and the title is replaced.
		VideoCachePlayHelper.recordPlay(activity, song);
		// A completed cache reports its status in the history.
		ContentValues completed = new ContentValues();
		// Only this cache row is updated; it shows as s3 below, while the untouched one shows s0.
		completed.put("status", VideoCacheUris.VideoCacheTable.statusCompleted);
		activity.getContentResolver().update(VideoCachePlaylistsTest.uri(activity, VideoCacheUris.VideoCacheTable.contentUri),
				completed, "_id = ?", new String[] { String.valueOf(VideoCachePlaylistsTest.cacheIds(activity, "dailymotion:x1")[0]) });

		List<String> rows = new ArrayList<String>();
		List<Long> ids = new ArrayList<Long>();
		// Ordered by _id, so the first row is the first video played.
		Cursor cursor = activity.getContentResolver().query(
				VideoCachePlaylistsTest.uri(activity, VideoCacheUris.VideosUri.contentUri), null, null, null, "_id");
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
			rows.add(cursor.getString(cursor.getColumnIndex("video_uid")) + " " + cursor.getString(cursor.getColumnIndex("video_title"))
					+ " x" + cursor.getInt(cursor.getColumnIndex("play_count")) + " s" + cursor.getInt(cursor.getColumnIndex("video_cache_status")));
		}
		cursor.close();
		// Each expected row reads videoId, title, play count and cache status.
		assertEquals(Arrays.asList("youtube:abc Song (live) x2 s0", "dailymotion:x1 Other x1 s3"), rows);

		VideoCachePlayHelper.showRemoveHistoryDialog(activity, activity.getSupportFragmentManager(), new long[] { ids.get(0) });
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button confirms the removal; idling runs any work it posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("dailymotion:x1"), VideoCachePlaylistsTest.column(activity,
				VideoCacheUris.VideosUri.contentUri, "video_uid", null));
		// Both videos stay in VideoTable; only the history lost a row.
		assertEquals(2, VideoCachePlaylistsTest.column(activity, VideoCacheUris.VideoTable.contentUri, "uid", null).size());
	}
}
