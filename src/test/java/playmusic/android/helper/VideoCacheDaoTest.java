/*
 * Fills the play queue from a playlist with VideoCacheDao, shuffles it around a chosen entry and
 * renumbers it, reading the queue after each step as play_order:videoId/title. Loading a second
 * playlist must replace the first rather than add to it, so x from First is gone.
 */
package playmusic.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider.VideoCacheUris;

/** The play queue as MediaPlayerService fills, shuffles and reads it. */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheDaoTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private List<String> queue() {
		List<String> titles = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(
				VideoCachePlaylistsTest.uri(context, VideoCacheUris.PlayOrderUri.contentUri), null, null, null, "play_order");
		while (cursor.moveToNext()) {
			VideoInfo video = VideoCacheDao.fromCursor(cursor);
			titles.add(cursor.getInt(cursor.getColumnIndex("play_order")) + ":" + video.videoId + "/" + video.title);
		}
		cursor.close();
		return titles;
	}

	@Test
	public void queueTakesAPlaylistShufflesAroundThePlayingEntryAndRenumbers() {
		long first = VideoCachePlaylists.createPlaylist(context, "First");
		VideoCachePlaylists.addVideosToPlaylist(context, first, VideoCachePlaylistsTest.cacheIds(context, "x"));
		long id = VideoCachePlaylists.createPlaylist(context, "Mix");
		VideoCachePlaylists.addVideosToPlaylist(context, id, VideoCachePlaylistsTest.cacheIds(context, "a", "b", "c", "d"));

		VideoCacheDao.replacePlaylist(context, first);
		// After this call only Mix's four videos remain, numbered 1 to 4.
		VideoCacheDao.replacePlaylist(context, id);
		List<String> inOrder = Arrays.asList("1:a/T a", "2:b/T b", "3:c/T c", "4:d/T d");
		assertEquals(inOrder, queue());

		// The queue row _id is the playlist position, so entry 3 is "c".
		VideoCacheDao.reorderPlayOrder(context, 3);
		List<String> shuffled = queue();
		assertEquals("1:c/T c", shuffled.get(0));
		assertEquals(4, shuffled.size());
		// The other positions are not fixed by the test; it checks only that they run from 1 to 4
		// without gaps.
		for (int i = 0; i < 4; i++) {
			assertTrue(shuffled.get(i).startsWith((i + 1) + ":"));
		}

		// Renumbering gives back playlist order, undoing the shuffle.
		VideoCacheDao.renumberPlayOrder(context);
		assertEquals(inOrder, queue());
	}
}
