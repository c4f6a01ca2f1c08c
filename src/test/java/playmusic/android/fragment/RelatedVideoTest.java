/*
 * Tests the related-videos fragment in two ways. In the first it is hosted by
 * RelatedVideoActivity, started from an Option the way the artist list starts it. In the second it
 * is a RelatedVideoFragment made by newTrackInstance on a bare host activity. Each test reads the
 * shown list through VideoRankingTest's helpers and switches source with the fragment's source
 * buttons. It then checks the list fragment's subclass and its first row, and for the artist
 * screen also the twenty-second title after scrolling loads the next page.
 * StubServer.startServices() runs before each test.
 */
package playmusic.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import info.fountainpig.stplay.mv.R;
import playmusic.android.activity.RelatedVideoActivity;
import playmusic.android.model.Option;
import stubserver.StubServer;

/**
 * The related-videos screen: an artist's (RelatedVideoActivity, as the artist list opens it) and a
 * track title's, on each source, against the stand-in services.
 */
@RunWith(RobolectricTestRunner.class)
public class RelatedVideoTest {

    @Before
    public void setUp() throws Exception {
        StubServer.startServices();
    }

    private static void pickSource(Fragment related, int buttonId) {
        // Idling after the click lets the fragment swap in the chosen source's list before
        // VideoRankingTest.list looks for it.
        related.getView().findViewById(buttonId).performClick();
        VideoRankingTest.idle();
    }

    @Test
    public void anArtistsVideosOnEachSourcePageOnToTheSecondPage() throws Exception {
        // The bare host only serves as the context that start() launches from. The started intent
        // is popped and built into the real activity.
        SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        RelatedVideoActivity.start(host, new Option("Lumen", "lumen"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        RelatedVideoActivity activity = Robolectric.buildActivity(RelatedVideoActivity.class, intent).setup().get();
        // The related fragment sits in R.id.frame_content of the activity's layout.
        Fragment related = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        assertEquals("Videos related to Lumen",
                ((TextView) related.getView().findViewById(R.id.text_seatch_title)).getText().toString());

        // YouTube: the search's ids, then their details
        VideoListFragment list = VideoRankingTest.list(related, 20);
        assertTrue(list instanceof YouTubeVideoListFragment);
        assertEquals("Lumen Song 1 | 02:28 | 9013 views", VideoRankingTest.row(list, 0));
        VideoRankingTest.scrollToEnd(list);
        // Index 21 is the twenty-second title, the last row of the second page.
        assertEquals("Lumen Song 22", VideoRankingTest.titles(VideoRankingTest.list(related, 22)).get(21));

        pickSource(related, R.id.button_source_dailymotion);
        list = VideoRankingTest.list(related, 20);
        assertTrue(list instanceof DailymotionVideoListFragment);
        assertEquals("Lumen Live 1 | 02:28 | 9013 views", VideoRankingTest.row(list, 0));
        VideoRankingTest.scrollToEnd(list);
        assertEquals("Lumen Live 22", VideoRankingTest.titles(VideoRankingTest.list(related, 22)).get(21));

        pickSource(related, R.id.button_source_nicovideo);
        list = VideoRankingTest.list(related, 20);
        assertTrue(list instanceof NicoVideoListFragment);
        assertEquals("Lumen Take 1 | 02:28 | 9013 views", VideoRankingTest.row(list, 0));
        VideoRankingTest.scrollToEnd(list);
        assertEquals("Lumen Take 22", VideoRankingTest.titles(VideoRankingTest.list(related, 22)).get(21));
    }

    @Test
    public void aTracksTitleFindsItsVideosOnEachSource() throws Exception {
        SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        // commit() is asynchronous, so the idle below runs the transaction before findFragmentById
        // is called.
        host.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, RelatedVideoFragment.newTrackInstance("Lumen 17", "Lumen")).commit();
        VideoRankingTest.idle();
        Fragment related = host.getSupportFragmentManager().findFragmentById(android.R.id.content);

        // A track title's search is awaited at one row, and that row's text is checked on each
        // source.
        assertEquals("Lumen Song 17 | 02:36 | 6221 views", VideoRankingTest.row(VideoRankingTest.list(related, 1), 0));
        pickSource(related, R.id.button_source_dailymotion);
        assertEquals("Lumen Live 17 | 02:36 | 6221 views", VideoRankingTest.row(VideoRankingTest.list(related, 1), 0));
        pickSource(related, R.id.button_source_nicovideo);
        assertEquals("Lumen Take 17 | 02:36 | 6221 views", VideoRankingTest.row(VideoRankingTest.list(related, 1), 0));
    }
}
