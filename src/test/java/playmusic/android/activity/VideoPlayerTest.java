/*
 * Exercises VideoPlayActivity against a real MediaPlayerService that the test creates and binds by
 * hand, with ShadowMediaPlayer doing the playback. Each test opens the player the way the app
 * does. A static start method on VideoPlayActivity records an intent on a plain host activity,
 * open() builds the player from that intent, and idle() feeds the service every start intent the
 * app sent before it runs the main looper. setUp registers the service's LocalBinder for
 * bindService and keeps its PlaybackControl, so tests can read the playing state directly. Streams
 * must be made known through knowMedia before they play, and idleUntil polls until the expected
 * state is reached.
 */
package playmusic.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import info.fountainpig.stplay.mv.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import playmusic.android.fragment.dialog.NoAccountDialog;
import playmusic.android.fragment.dialog.VideoInfoDialog;
import playmusic.android.helper.AppPreferences;
import playmusic.android.helper.SettingsPrefs;
import playmusic.android.helper.VideoCacheHelper;
import playmusic.android.helper.VideoCachePlaylists;
import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider;
import playmusic.android.provider.VideoCacheContentProvider.VideoCacheUris;
import playmusic.android.service.MediaPlayerService;
import stubserver.StubData;
import stubserver.StubServer;

