/*
 * Drives the playlist tab of MainTabActivity under Robolectric. setUp opens the tab through the
 * PLAYLIST action and keeps the current fragment's list view. Helpers idle the main looper, poll
 * until the list holds a given row count, read each row's cursor into "name video_count" strings,
 * choose items from a row's menu popup, and create a playlist through the options menu's add
 * dialog. The tests create, rename and remove playlists, start playback or the videos screen from
 * a row, and change a playlist's videos in choosing mode and by drag. Stored members are checked
 * with the VideoCachePlaylistsTest helpers.
 */
package playmusic.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortListView;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import playmusic.android.activity.MainTabActivity;
import playmusic.android.activity.PlaylistVideoActivity;
import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.helper.VideoCachePlaylists;
import playmusic.android.helper.VideoCachePlaylistsTest;

/** The playlist tab and a playlist's videos, as the tab screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * A new activity is built before every test, so playlists made in one test are not seen by the
	 * next through this field.
	 */
	private MainTabActivity tabs;
	/**
	 * Rows are read through this view's adapter, so shown() sees the loader's cursor whether or
	 * not the rows are laid out.
	 */
	private ListView list;

	@Before
	public void setUp() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class);
		intent.setAction("playmusic.action.PLAYLIST");
		// setup() takes the activity through create, start, resume and visible, so the tab's
		// fragment and its view exist before the next line runs.
		tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
		// This cast holds only because the PLAYLIST action leaves the playlist fragment current.
		list = (ListView) tabs.getCurrentFragment().getView().findViewById(R.id.listview);
	}

	public static void idle() {
		// Runs the tasks already due on the paused main looper without moving its clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the list shows that many rows: loaders load on a thread of their own. */
	public static void await(ListView list, int rows) throws InterruptedException {
		// Polls at most 100 times, 50 ms apart, which is about five seconds. It returns quietly
		// even if the count never matches, so callers must assert the count afterwards.
		idle();
		for (int i = 0; i < 100 && list.getCount() != rows; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Playlist names and sizes in the order of the list on the screen. */
	private List<String> shown(int rows) throws InterruptedException {
		// After a timeout this still reads the rows that are actually shown, so the caller's
		// assertEquals fails and reports the real list.
		await(list, rows);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Cursor row = (Cursor) list.getItemAtPosition(i);
			// For example, a row named Favorites with a video_count of 0 gives "Favorites 0".
			names.add(row.getString(row.getColumnIndex("name")) + " " + row.getInt(row.getColumnIndex("video_count")));
		}
		return names;
	}

	/** Chooses an item of a row's menu popup. */
	private void rowMenu(int position, int item) {
		// Builds a new row view from the adapter, with no convertView, rather than using an
		// on-screen child. Its menu button still opens the popup for that position.
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(R.id.button_menu).performClick();
		// The latest popup window is read from the application shadow. Its content is a ListView
		// of ActionBarSherlock MenuItems.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) popup.getContentView();
		for (int i = 0; i < items.getCount(); i++) {
			// Matches by item id rather than by position, so the order of the menu's items does
			// not matter.
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == item) {
				items.performItemClick(null, i, items.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		// Fails the test when the popup has no item with that id.
		throw new AssertionError("no menu item");
	}

	private AlertDialog create(String name) {
		// Idles first so the options menu exists before the add item is invoked on the panel.
		idle();
		tabs.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_add, 0);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_playlist_name)).setText(name);
		// Returns the dialog after the positive click, so a caller can check the field's error and
		// whether the dialog is still showing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	@Test
	public void createRenameAndRemoveAPlaylist() throws Exception {
		// A fresh tab lists only the empty Favorites playlist.
		assertEquals(Arrays.asList("Favorites 0"), shown(1));

		create("Road trip");
		assertEquals(Arrays.asList("Favorites 0", "Road trip 0"), shown(2));

		// An empty name marks the field and creates nothing; the button has closed the dialog.
		AlertDialog empty = create("");
		assertEquals(tabs.getString(R.string.enter_playlist_name),
				((EditText) empty.findViewById(R.id.edit_playlist_name)).getError().toString());
		assertFalse(empty.isShowing());
		assertEquals(Arrays.asList("Favorites 0", "Road trip 0"), shown(2));

		rowMenu(1, R.id.menu_rename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText title = (EditText) rename.findViewById(R.id.edit_title);
		// The rename dialog opens with the row's current name already filled in.
		assertEquals("Road trip", title.getText().toString());
		title.setText("Holiday");
		// No idle is needed here, because shown() idles until the renamed row appears.
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("Favorites 0", "Holiday 0"), shown(2));

		// Row 0 is Favorites, so only Holiday remains.
		rowMenu(0, R.id.menu_remove);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("Holiday 0"), shown(1));
	}

	@Test
	public void aRowPlaysItsPlaylistOrOpensItsVideos() throws Exception {
		long id = VideoCachePlaylists.createPlaylist(tabs, "Mix");
		// The two cache ids for "a" and "b" make the new row's count 2.
		VideoCachePlaylists.addVideosToPlaylist(tabs, id, VideoCachePlaylistsTest.cacheIds(tabs, "a", "b"));
		assertEquals(Arrays.asList("Favorites 0", "Mix 2"), shown(2));

		rowMenu(1, R.id.menu_play);
		// getNextStartedActivity removes the intent it returns, so the next call at the row click
		// sees only the videos screen's intent.
		Intent play = shadowOf(tabs).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		// The default of -1 makes the check fail if the playlistId extra is absent.
		assertEquals(id, play.getLongExtra("playlistId", -1));

		View row = list.getAdapter().getView(1, null, list);
		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		Intent open = shadowOf(tabs).getNextStartedActivity();
		assertEquals(PlaylistVideoActivity.class.getName(), open.getComponent().getClassName());
		// The videos screen is built from the intent the row started, so the extras that carry its
		// title "Mix" arrive as the tab sent them.
		SherlockFragmentActivity videos = Robolectric.buildActivity(PlaylistVideoActivity.class, open).setup().get();
		assertEquals("Mix", videos.getSupportActionBar().getTitle());
		ListView rows = (ListView) videos.findViewById(R.id.listview);
		await(rows, 2);
		assertEquals(2, rows.getCount());

		// A video row plays the playlist from there, through the pre-play dialog.
		rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
		idle();
		// The pre-play dialog's play button starts the player at the tapped row, so position 1
		// becomes playlistPosition 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_play).performClick();
		play = shadowOf(videos).getNextStartedActivity();
		assertEquals(id, play.getLongExtra("playlistId", -1));
		assertEquals(1, play.getIntExtra("playlistPosition", -1));
	}

	/** The playlist's videos screen as a row of the tab opens it, once it shows its rows. */
	private SherlockFragmentActivity openVideos(long id, int rows) throws InterruptedException {
		// Starts the screen through openPlaylist directly. The started intent is then popped and
		// built into the activity.
		PlaylistVideoActivity.openPlaylist(tabs, id, "Mix");
		SherlockFragmentActivity videos = Robolectric.buildActivity(PlaylistVideoActivity.class,
				shadowOf(tabs).getNextStartedActivity()).setup().get();
		await((ListView) videos.findViewById(R.id.listview), rows);
		return videos;
	}

	/** Starts the choosing mode, checks the rows of the screen's list and picks an item of the action mode. */
	static void choose(Activity activity, ListView list, int item, int... rows) {
		// Choosing mode is entered by invoking the menu_multi_edit_mode options item on the
		// activity's window.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_multi_edit_mode, 0);
		idle();
		for (int row : rows) {
			// Clicks real child views, so the rows must already be laid out. Each listed position
			// is clicked once.
			list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		}
		// The platform action mode is taken from the decor view's private mPrimaryActionMode field
		// by reflection, and the item is invoked on its menu.
		android.view.ActionMode mode = ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mPrimaryActionMode");
		mode.getMenu().performIdentifierAction(item, 0);
		idle();
	}

	@Test
	public void videosAreMovedCopiedRemovedAndReorderedByDrag() throws Exception {
		long id = VideoCachePlaylists.createPlaylist(tabs, "Mix");
		VideoCachePlaylists.addVideosToPlaylist(tabs, id, VideoCachePlaylistsTest.cacheIds(tabs, "a", "b", "c", "d", "e"));
		long other = VideoCachePlaylists.createPlaylist(tabs, "Other");
		SherlockFragmentActivity videos = openVideos(id, 5);
		DragSortListView list = (DragSortListView) videos.findViewById(R.id.listview);

		// The chooser lists Favorites, Mix, Other.
		choose(videos, list, R.id.menu_copy, 0, 2);
		// Item 2 is Other. Rows 0 and 2 hold a and c, so Other gets them as 1:a and 2:c.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals(Arrays.asList("1:a", "2:c"), VideoCachePlaylistsTest.members(tabs, other));
		assertEquals(tabs.getString(R.string.videos_copied_to_playlist, "Other"), ShadowToast.getTextOfLatestToast());

		// A second choosing mode on the same screen starts with no rows checked.
		choose(videos, list, R.id.menu_move, 1);
		// Moving row 1 (b) appends it to Other as 3:b. Mix closes the gap and renumbers to 1:a,
		// 2:c, 3:d, 4:e.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals(Arrays.asList("1:a", "2:c", "3:b"), VideoCachePlaylistsTest.members(tabs, other));
		assertEquals(Arrays.asList("1:a", "2:c", "3:d", "4:e"), VideoCachePlaylistsTest.members(tabs, id));

		choose(videos, list, R.id.menu_remove, 0);
		// Removal waits for the confirming dialog's positive button. Dropping row 0 (a) renumbers
		// the rest from 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("1:c", "2:d", "3:e"), VideoCachePlaylistsTest.members(tabs, id));
		await(list, 3);
		assertEquals(3, list.getCount());

		// A drag that ends on row 2 hands the list's drop on to the fragment.
		list.moveItem(0, 2);
		idle();
		assertEquals(Arrays.asList("1:d", "2:e", "3:c"), VideoCachePlaylistsTest.members(tabs, id));
		assertEquals(3, list.getCount());
	}
}
