/*
 * Robolectric tests for the dashboard's video ranking, served by the stub server's services on a
 * German device. setUp starts the services, builds DashboardActivity and finds the source-select
 * fragment, which sits two frame_content containers deep. The list loads off the main thread, so
 * the helpers combine looper idling with real sleeps. They poll until a VideoListFragment has
 * stopped loading and holds an exact row count. The tests then read rows, scroll to the end to
 * load the next page, pull to refresh, tap a row through to the player, and stop the services to
 * reach the error path.
 */
package playmusic.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import info.fountainpig.stplay.mv.R;
import playmusic.android.activity.DashboardActivity;
import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.fragment.dialog.VideoPlayDialog;
import playmusic.android.fragment.itunes.VideoSourceSelectFragment;
import playmusic.android.model.VideoInfo;
import stubserver.StubServer;

/**
 * The video rankings of each source (VideoSourceSelectFragment, as the dashboard shows it below its
 * buttons), against the stand-in services, on a German device: the Lumen videos of the data set are
 * the German charts, 22 a source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class VideoRankingTest {

    /**
     * Built in setUp; its shadow queues the intents started from the dashboard, which the play
     * test reads.
     */
    private DashboardActivity dashboard;
    /**
     * The source-select fragment; list() searches its child containers for whichever ranking list
     * is current.
     */
    private Fragment ranking;

    @Before
    public void setUp() throws Exception {
        // The default ranking loads without any source being picked, so the services have to be
        // running before the activity is built.
        StubServer.startServices();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Runs posted main-looper work, such as the fragment transactions committed during setup,
        // before the lookups below.
        idle();
        // The dashboard's frame_content holds a fragment whose own child frame_content holds the
        // source-select fragment.
        ranking = dashboard.getSupportFragmentManager().findFragmentById(R.id.frame_content)
                .getChildFragmentManager().findFragmentById(R.id.frame_content);
        assertTrue(ranking instanceof VideoSourceSelectFragment);
    }

    static void idle() {
        // Advances Robolectric's paused main looper and its clock by 100 ms, running tasks due in
        // that window; it does not wait for background threads, which is why the polling loops
        // also sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The list in that fragment's (or its child's) frame_content, once it has loaded rows rows. */
    static VideoListFragment list(Fragment host, int rows) throws InterruptedException {
        // Up to 200 rounds of idle plus a 50 ms sleep, about 10 seconds of real time, before the
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            idle();
            Fragment child = host.getChildFragmentManager().findFragmentById(R.id.frame_content);
            // A child that is not a list but already has a view is an intermediate container, so
            // one more level of frame_content is searched.
            if (child != null && !(child instanceof VideoListFragment) && child.getView() != null) {
                child = child.getChildFragmentManager().findFragmentById(R.id.frame_content);
            }
            // Loading must be false and the count must match exactly, so a page still arriving
            // keeps the loop going; with rows 0 this accepts a list that finished loading with no
            // items.
            if (child instanceof VideoListFragment && child.getView() != null
                    && !((VideoListFragment) child).loading && ((VideoListFragment) child).adapter.getCount() == rows) {
                return (VideoListFragment) child;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no list of " + rows + " rows in " + host);
    }

    static ListView listView(VideoListFragment list) {
        return (ListView) list.getView().findViewById(R.id.listview);
    }

    /** Scrolls the list to its end, where the next page loads. */
    static void scrollToEnd(VideoListFragment list) {
        ListView view = listView(list);
        // the last video's row (the loading footer can't be selected), then on to the footer
        view.setSelection(view.getCount() - view.getFooterViewsCount() - 1);
        idle();
        // A full view height moves past the last row, so the footer comes into view; the idle lets
        // the scroll handling run.
        view.scrollListBy(view.getHeight());
        idle();
    }

    /** Whether the first row shows its thumbnail, once the image loader has handed it over. */
    static boolean thumbnailShown(VideoListFragment list) throws InterruptedException {
        // Child 0 is the first visible row view, so this checks the top row as laid out.
        ImageView image = (ImageView) listView(list).getChildAt(0).findViewById(R.id.image_thumbnail);
        // The image arrives from another thread, so up to 100 rounds of idle and a 20 ms sleep are
        // allowed before giving up.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        return image.getDrawable() != null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The title, duration and view count as the list's row shows them. */
    static String row(VideoListFragment list, int position) {
        ListView view = listView(list);
        // A fresh row view from the adapter with no convertView, so any position can be read, not
        // just visible ones.
        View row = view.getAdapter().getView(position, null, view);
        // Joins the three texts as "title | duration | views", the form the tests compare against.
        return text(row, R.id.text_video_title) + " | " + text(row, R.id.text_duration) + " | " + text(row, R.id.text_view_count);
    }

    static List<String> titles(VideoListFragment list) {
        List<String> titles = new ArrayList<String>();
        // Reads the adapter's items rather than row views, so rows off screen count too.
        for (int i = 0; i < list.adapter.getCount(); i++) {
            titles.add(list.adapter.getItem(i).title);
        }
        return titles;
    }

    private void pickSource(int buttonId) {
        // performClick goes through the button's click listener as a tap would; the idle lets the
        // resulting fragment change commit.
        ranking.getView().findViewById(buttonId).performClick();
        idle();
    }

    @Test
    public void youtubeChartOfTheDevicesCountryPagesOnToItsSecondPage() throws Exception {
        // The first page holds 20 rows; the second brings the total to 22, every video of a source
        // in the data.
        VideoListFragment list = list(ranking, 20);
        // most viewed first
        assertEquals("Lumen Song 13 | 06:04 | 24169 views", row(list, 0));
        assertTrue(thumbnailShown(list));
        scrollToEnd(list);
        list = list(ranking, 22);
        // Index 21 is the last row, one of the two that came with the second page.
        assertEquals("Lumen Song 10", titles(list).get(21));
    }

    @Test
    public void dailymotionRankingPagesOnToItsSecondPage() throws Exception {
        pickSource(R.id.button_source_dailymotion);
        VideoListFragment list = list(ranking, 20);
        // The Dailymotion source shows its own VideoListFragment subclass, which list() still
        // finds.
        assertTrue(list instanceof DailymotionVideoListFragment);
        assertEquals("Lumen Live 13 | 06:04 | 24169 views", row(list, 0));
        assertTrue(thumbnailShown(list));
        scrollToEnd(list);
        list = list(ranking, 22);
        assertEquals("Lumen Live 10", titles(list).get(21));
    }

    @Test
    public void niconicoRankingListsTheDailyOverallRanking() throws Exception {
        pickSource(R.id.button_source_nicovideo);
        // overall, daily: views + comments + 20 mylists
        VideoListFragment list = list(ranking, 22);
        assertTrue(list instanceof NicoRankingFragment);
        assertEquals("Lumen Take 13 | 06:04 | 24169 views", row(list, 0));
        assertTrue(thumbnailShown(list));
    }

    @Test
    public void pullToRefreshStartsTheListOver() throws Exception {
        VideoListFragment list = list(ranking, 20);
        scrollToEnd(list);
        list = list(ranking, 22);
        // The drag below is meant as a pull from the list's top, so the list is first brought back
        // to row 0.
        listView(list).setSelection(0);
        idle();

        View refresh = list.getView().findViewById(R.id.refresh);
        // The three events share one down time; MOVE and UP come 100 and 200 ms later at y 900, an
        // 890-pixel drag straight down from y 10.
        long now = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 900, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 900, 0));
        // Checked before any idle: releasing the pull has already set loading.
        assertTrue(list.loading);

        // After the refresh only the first page is back, 20 rows instead of the 22 held before.
        list = list(ranking, 20);
        assertEquals("Lumen Song 13", titles(list).get(0));
    }

    @Test
    public void aTappedRowOpensThePlayDialogAndItsPlayButtonThePlayer() throws Exception {
        VideoListFragment list = list(ranking, 20);
        // Delivers a click on row 0 to the list's item click listener; the idle lets the dialog
        // fragment commit.
        shadowOf(listView(list)).performItemClick(0);
        idle();

        // The dialog is looked up by its TAG in the list's own fragment manager.
        VideoPlayDialog dialog = (VideoPlayDialog) list.getFragmentManager().findFragmentByTag(VideoPlayDialog.TAG);
        assertTrue(dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(R.id.button_play).performClick();
        idle();

        // Takes the latest intent started from the dashboard off its shadow's queue.
        Intent play = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // Row 0 is the most viewed video, and its VideoInfo travels in the "video" extra.
        assertEquals("Lumen Song 13", ((VideoInfo) play.getParcelableExtra("video")).title);
    }

    @Test
    public void anUnreachableServiceShowsTheErrorInPlaceOfTheList() throws Exception {
        // Stopped before the source is picked, so the Dailymotion request fails.
        StubServer.stopServices();
        try {
            pickSource(R.id.button_source_dailymotion);
            // Polls for the error toast for up to about 10 seconds, idling so the failure can be
            // handled on the main looper.
            for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(dashboard.getString(R.string.error_request_video_list), ShadowToast.getTextOfLatestToast());
            // With rows 0, list() returns once loading is over and the adapter is empty.
            VideoListFragment list = list(ranking, 0);
            // A failed load must not leave the progress layout on screen.
            assertEquals(View.GONE, list.getView().findViewById(R.id.layout_progress).getVisibility());
        } finally {
            // Restarted in finally, so the services run again even when an assertion above fails.
            StubServer.startServices();
        }
    }
}
