/*
 * Drives playlist jobs on the video cache content provider through the dialogs and static calls of
 * VideoCachePlaylists, then reads the resulting rows back through the provider. Each test gets a
 * fresh activity from setUp. Helpers create cache rows with VideoCacheHelper.ensureCacheIds, build
 * playlists, and query through uri(). Dialogs are shown, the main looper is idled so the fragment
 * transaction commits, and then the latest AlertDialog is taken from ShadowAlertDialog to press
 * its positive button or click a list item. Members are compared as "play_order:video_id" strings,
 * so one check covers both the order and that play orders stay dense from 1.
 */
package playmusic.android.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import playmusic.android.fragment.dialog.CreatePlaylistDialog;
import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider;
import playmusic.android.provider.VideoCacheContentProvider.VideoCacheUris;

/** Playlist jobs as the screens run them: through the dialogs that VideoCachePlaylists shows. */
@RunWith(RobolectricTestRunner.class)
public class VideoCachePlaylistsTest {
	/**
	 * Host for the dialog fragments; fm is its support FragmentManager, which every show call
	 * below uses.
	 */
	private SherlockFragmentActivity activity;
	private FragmentManager fm;

	@Before
	public void setUp() {
		// setup() runs the activity up to resumed, so fragments can be shown on it right away.
		activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		fm = activity.getSupportFragmentManager();
	}

	/**
	 * Rewrites a contract URI with the authority that VideoCacheContentProvider builds for this
	 * context; every query below goes through it.
	 */
	static Uri uri(Context context, Uri contentUri) {
		return VideoCacheContentProvider.buildAuthorityUri(context, contentUri);
	}

	/** Video cache rows as the player's add-to-playlist makes them, one per video id. */
	public static long[] cacheIds(Context context, String... videoIds) {
		VideoInfo[] videos = new VideoInfo[videoIds.length];
		for (int i = 0; i < videoIds.length; i++) {
			videos[i] = new VideoInfo();
			videos[i].videoId = videoIds[i];
			videos[i].title = "T " + videoIds[i];
			videos[i].thumbnailUrl = "http://img/" + videoIds[i];
		}
		// The assertions expect the ids back in argument order, so the play orders of the appended
		// members follow videoIds.
		return VideoCacheHelper.ensureCacheIds(context, videos);
	}

	/**
	 * Collects one column as strings from the matching rows, sorted by _id so lists come out in
	 * insertion order; a null selection reads every row, and getColumnIndexOrThrow fails the test
	 * on an absent column.
	 */
	static List<String> column(Context context, Uri contentUri, String column, String selection, String... args) {
		List<String> values = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(uri(context, contentUri), null, selection, args, "_id");
		while (cursor.moveToNext()) {
			// Numeric columns come back as text, hence comparisons such as "3" for video_count.
			values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
		}
		cursor.close();
		return values;
	}

	/** Video ids of a playlist in play order, as "play_order:video_id". */
	public static List<String> members(Context context, long playlistId) {
		List<String> values = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(
				uri(context, VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri), null,
				"playlist_id = ?", new String[] { String.valueOf(playlistId) }, "play_order");
		while (cursor.moveToNext()) {
			// A playlist holding a then b yields "1:a", "2:b"; the assertions show that play
			// orders start at 1.
			values.add(cursor.getInt(cursor.getColumnIndex("play_order")) + ":" + cursor.getString(cursor.getColumnIndex("video_id")));
		}
		cursor.close();
		return values;
	}