/**
 * The player's jobs as the app runs them: the activity is built from the intents the lists and
 * playlists send and binds the service; the test stands in for the system, handing over the
 * service's binder and delivering the intents the app starts the service with.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	/**
	 * Length in milliseconds given to every known stream. Tests that let a video end advance the
	 * clock by DURATION + 100, that is 2100 ms, to get past its end.
	 */
	private static final int DURATION = 2000;

	private Application app;
	/**
	 * Created once per test. Robolectric never starts it by itself; it receives intents only
	 * through idle().
	 */
	private MediaPlayerService service;
	private MediaPlayerService.LocalBinder binder;
	private MediaPlayerService.PlaybackControl player;
	private SherlockFragmentActivity host;
	/**
	 * Set by open(). The full-screen test recreates the activity through it, and the leaving test
	 * pauses and stops it.
	 */
	private ActivityController<VideoPlayActivity> controller;
	/**
	 * Increases across a test, so each onStartCommand gets a fresh id (1, 2, 3, …) as it would
	 * from the system.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		StubServer.startServices();
		app = RuntimeEnvironment.getApplication();
		// Tests begin behind the licence lock: the application's licence check fails here.
		idleUntil(() -> AppPreferences.isVideoCacheLocked(app));
		service = Robolectric.buildService(MediaPlayerService.class).create().get();
		// This one binder is both handed to bindService below and used directly by the test, for
		// the player and the equalizer.
		binder = (MediaPlayerService.LocalBinder) service.onBind(null);
		player = binder.getPlayer();
		// Makes any bindService call for MediaPlayerService deliver this binder, so the activity
		// and the test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), binder);
		// A bare activity that serves as the caller for VideoPlayActivity's start methods; open()
		// reads the intents it recorded.
		host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
	}

	private static VideoInfo video(String id, String title) {
		// Only the id and the title are set; every other field keeps its default.
		VideoInfo video = new VideoInfo();
		video.videoId = id;
		video.title = title;
		return video;
	}

	/** The stand-in's stream of each video, as MediaPlayer gets it once the source resolved it. */
	private static void knowMedia(String... ids) {
		for (String id : ids) {
			// Registered under the URL the stub server resolves the id to, with DURATION as its
			// length and a preparation delay of 0 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubData.mediaUrl(id)),
					new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		}
	}

	private long playlist(VideoInfo... videos) {
		// Creates a playlist named Mix and adds the videos in argument order, so positions 0, 1
		// and 2 follow the arguments; ensureCacheIds turns the videos into the ids the playlist
		// stores.
		long id = VideoCachePlaylists.createPlaylist(app, "Mix");
		VideoCachePlaylists.addVideosToPlaylist(app, id, VideoCacheHelper.ensureCacheIds(app, videos));
		return id;
	}

	/** Opens the player with the intent the caller sent, as Android would. */
	private VideoPlayActivity open() {
		// Takes the oldest intent the host started. If the start method sent none, intent is null
		// and this line fails.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
		// Runs at once, so any start intents the activity sent the service during setup are
		// delivered.
		idle();
		return controller.get();
	}

	/** Runs the main looper and hands the service the intents the app started it with. */
	private void idle() {
		Intent intent;
		// Drains the started-service queue first. Only MediaPlayerService intents reach
		// onStartCommand; intents for any other service are discarded.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (MediaPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, ++startId);
			}
		}
		// Then runs everything queued on the main looper, including work posted by onStartCommand.
		// Intents started during this step wait for the next idle(), which idleUntil supplies.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 1000 times with a 10 ms sleep each, about ten seconds plus idle time. The
		// final assert then turns a timeout into a failure.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void awaitPlaying(String videoId) throws InterruptedException {
		// Both must hold. Right after next, a video is still playing but it is the wrong one, so
		// the wait goes on.
		idleUntil(() -> player.isPlaying() && videoId.equals(player.getCurrentItem().videoId));
	}

	/** A button of the control bar, which lies over the video. */
	private static View control(VideoPlayActivity activity, int id) {
		// Searched under frame_video_view, so ids that also appear on the pager's pages, such as
		// text_title and button_next, resolve to the control bar's views.
		return activity.findViewById(R.id.frame_video_view).findViewById(id);
	}

	private void click(VideoPlayActivity activity, int id) {
		// performClick returns false when no listener ran, so this also checks that the button is
		// wired.
		assertTrue(control(activity, id).performClick());
		idle();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The pager's page of that class, once its view is made. */
	private static Fragment page(VideoPlayActivity activity, Class<? extends Fragment> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// Pages without a view are skipped, so null means the page is not built yet; callers
			// poll on that.
			if (type.isInstance(fragment) && fragment.getView() != null) {
				return fragment;
			}
		}
		return null;
	}

	/** The titles a video list page shows, once it has loaded. */
	private List<String> listed(Fragment page) throws InterruptedException {
		ListView list = (ListView) page.getView().findViewById(R.id.listview);
		// Waits until the adapter holds more items than footer rows, i.e. at least one real row; a
		// loading footer on its own does not count.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount());
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Keeps only VideoInfo items, so footers and any other rows are left out.
			if (list.getAdapter().getItem(i) instanceof VideoInfo) {
				titles.add(((VideoInfo) list.getAdapter().getItem(i)).title);
			}
		}
		return titles;
	}

	private List<String> column(Uri contentUri, String column) {
		List<String> values = new ArrayList<String>();
		// Queries the whole table behind the content URI, with no projection or filter, and
		// collects one column in cursor order.
		Cursor cursor = app.getContentResolver().query(VideoCacheContentProvider.buildAuthorityUri(app, contentUri),
				null, null, null, null);
		while (cursor.moveToNext()) {
			values.add(cursor.getString(cursor.getColumnIndex(column)));
		}
		cursor.close();
		return values;
	}

	@Test
	public void aVideoFromAListIsResolvedThroughItsSourceAndPlayedAndEntersTheHistory() throws Exception {
		knowMedia("ytSunrise01");
		VideoPlayActivity.startWithVideo(host, video("ytSunrise01", "Sunrise Avenue"));
		VideoPlayActivity activity = open();

		awaitPlaying("ytSunrise01");
		assertEquals(DURATION, player.getDuration());
		// The played video now has exactly one row in the video cache's videos table.
		assertEquals(Arrays.asList("ytSunrise01"), column(VideoCacheUris.VideosUri.contentUri, "video_uid"));
		assertEquals("Sunrise Avenue", text(control(activity, R.id.text_title)));
		// While playing, the button offers pause; after the click it offers play and the service
		// has stopped playing.
		assertEquals(app.getString(R.string.pause), text(control(activity, R.id.button_play_pause)));

		click(activity, R.id.button_play_pause);
		assertFalse(player.isPlaying());
		assertEquals(app.getString(R.string.play), text(control(activity, R.id.button_play_pause)));
	}

	@Test
	public void aPlaylistPlaysFromItsPositionAndMovesToTheNextAndPreviousVideo() throws Exception {
		knowMedia("ytSunrise01", "ytHarbor002", "ytKumoBeat3");
		long playlist = playlist(video("ytSunrise01", "Sunrise Avenue"), video("ytHarbor002", "Harbor Lights"),
				video("ytKumoBeat3", "Cloud Steps"));
		// Starts at position 1, the middle video, not at the first.
		VideoPlayActivity.startWithPlaylistAt(host, playlist, 1);
		VideoPlayActivity activity = open();
		awaitPlaying("ytHarbor002");
		// The pager's playlist page marks the playing video.
		View page = activity.findViewById(R.id.frame_view_pager);
		idleUntil(() -> "Harbor Lights".equals(text(page.findViewById(R.id.text_title))));
		// The playlist page has checked the row at position 1.
		assertEquals(1, ((ListView) page.findViewById(R.id.listview)).getCheckedItemPosition());

		click(activity, R.id.button_next);
		awaitPlaying("ytKumoBeat3");
		assertEquals("Cloud Steps", text(page.findViewById(R.id.text_title)));
		// On the last of three videos, the page's next button is disabled.
		assertFalse(page.findViewById(R.id.button_next).isEnabled());

		// the playlist page's own button
		assertTrue(page.findViewById(R.id.button_previous).performClick());
		awaitPlaying("ytHarbor002");
		// The page's previous button and the control bar's both step back one position, reaching
		// the first video at position 0.
		click(activity, R.id.button_previous);
		awaitPlaying("ytSunrise01");
		assertEquals(0, player.getPosition());
	}

	@Test
	public void aCachedFilePlaysOffline() throws Exception {
		VideoInfo video = video("ytNorth0004", "Paper Planes");
		// The path comes from the app's own cache helper, so the file sits where the player looks
		// for this video.
		File file = new File(VideoCacheHelper.getCacheFileUri(app, video).getPath());
		Files.copy(StubData.media().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Registered under the file URI with 3000 ms, unlike DURATION, so the duration assert
		// shows that the file was played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		// With no active network, the video can only come from the file.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		VideoPlayActivity.startWithVideo(host, video);
		open();
		awaitPlaying("ytNorth0004");
		assertEquals(3000, player.getDuration());
		// A local file reports fully buffered, at 100 percent.
		assertEquals(100, player.getBufferPercentage());
	}

	@Test
	public void repeatWrapsThePlaylistAroundAndShuffleKeepsThePlayingVideoFirst() throws Exception {
		knowMedia("ytSunrise01", "ytHarbor002", "ytKumoBeat3");
		long playlist = playlist(video("ytSunrise01", "Sunrise Avenue"), video("ytHarbor002", "Harbor Lights"),
				video("ytKumoBeat3", "Cloud Steps"));
		// Starts on the last video, at position 2.
		VideoPlayActivity.startWithPlaylistAt(host, playlist, 2);
		VideoPlayActivity activity = open();
		awaitPlaying("ytKumoBeat3");
		assertEquals("Repeat: off", text(control(activity, R.id.button_repeat)));

		// without repeat the last video has no next
		click(activity, R.id.button_next);
		// Without repeat, next on the last video leaves it current.
		assertEquals("ytKumoBeat3", player.getCurrentItem().videoId);
		click(activity, R.id.button_repeat);
		assertEquals("Repeat: all", text(control(activity, R.id.button_repeat)));
		// With repeat all, next from the last video wraps around to position 0.
		click(activity, R.id.button_next);
		awaitPlaying("ytSunrise01");
		click(activity, R.id.button_next);
		awaitPlaying("ytHarbor002");

		// Turning shuffle on puts the playing video first, so the position drops from 1 to 0 while
		// ytHarbor002 keeps playing; the stored shuffle mode then reads 1.
		click(activity, R.id.button_shuffle);
		assertEquals("Shuffle: on", text(control(activity, R.id.button_shuffle)));
		assertEquals(1, SettingsPrefs.getShuffleMode(app));
		assertEquals(0, player.getPosition());
		assertEquals("ytHarbor002", player.getCurrentItem().videoId);
		click(activity, R.id.button_shuffle);
		assertEquals("Shuffle: off", text(control(activity, R.id.button_shuffle)));
		// Turning shuffle off restores the playlist order, and the playing video is back at its
		// own position 1.
		assertEquals(1, player.getPosition());

		// repeat one plays the video again when it ends
		click(activity, R.id.button_repeat);
		assertEquals("Repeat: one", text(control(activity, R.id.button_repeat)));
		// Moves the clock past the 2000 ms stream so its completion fires; under repeat one the
		// same video starts over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
		awaitPlaying("ytHarbor002");
	}

	@Test
	public void shuffleAfterThePlaylistHasRunOutTurnsShuffleOn() throws Exception {
		knowMedia("ytSunrise01", "ytHarbor002");
		long playlist = playlist(video("ytSunrise01", "Sunrise Avenue"), video("ytHarbor002", "Harbor Lights"));
		// With two videos, position 1 is the last one, so nothing follows it.
		VideoPlayActivity.startWithPlaylistAt(host, playlist, 1);
		VideoPlayActivity activity = open();
		awaitPlaying("ytHarbor002");
		// the last video plays to its end; without repeat nothing follows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
		// Delivers any service intents the completion caused before the state is checked.
		idle();
		assertFalse(player.isPlaying());

		click(activity, R.id.button_shuffle);
		assertEquals("Shuffle: on", text(control(activity, R.id.button_shuffle)));
		assertEquals(1, SettingsPrefs.getShuffleMode(app));
	}

	@Test
	public void theEqualizerDialogTurnsTheEqualizerOn() throws Exception {
		knowMedia("ytSunrise01");
		VideoPlayActivity.startWithVideo(host, video("ytSunrise01", "Sunrise Avenue"));
		VideoPlayActivity activity = open();
		awaitPlaying("ytSunrise01");
		assertEquals("EQ: off", text(control(activity, R.id.button_equalizer)));

		click(activity, R.id.button_equalizer);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox enabled = (CheckBox) dialog.findViewById(R.id.checkbox_equalizer);
		assertFalse(enabled.isChecked());
		// The positive button applies what is chosen in the dialog, so the checkbox is checked
		// first.
		enabled.setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// the service's equalizer takes the setting and keeps it for the next start
		assertTrue(binder.getEqualizer().getEnabled());
		assertTrue(SettingsPrefs.isEqualizerEnabled(app));
		assertEquals("EQ: on", text(control(activity, R.id.button_equalizer)));
	}

	@Test
	public void fullScreenShowsJustTheVideoAndBackRestoresThePlayer() throws Exception {
		// Starts in portrait, so the control bar's fullscreen button will ask for landscape.
		RuntimeEnvironment.setQualifiers("+port");
		knowMedia("ytSunrise01");
		VideoPlayActivity.startWithVideo(host, video("ytSunrise01", "Sunrise Avenue"));
		VideoPlayActivity activity = open();
		awaitPlaying("ytSunrise01");

		// from the menu
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_fullscreen, 0);
		idle();
		assertNull(activity.findViewById(R.id.frame_video_player));
		assertNotNull(activity.findViewById(R.id.frame_video_view).findViewById(R.id.button_fullscreen));
		assertFalse(activity.getSupportActionBar().isShowing());
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_close_fullscreen_video, 0);
		idle();
		assertNotNull(activity.findViewById(R.id.frame_video_player));
		assertNotNull(activity.findViewById(R.id.view_pager));
		assertTrue(activity.getSupportActionBar().isShowing());
		assertTrue(control(activity, R.id.button_fullscreen).isShown());

		// from the control bar in portrait: the screen turns and comes back in full screen
		click(activity, R.id.button_fullscreen);
		// Robolectric does not rotate by itself, so the test sets the land qualifier and recreates
		// the activity, as the system would after the orientation request.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		idle();
		// recreate builds a new activity instance, so the reference has to be taken again.
		activity = controller.get();
		// It came back in full screen: there is no player frame, but the control bar still shows
		// the title.
		assertNull(activity.findViewById(R.id.frame_video_player));
		assertEquals("Sunrise Avenue", text(control(activity, R.id.text_title)));
		click(activity, R.id.button_fullscreen);
		// From landscape the same button asks for portrait, and the normal layout returns with its
		// three pages.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		controller.recreate();
		idle();
		activity = controller.get();
		assertNotNull(activity.findViewById(R.id.frame_video_player));
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
	}

	@Test
	public void thePagerShowsTheVideosInfoItsAuthorsVideosAndTheRelatedVideos() throws Exception {
		knowMedia("ytSunrise01");
		// a video url opened in the player: the activity loads the video's data itself
		VideoPlayActivity.startWithVideoId(host, "ytSunrise01");
		VideoPlayActivity activity = open();
		awaitPlaying("ytSunrise01");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		// The video's data is loaded after the activity opens, so the test waits until the info
		// page has a view.
		idleUntil(() -> page(activity, VideoInfoDialog.class) != null);

		assertEquals(Arrays.asList("Info", "Author's videos", "Related videos"), Arrays.asList(
				pager.getAdapter().getPageTitle(0), pager.getAdapter().getPageTitle(1), pager.getAdapter().getPageTitle(2)));
		View info = page(activity, VideoInfoDialog.class).getView();
		assertEquals("Sunrise Avenue", text(info.findViewById(R.id.text_title)));
		// The counts and summary come from the stub server's data for this id.
		assertEquals("982000 views", text(info.findViewById(R.id.text_view_count)));
		assertEquals("12000 likes", text(info.findViewById(R.id.text_num_likes)));
		assertEquals("The summer single, official video.", text(info.findViewById(R.id.text_summary)));

		// Selecting the last page makes the pager build pages 1 and 2 with views, which listed
		// needs; instantiateItem then returns those existing fragments.
		pager.setCurrentItem(2);
		idle();
		// the channel's videos, newest first; the related ones share its tags
		assertEquals(Arrays.asList("Sunrise Avenue", "Winter Letters", "Paper Planes"),
				listed((Fragment) pager.getAdapter().instantiateItem(pager, 1)));
		assertEquals(Arrays.asList("Paper Planes", "Winter Letters"),
				listed((Fragment) pager.getAdapter().instantiateItem(pager, 2)));
	}

	@Test
	public void leavingThePlayerPausesItBehindTheLockWithTheNotificationUp() throws Exception {
		knowMedia("ytSunrise01");
		VideoPlayActivity.startWithVideo(host, video("ytSunrise01", "Sunrise Avenue"));
		open();
		awaitPlaying("ytSunrise01");

		// Leaving the activity pauses playback and puts the service in the foreground with a
		// notification titled after the video.
		controller.pause().stop();
		idle();
		assertFalse(player.isPlaying());
		assertEquals("Sunrise Avenue", shadowOf(service).getLastForegroundNotification().extras
				.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Coming back stops the foreground state, and the video plays on.
		controller.start().resume();
		idle();
		assertTrue(shadowOf(service).isForegroundStopped());
		// back on the player, the video plays on
		assertTrue(player.isPlaying());
	}

	@Test
	public void aStreamThatCannotBeOpenedShowsAnError() throws Exception {
		// the player cannot open the stream the source resolved
		ShadowMediaPlayer.addException(DataSource.toDataSource(StubData.mediaUrl("ytSunrise01")), new IOException("unreachable"));
		VideoPlayActivity.startWithVideo(host, video("ytSunrise01", "Sunrise Avenue"));
		open();
		// The expected toast message is formatted with MEDIA_ERROR_UNKNOWN followed by ",0".
		String error = app.getString(R.string.error_play_video_file, MediaPlayer.MEDIA_ERROR_UNKNOWN + ",0");
		idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(player.isPlaying());
	}

	@Test
	public void aVideoThatCannotBeResolvedShowsTheErrorTheCodeChooses() throws Exception {
		// an id YouTube does not know
		VideoPlayActivity.startWithVideoId(host, "ytMissing99");
		open();
		// The unknown id ends in a dialog with the location-not-found message.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.error_video_location_not_found),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// a Niconico video without an account asks for one
		VideoPlayActivity.startWithVideo(host, video("nicovideo:sm90000001", "Hoshizora Cover"));
		VideoPlayActivity activity = open();
		// The account prompt is a fragment dialog tagged "dialog", not an AlertDialog, so it is
		// looked up by its tag.
		idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NoAccountDialog);

		// offline, with no cached file
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		VideoPlayActivity.startWithVideo(host, video("ytHarbor005", "Iron Bridge (Live)"));
		open();
		// The latest AlertDialog may still be the first case's until the offline one shows, so the
		// poll waits on the message itself.
		idleUntil(() -> app.getString(R.string.error_offline).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}
}
