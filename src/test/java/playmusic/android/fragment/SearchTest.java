/*
 * Runs the search tab of MainTabActivity, opened with the SEARCH action, after
 * StubServer.startServices(). Helpers type a query and press search, set spinner positions, and
 * find the results fragment in the search fragment's child R.id.frame_content. Another helper
 * reads every title by scrolling the result list until all pages are in. waitFor repeatedly idles
 * the main looper in 50 ms steps until a condition holds or 20 seconds pass. The tests cover
 * paging and filters on each source, the cache status of results, Volley's dispatcher threads
 * across searches, results loaded before the list's view exists, blank queries, channel search,
 * and the keyword history dialog.
 */
package playmusic.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.widget.SearchView;
import com.android.volley.NetworkDispatcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import info.fountainpig.stplay.mv.R;
import playmusic.android.activity.MainTabActivity;
import playmusic.android.helper.SettingsPrefs;
import playmusic.android.helper.VideoCacheHelper;
import playmusic.android.model.ChannelInfo;
import playmusic.android.model.VideoInfo;
import playmusic.android.provider.SearchKeywordContentProvider;
import playmusic.android.provider.VideoCacheContentProvider;
import stubserver.StubServer;

/** The search tab as the dashboard's search button opens it, against the stand-in services. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private MainTabActivity activity;
	private SearchFragment search;

	@Before
	public void setUp() throws Exception {
		StubServer.startServices();
		activity = Robolectric.buildActivity(MainTabActivity.class, new Intent("playmusic.action.SEARCH")).setup().get();
		idle();
		// The idle above lets the tab attach its fragment before the current fragment is cast to
		// SearchFragment.
		search = (SearchFragment) activity.getRootFragment().getCurrentFragment();
	}

	/** Runs the main looper's due tasks and its next frames (layout, the spinners' selection events). */
	private static void idle() {
		// idleFor moves the looper clock forward 50 ms and runs what falls due, so posts delayed
		// within that span also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Idles the main looper until the condition holds: Volley and the loaders answer from other threads. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 seconds from now. The condition is evaluated once more after the
		// loop, so a timeout fails through assertTrue.
		long end = System.currentTimeMillis() + 20000;
		// The condition runs on every pass, and titles() and history() rely on that to repeat
		// their scrolls and clicks.
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.call());
	}

	private void click(int id) {
		search.getView().findViewById(id).performClick();
		idle();
	}

	/** Types the query and presses the search button. */
	private void searchFor(String query) {
		((SearchView) search.getView().findViewById(R.id.search_view)).setQuery(query, false);
		click(R.id.button_search);
	}

	private void select(int spinnerId, int position) {
		((Spinner) search.getView().findViewById(spinnerId)).setSelection(position);
		idle();
	}

	private Fragment results() {
		return search.getChildFragmentManager().findFragmentById(R.id.frame_content);
	}

	/** The titles of the result list once it has loaded every page, scrolled on to its end for each next page. */
	private List<String> titles() throws Exception {
		final VideoListFragment list = (VideoListFragment) results();
		waitFor(() -> {
			// Each pass selects the last row and scrolls one list height further, so reaching the
			// end can start the next page's load.
			list.listView.setSelection(list.adapter.getCount() - 1);
			list.listView.scrollListBy(list.listView.getHeight());
			// Done once no load is running and the adapter holds totalResults rows. For "lumen"
			// that means 22 rows: a first page of 20, then one more load.
			return !list.loading && list.adapter.getCount() >= list.totalResults;
		});
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.adapter.getCount(); i++) {
			titles.add(list.adapter.getItem(i).title);
		}
		return titles;
	}

	@Test
	public void youtubeSearchPagesOnAndFiltersBySortDurationAndDate() throws Exception {
		searchFor("lumen");
		assertTrue(results() instanceof YouTubeVideoListFragment);
		List<String> titles = titles();
		assertEquals(22, titles.size());
		assertEquals("Lumen Song 1", titles.get(0));
		assertEquals("Lumen Song 22", titles.get(21));

		searchFor("official");
		assertEquals(List.of("Sunrise Avenue", "Harbor Lights", "Cloud Steps", "Winter Letters"), titles());
		select(R.id.spinner_sortby, 2); // view count
		select(R.id.spinner_duration, 1); // short
		assertEquals(List.of("Cloud Steps", "Sunrise Avenue"), titles());
		// The expected empty list shows that every result falls outside this upload-date filter.
		select(R.id.spinner_upload_date, 3); // this month: the data set is older
		assertEquals(List.of(), titles());
	}

	/** The status a listed video has, by its title. */
	private static int status(VideoListFragment list, String title) {
		for (int i = 0; i < list.adapter.getCount(); i++) {
			if (title.equals(list.adapter.getItem(i).title)) {
				return list.adapter.getItem(i).status;
			}
		}
		// The AssertionError carries the title that was not listed.
		throw new AssertionError(title);
	}

	@Test
	public void aCachedVideoOnTheSecondPageShowsItsCacheStatus() throws Exception {
		VideoInfo video = new VideoInfo();
		video.videoId = "ytLumen22";
		video.title = "Lumen Song 22";
		ContentValues completed = new ContentValues();
		completed.put("status", VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.statusCompleted);
		// Before searching, marks the video's cache row as completed. ensureCacheIds gives the
		// cache row ids for the video, and the first one is used in "_id = ?".
		activity.getContentResolver().update(VideoCacheContentProvider.buildAuthorityUri(activity,
				VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.contentUri), completed, "_id = ?",
				new String[] {String.valueOf(VideoCacheHelper.ensureCacheIds(activity, video)[0])});

		searchFor("lumen");
		assertEquals(22, titles().size());
		final VideoListFragment list = (VideoListFragment) results();
		// Lumen Song 22 arrives only on the second page, and its status is awaited as primary. An
		// uncached title keeps STATUS_NONE.
		waitFor(() -> status(list, "Lumen Song 22") == VideoInfo.STATUS_PRIMARY);
		assertEquals(VideoInfo.STATUS_NONE, status(list, "Lumen Song 1"));
	}

	private static long dispatchers() {
		// Counts the live Volley NetworkDispatcher threads in the whole JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
	}

	@Test
	public void aNewSearchStopsTheLastResultsQueue() throws Exception {
		searchFor("lumen");
		titles();
		// Taken once the first search's pages are all in. After the second search the count must
		// settle back to this number, so its queue's dispatchers replace the first queue's instead
		// of adding to them.
		final long running = dispatchers();
		searchFor("official");
		titles();
		waitFor(() -> dispatchers() == running);
	}

	@Test
	public void resultsThatArriveBeforeTheListIsShownAppearWithIt() throws Exception {
		// Only create() runs, so the fragment is added to an activity that is not yet started.
		ActivityController<SherlockFragmentActivity> host = Robolectric.buildActivity(SherlockFragmentActivity.class).create();
		final VideoListFragment list = YouTubeVideoListFragment.newSearchInstance("lumen", null, null, null);
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		// The first page finishes loading while getView() is still null.
		waitFor(() -> !list.loading);
		assertNull(list.getView());

		// Once the host is shown, the 20 rows that were already loaded appear, the results layout
		// is visible and the progress layout is gone.
		host.start().resume().visible();
		idle();
		assertEquals(20, list.listView.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.layout_search_result).getVisibility());
		assertEquals(View.GONE, list.getView().findViewById(R.id.layout_progress).getVisibility());
	}

	@Test
	public void dailymotionSearchPagesOnNewestFirst() throws Exception {
		click(R.id.button_source_dailymotion);
		// Source and sort order are set before the query, so the search runs on Dailymotion newest
		// first, putting Lumen Live 22 at the top.
		select(R.id.spinner_sortby, 1); // upload date
		searchFor("lumen");
		assertTrue(results() instanceof DailymotionVideoListFragment);
		List<String> titles = titles();
		assertEquals(22, titles.size());
		assertEquals("Lumen Live 22", titles.get(0));
		assertEquals("Lumen Live 1", titles.get(21));

		select(R.id.spinner_upload_date, 2); // this week
		// This week's filter leaves no Dailymotion results.
		assertEquals(List.of(), titles());
	}

	@Test
	public void niconicoSearchPagesOnByViewsAndFiltersByLength() throws Exception {
		click(R.id.button_source_nicovideo);
		searchFor("lumen");
		assertTrue(results() instanceof NicoVideoListFragment);
		List<String> titles = titles();
		assertEquals(22, titles.size());
		assertEquals("Lumen Take 13", titles.get(0));
		assertEquals("Lumen Take 10", titles.get(21));

		select(R.id.spinner_duration, 1); // short: under 5 minutes
		titles = titles();
		// The short filter leaves 11 of the 22 titles.
		assertEquals(11, titles.size());
		assertEquals("Lumen Take 3", titles.get(0));
	}

	@Test
	public void emptyQueryNeitherSearchesNorSaves() throws Exception {
		searchFor("  ");
		// A query of spaces neither creates a results fragment nor adds a row to the history
		// table.
		assertNull(results());
		Cursor saved = activity.getContentResolver().query(SearchKeywordContentProvider.withSearchKeywordAuthority(
				activity, SearchKeywordContentProvider.Contract.HistoryTable.contentUri), null, null, null, null);
		assertEquals(0, saved.getCount());
		saved.close();
	}

	@Test
	public void channelSearchOpensATappedChannelsVideos() throws Exception {
		click(R.id.button_type_channel);
		searchFor("harbor");
		final ChannelSearchFragment channels = (ChannelSearchFragment) results();
		// The channel list is the first child of the channel fragment's root view.
		final ListView list = (ListView) ((ViewGroup) channels.getView()).getChildAt(0);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Harbor Lane", ((ChannelInfo) list.getAdapter().getItem(0)).title);

		// Tapping the channel replaces the results with a YouTube video list.
		shadowOf(list).performItemClick(0);
		idle();
		assertTrue(results() instanceof YouTubeVideoListFragment);
		// the channel's videos, newest first
		assertEquals(List.of("Iron Bridge (Live)", "Harbor Lights"), titles());
	}

	/** The keywords the history dialog lists, once the history holds that many. */
	private List<String> history(final int count) throws Exception {
		waitFor(() -> {
			// Each try resets the recorded dialogs and opens the history again, so a dialog opened
			// before the last query was saved is not reused.
			ShadowAlertDialog.reset();
			click(R.id.button_keyword_history);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.getListView().getAdapter().getCount() == count;
		});
		ListAdapter rows = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> keywords = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			Cursor row = (Cursor) rows.getItem(i);
			keywords.add(row.getString(row.getColumnIndex("keyword")));
		}
		return keywords;
	}

	@Test
	public void historyListsTheLastQueriesNewestFirstSearchesAgainAndClears() throws Exception {
		// With a limit of 2, only dance and pop remain after the three searches.
		SettingsPrefs.getSettingsPreferences(activity).edit().putInt(SettingsPrefs.KEY_MAX_SEARCH_KEYWORDS, 2).commit();
		for (String query : new String[] {"rock", "pop", "dance"}) {
			searchFor(query);
			// the history keeps the time in seconds
			Thread.sleep(1100);
		}
		assertEquals(List.of("dance", "pop"), history(2));

		// Item 1 is pop. Searching it again makes it the newest keyword, so the history becomes
		// pop, dance.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("pop", results().getArguments().getString(VideoListFragment.ARG_QUERY));
		assertEquals(List.of("Sunrise Avenue", "Paper Planes", "Winter Letters"), titles());
		assertEquals(List.of("pop", "dance"), history(2));

		// The history dialog's positive button opens a newer dialog, whose positive button is
		// pressed next. After both, the history is empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of(), history(0));
	}
}