	/**
	 * Member row ids sorted by _id, not by play order, so after a reorder ids[i] still names the
	 * i-th added video, as ids[3] for d shows in the drag test.
	 */
	static long[] memberIds(Context context, long playlistId) {
		List<String> ids = column(context, VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri, "_id",
				"playlist_id = ?", String.valueOf(playlistId));
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Long.parseLong(ids.get(i));
		}
		return result;
	}

	/**
	 * Reads one column of a single playlist row; get(0) throws when no row has that id.
	 */
	private String playlist(long id, String column) {
		return column(activity, VideoCacheUris.PlaylistsUri.contentUri, column, "_id = ?", String.valueOf(id)).get(0);
	}

	/**
	 * Idling lets the pending show transaction run, so the dialog exists before it is fetched.
	 */
	private AlertDialog shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles again so anything the click posts to the main looper runs before the assertions
		// read the provider.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Creates the playlist, then appends cache rows, so the members get play orders 1..n in the
	 * given order.
	 */
	private long playlistWith(String name, String... videoIds) {
		long id = VideoCachePlaylists.createPlaylist(activity, name);
		VideoCachePlaylists.addVideosToPlaylist(activity, id, cacheIds(activity, videoIds));
		return id;
	}

	@Test
	public void firstOpenHasTheDefaultPlaylistAndTheCreateDialogAddsOne() {
		// A fresh database holds exactly one playlist, named from the default_playlist_name
		// resource.
		assertEquals(Arrays.asList(activity.getString(R.string.default_playlist_name)),
				column(activity, VideoCacheUris.PlaylistsUri.contentUri, "name", null));

		CreatePlaylistDialog.newInstance().show(fm, "playlist");
		AlertDialog dialog = shown();
		((EditText) dialog.findViewById(R.id.edit_playlist_name)).setText("Road trip");
		press(dialog);

		// "_id > 1" leaves out the default playlist, taken to be row 1, and video_count = 0 checks
		// that the new playlist starts empty.
		assertEquals(Arrays.asList("Road trip"), column(activity, VideoCacheUris.PlaylistsUri.contentUri, "name",
				"_id > 1 AND video_count = 0"));
	}

	/** An item URI, of a table or of the joined members, reads that one row. */
	@Test
	public void anItemUriReadsItsRowOnly() {
		long one = playlistWith("One", "a", "b");
		playlistWith("Two", "c");
		// The row of "Two" exists, yet only the row with the appended id comes back.
		assertEquals(Arrays.asList("One"), column(activity, ContentUris.withAppendedId(VideoCacheUris.PlaylistsUri.contentUri, one), "name", null));
		// The second member by _id, which holds "b".
		long second = memberIds(activity, one)[1];
		assertEquals(Arrays.asList("b"), column(activity,
				ContentUris.withAppendedId(VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri, second), "video_id", null));
	}

	@Test
	public void renameDialogShowsTheNameAndStoresTheNewOne() {
		long id = VideoCachePlaylists.createPlaylist(activity, "Old");
		VideoCachePlaylists.showRenamePlaylistDialog(activity, fm, id);
		EditText title = (EditText) shown().findViewById(R.id.edit_title);
		assertEquals("Old", title.getText().toString());
		title.setText("New");
		// shown() has already idled, so the latest dialog is still the rename dialog.
		press(ShadowAlertDialog.getLatestAlertDialog());

		assertEquals("New", playlist(id, "name"));
	}

	@Test
	public void removeDialogDeletesThePlaylistsAndTheirMembersOnly() {
		long gone = playlistWith("Gone", "a", "b");
		long kept = playlistWith("Kept", "c");
		VideoCachePlaylists.showRemovePlaylistsDialog(activity, fm, new long[] { gone });
		press(shown());

		assertEquals(0, column(activity, VideoCacheUris.PlaylistsUri.contentUri, "_id", "_id = ?", String.valueOf(gone)).size());
		assertEquals(0, members(activity, gone).size());
		// The other playlist keeps its member at play order 1.
		assertEquals(Arrays.asList("1:c"), members(activity, kept));
	}

	@Test
	public void addDialogAppendsVideosToTheChosenPlaylist() {
		long id = playlistWith("Mix", "a");
		// "a" is cached already: ensureCacheIds gives its row again.
		VideoCachePlaylists.showAddToPlaylistDialog(fm, cacheIds(activity, "b", "a"));
		// The dialog lists playlists by _id: the default playlist first, then "Mix".
		shadowOf(shown()).clickOnItem(1);

		// Appended after the existing "a" at orders 2 and 3, in the order of the ids passed.
		assertEquals(Arrays.asList("1:a", "2:b", "3:a"), members(activity, id));
		// Only the rows for a and b exist, though a sits in the playlist twice.
		assertEquals(2, column(activity, VideoCacheUris.VideoCacheTable.contentUri, "_id", null).size());
		assertEquals("3", playlist(id, "video_count"));
		// The first member is still a, so the thumbnail is unchanged.
		assertEquals("http://img/a", playlist(id, "thumbnail_uri"));
	}

	@Test
	public void moveTakesMembersOutOfTheSourceAndCopyLeavesThem() {
		long source = playlistWith("Source", "a", "b", "c");
		long moved = VideoCachePlaylists.createPlaylist(activity, "Moved");
		long copied = VideoCachePlaylists.createPlaylist(activity, "Copied");
		long[] ids = memberIds(activity, source);

		// The ids are passed as c then a, yet the copy lands as a then c: it keeps the source play
		// order. Item 3 is "Copied" (default, Source, Moved, Copied by _id).
		VideoCachePlaylists.showCopyVideosDialog(activity, fm, new long[] { ids[2], ids[0] });
		shadowOf(shown()).clickOnItem(3);
		assertEquals(Arrays.asList("1:a", "2:c"), members(activity, copied));
		assertEquals(3, members(activity, source).size());

		VideoCachePlaylists.showMoveVideosDialog(activity, fm, new long[] { ids[0], ids[1] });
		// Item 2 is "Moved".
		shadowOf(shown()).clickOnItem(2);
		assertEquals(Arrays.asList("1:a", "2:b"), members(activity, moved));
		// c is renumbered from 3 to 1 once a and b have left.
		assertEquals(Arrays.asList("1:c"), members(activity, source));
		assertEquals("1", playlist(source, "video_count"));
		assertEquals("http://img/c", playlist(source, "thumbnail_uri"));
	}

	@Test
	public void removeFromPlaylistDialogRenumbersWhatIsLeft() {
		long id = playlistWith("Mix", "a", "b", "c");
		VideoCachePlaylists.showDeleteVideosDialog(activity, fm, new long[] { memberIds(activity, id)[0] });
		press(shown());

		// b and c move down from 2 and 3 to 1 and 2.
		assertEquals(Arrays.asList("1:b", "2:c"), members(activity, id));
		assertEquals("2", playlist(id, "video_count"));
		assertEquals("http://img/b", playlist(id, "thumbnail_uri"));
	}

	@Test
	public void dragReorderMovesOneMemberAndKeepsOrdersDense() {
		long id = playlistWith("Mix", "a", "b", "c", "d");
		long[] ids = memberIds(activity, id);
		// A drop from list row 0 to row 2 arrives as positions 1 and 3.
		VideoCachePlaylists.changePlayOrder(activity, ids[0], 1, 3);
		assertEquals(Arrays.asList("1:b", "2:c", "3:a", "4:d"), members(activity, id));

		// d moves from 4 to 1, so b, c and a each move down one, to 2, 3 and 4.
		VideoCachePlaylists.changePlayOrder(activity, ids[3], 4, 1);
		assertEquals(Arrays.asList("1:d", "2:b", "3:c", "4:a"), members(activity, id));
		// The thumbnail follows whichever member is now at play order 1.
		assertEquals("http://img/d", playlist(id, "thumbnail_uri"));
	}
}
