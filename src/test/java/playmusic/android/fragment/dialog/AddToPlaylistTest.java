/*
 * Robolectric tests that put a video into the first playlist from two places: a row of the related
 * video list (via its dialog's add button) and the player's options menu. setUp starts the stub
 * services, builds a bare host activity and registers a MediaPlayerService binder for binding.
 * Both paths end in chooseFavorites, which picks the chooser's first item and checks the toast.
 * Each test then expects playlist 1, read through VideoCachePlaylistsTest.members, to hold a
 * single entry of "1:" followed by the video id.
 */
package playmusic.android.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.Window;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import info.fountainpig.stplay.mv.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import playmusic.android.activity.RelatedVideoActivity;
import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.fragment.PlaylistTest;
import playmusic.android.helper.VideoCachePlaylistsTest;
import playmusic.android.model.Option;
import playmusic.android.model.VideoInfo;
import playmusic.android.service.MediaPlayerService;
import stubserver.StubServer;

/** A video goes into a playlist from a video list and from the player, through the playlist chooser. */
@RunWith(RobolectricTestRunner.class)
public class AddToPlaylistTest {
	/**
	 * Starts both activities; its shadow queues the intents they are built from.
	 */
	private SherlockFragmentActivity host;

	@Before
	public void setUp() throws Exception {
		StubServer.startServices();
		host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		// The system hands the player its service.
		MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
		// Robolectric binds no real services, so bindService for this component name hands back
		// the binder of the service built above.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(host, MediaPlayerService.class), service.onBind(null));
	}

	/** Picks the default playlist in the chooser. */
	private void chooseFavorites() {
		PlaylistTest.idle();
		// Item 0 of the latest alert dialog is the default playlist, whose name "Favorites" the
		// toast must show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PlaylistTest.idle();
		assertEquals(host.getString(R.string.videos_added_to_playlist, "Favorites"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fromAVideoList() throws Exception {
		// start() only records an intent on the host; the next line builds the activity from it.
		RelatedVideoActivity.start(host, new Option("Northlight", "Northlight"));
		SherlockFragmentActivity related = Robolectric.buildActivity(RelatedVideoActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		ListView list = null;
		// Polls up to 100 rounds until the list view exists and has rows.
		for (int i = 0; i < 100 && (list == null || list.getCount() == 0); i++) {
			PlaylistTest.idle();
			Thread.sleep(50);
			list = (ListView) related.findViewById(R.id.listview);
		}
		// The row's tag holds its VideoInfo, read before the click so the expected id is known.
		VideoInfo video = (VideoInfo) list.getChildAt(0).getTag(R.id.TAG_VIDEO);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		PlaylistTest.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_add_to_playlist).performClick();
		chooseFavorites();
		assertEquals(Arrays.asList("1:" + video.videoId), VideoCachePlaylistsTest.members(host, 1));
	}

	@Test
	public void fromThePlayer() {
		VideoInfo video = new VideoInfo();
		video.videoId = "ytSunrise01";
		video.title = "Sunrise Avenue";
		// Records the player intent on the host, carrying the video built above.
		VideoPlayActivity.startWithVideo(host, video);
		VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		PlaylistTest.idle();
		// Fires the options item as a menu tap would, without opening the menu.
		player.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_add_to_play_list, 0);
		chooseFavorites();
		assertEquals(Arrays.asList("1:ytSunrise01"), VideoCachePlaylistsTest.members(host, 1));
	}
}
