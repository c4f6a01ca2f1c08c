/*
 * Robolectric tests for the country charts of the ranking tab and the genre charts opened from the
 * category tab. openTab builds MainTabActivity from a tab action, chart() polls a host fragment's
 * frame_content until a TrackListFragment shows rows, and track() reads a row's Subtitle. The
 * tests cover the default 50-row chart, picking Japan in the country spinner, and the rank range
 * from 51. They also cover the RankingSelectFragment menu, a tapped track opening its related
 * videos, and a genre row. One test checks, by counting Volley dispatcher threads, that going back
 * from related videos leaves no extra request queue running.
 */
package playmusic.android.fragment.itunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.NetworkDispatcher;

import info.fountainpig.stplay.mv.R;
import playmusic.android.activity.MainTabActivity;
import playmusic.android.activity.TabFragmentActivity;
import playmusic.android.fragment.RankingSelectFragment;
import playmusic.android.fragment.RelatedVideoFragment;
import playmusic.android.fragment.TrackListFragment;
import playmusic.android.model.Category;
import playmusic.android.model.Subtitle;
import stubserver.StubServer;
import tin.app.activitys.RankingFragmentActivity;

/** The charts of the ranking tab and of the category tab's genres (stubs/data/ranking/tracks.tsv). */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    @Before
    public void setUp() throws Exception {
        StubServer.startServices();
    }

    /** The tab screen opened with a tab's action, as the dashboard's buttons open it. */
    static TabFragmentActivity openTab(String action) {
        // The action picks the tab; the activity is built from this intent rather than started.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).setAction(action);
        TabFragmentActivity activity = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Advances the paused main looper and its clock by 100 ms; background work is not waited
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until the chart in that fragment's frame_content has loaded rows. */
    static ListView chart(Fragment host) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Fragment list = host.getChildFragmentManager().findFragmentById(R.id.frame_content);
            // Only a TrackListFragment with a view counts; otherwise rows stays null and the loop
            // goes on.
            ListView rows = list instanceof TrackListFragment && list.getView() != null
                    ? (ListView) list.getView().findViewById(R.id.listview) : null;
            // Returns as soon as any row exists, so callers assert the count themselves.
            if (rows != null && rows.getAdapter().getCount() > 0) {
                return rows;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no chart in " + host);
    }

    static Subtitle track(ListView chart, int position) {
        return (Subtitle) chart.getAdapter().getItem(position);
    }

    /** A touch that the user lifts off the view: arms the view's touch listener, clicks nothing. */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // DOWN then CANCEL at 0,0 makes a complete gesture with no click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }

    private RankingFragment rankingTab(TabFragmentActivity activity) {
        // The tab screen's current fragment, cast; another screen there fails with a
        // ClassCastException.
        return (RankingFragment) activity.getCurrentFragment();
    }

    @Test
    public void rankingTabShowsTheFirstFiftyOfTheDeviceCountrysChart() throws Exception {
        TabFragmentActivity activity = openTab("playmusic.action.RANKING");
        ListView chart = chart(rankingTab(activity));

        assertEquals(50, chart.getAdapter().getCount());
        View row = chart.getAdapter().getView(0, null, chart);
        assertEquals("1", ((TextView) row.findViewById(R.id.text_rank)).getText().toString());
        assertEquals("Wild Rivers", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Golden Hour", ((TextView) row.findViewById(R.id.text_artist_name)).getText().toString());
        assertEquals(50, track(chart, 49).rank);
    }

    @Test
    public void anotherCountryPickedInTheSpinnerLoadsItsChart() throws Exception {
        RankingFragment ranking = rankingTab(openTab("playmusic.action.RANKING"));
        chart(ranking);
        Spinner countries = (Spinner) ranking.getView().findViewById(R.id.spinner_country);
        Category japan = new Category();
        japan.id = "JP";
        int position = -1;
        // A Category with only its id set is compared to each entry; the last match wins, and -1
        // stays if none matches.
        for (int i = 0; i < countries.getCount(); i++) {
            if (japan.equals(countries.getItemAtPosition(i))) {
                position = i;
            }
        }
        assertEquals("Japan", countries.getItemAtPosition(position).toString());

        // The touch comes before setSelection so that the spinner's touch listener is armed when
        // the selection fires.
        touch(countries);
        countries.setSelection(position);
        idle();
        ListView chart = chart(ranking);

        // The spinner's "JP" entry reports its code in lower case.
        assertEquals("jp", ranking.getSelectedCountryCode());
        // Japan's chart has 26 tracks, fewer than the 50 shown per range, so all of them show.
        assertEquals(26, chart.getAdapter().getCount());
        assertEquals("Lonely Skies", track(chart, 0).title);
        assertEquals("Tsukiyo", track(chart, 0).artist);
    }

    @Test
    public void anotherRankRangeShowsItsRanksOnly() throws Exception {
        RankingFragment ranking = rankingTab(openTab("playmusic.action.RANKING"));
        chart(ranking);
        View button = ranking.getView().findViewById(R.id.button_rank51);

        touch(button);
        // This button picks range index 1, ranks from 51; its touch listener is armed first, as
        // with the spinner.
        button.performClick();
        ListView chart = chart(ranking);

        assertEquals(1, ranking.getRankRangeIndex());
        // the US chart has 55 tracks
        assertEquals(5, chart.getAdapter().getCount());
        // The five rows run from rank 51 to rank 55.
        assertEquals(51, track(chart, 0).rank);
        assertEquals(55, track(chart, 4).rank);
    }

    @Test
    public void rankingMenuMadeByItsFactoryOpensTheCountryChart() throws Exception {
        SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        // The menu is hosted in a bare frame with id R.id.fragment, the container later searched
        // for the chart.
        FrameLayout frame = new FrameLayout(host);
        frame.setId(R.id.fragment);
        host.setContentView(frame);
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragment, RankingSelectFragment.newInstance()).commit();
        idle();

        // The button swaps the menu for a RankingFragment in that same container.
        host.findViewById(R.id.button_country_ranking).performClick();
        idle();
        RankingFragment ranking = (RankingFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertEquals(50, chart(ranking).getAdapter().getCount());
    }

    @Test
    public void backFromATracksRelatedVideosLeavesNoNewRequestQueueRunning() throws Exception {
        TabFragmentActivity activity = openTab("playmusic.action.RANKING");
        ListView chart = chart(rankingTab(activity));
        // Taken before opening the related videos; after going back the count must return to it.
        long running = dispatchers();

        shadowOf(chart).performItemClick(2);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof RelatedVideoFragment);
        activity.onBackPressed();
        idle();
        chart(rankingTab(activity));
        // Dispatcher threads stop asynchronously, so this waits up to 100 × 50 ms.
        for (int i = 0; i < 100 && dispatchers() != running; i++) {
            Thread.sleep(50);
        }
        assertEquals(running, dispatchers());
    }

    static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void genreRowOfTheCategoryTabOpensThatGenresChart() throws Exception {
        TabFragmentActivity tabs = openTab("playmusic.action.CATEGORY");
        ListView genres = (ListView) tabs.getCurrentFragment().getView().findViewById(R.id.listview);
        // Row 1 of the category tab's list is the Rock genre.
        assertEquals("Rock", genres.getItemAtPosition(1).toString());

        shadowOf(genres).performItemClick(1);
        // A genre opens a separate RankingFragmentActivity instead of switching inside the tab.
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RankingFragmentActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity activity = Robolectric.buildActivity(RankingFragmentActivity.class, next).setup().get();
        // The RankingFragment is in place as soon as setup returns; chart() then waits for its
        // rows.
        RankingFragment ranking = (RankingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        ListView chart = chart(ranking);

        // the US tracks of genre 21
        assertEquals(10, chart.getAdapter().getCount());
        assertEquals("Harbor Lights", track(chart, 0).title);
        assertEquals("Velvet Static", track(chart, 9).artist);
    }

    @Test
    public void tappedTrackOpensItsRelatedVideosInTheTab() throws Exception {
        TabFragmentActivity activity = openTab("playmusic.action.RANKING");
        ListView chart = chart(rankingTab(activity));

        // Row 2, the third track, opens inside the tab rather than as a new activity.
        shadowOf(chart).performItemClick(2);
        idle();

        Fragment related = activity.getCurrentFragment();
        assertTrue(related instanceof RelatedVideoFragment);
        Subtitle third = track(chart, 2);
        // The track's title and artist reach the related fragment as arguments under TITLE_KEY and
        // ARTIST_NAME_KEY.
        assertEquals(third.title, related.getArguments().getString(RelatedVideoFragment.TITLE_KEY));
        assertEquals(third.artist, related.getArguments().getString(RelatedVideoFragment.ARTIST_NAME_KEY));
    }
}
