/*
 * Robolectric tests for the artist list opened from the category tab's chart list. openArtists
 * opens that tab through ChartTest.openTab, swaps in CategoryListFragment, taps its first row and
 * polls until the sticky-header list has items. The tests check the initials sections and that a
 * tapped artist opens RelatedVideoActivity with its name. They also check that going back stops
 * the screen's Volley queue, measured by its dispatcher threads, and that a Japanese device shows
 * the Japanese list.
 */
package playmusic.android.fragment.itunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.android.volley.NetworkDispatcher;

import info.fountainpig.stplay.mv.R;
import playmusic.android.activity.RelatedVideoActivity;
import playmusic.android.activity.TabFragmentActivity;
import playmusic.android.fragment.CategoryListFragment;
import playmusic.android.fragment.RelatedVideoFragment;
import playmusic.android.widget.ArtistAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.StubServer;

/** The artists under their initials, opened from the chart list (CategoryListFragment) in the category tab. */
@RunWith(RobolectricTestRunner.class)
public class ArtistListTest {

    @Before
    public void setUp() throws Exception {
        StubServer.startServices();
    }

    /**
     * Set by openArtists; the tests read its current fragment and started intents.
     */
    private TabFragmentActivity tabs;

    /** Opens the chart list's first row, the artists, and waits for them. */
    private StickyListHeadersListView openArtists(String label) throws Exception {
        tabs = ChartTest.openTab("playmusic.action.CATEGORY");
        // The tab root's content is replaced with the chart list so that its rows can be tapped.
        tabs.getRootFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment, new CategoryListFragment()).commit();
        ChartTest.idle();
        ListView rows = (ListView) tabs.getCurrentFragment().getView().findViewById(R.id.listview);
        // Row 0's label depends on the locale: "International artists A to Z" by default,
        // "Japanese artists A to Z" in Japanese.
        assertEquals(label, rows.getItemAtPosition(0).toString());
        shadowOf(rows).performItemClick(0);
        ChartTest.idle();
        StickyListHeadersListView list = (StickyListHeadersListView) tabs.getCurrentFragment().getView().findViewById(R.id.listview);
        // Up to 200 rounds of sleep and idle; the list is returned even if still empty, and the
        // count assertions then fail.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            ChartTest.idle();
        }
        return list;
    }

    @Test
    public void artistsShowUnderTheirInitialsAndATappedOneOpensItsRelatedVideos() throws Exception {
        StickyListHeadersListView list = openArtists("International artists A to Z");
        ArtistAdapter artists = (ArtistAdapter) list.getAdapter();

        assertEquals(20, artists.getCount());
        Set<Long> headers = new HashSet<Long>();
        for (int i = 0; i < artists.getCount(); i++) {
            // Artists of one section share a header id, so the set's size is the number of
            // distinct sections.
            headers.add(artists.getHeaderId(i));
        }
        assertEquals(17, headers.size());
        assertEquals("Amber Fields", artists.getItem(0).label);
        assertEquals("Aurora Bay", artists.getItem(1).label);
        assertEquals(artists.getHeaderId(0), artists.getHeaderId(1));
        assertNotEquals(artists.getHeaderId(1), artists.getHeaderId(2));
        // getHeaderView with no convertView builds a fresh header; rows 1 and 2 sit either side of
        // the break asserted just above.
        assertEquals("A", ((TextView) artists.getHeaderView(1, null, list)).getText().toString());
        assertEquals("B", ((TextView) artists.getHeaderView(2, null, list)).getText().toString());

        // Item clicks go to the plain ListView wrapped inside the sticky-header view.
        shadowOf(list.getWrappedList()).performItemClick(2);
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RelatedVideoActivity.class.getName(), next.getComponent().getClassName());
        RelatedVideoActivity activity = Robolectric.buildActivity(RelatedVideoActivity.class, next).setup().get();
        ChartTest.idle();
        Fragment related = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        assertTrue(related instanceof RelatedVideoFragment);
        // Row 2, the first artist under B, passes its name in the fragment's arguments.
        assertEquals("Blue Lantern", related.getArguments().getString(RelatedVideoFragment.ARTIST_NAME_KEY));
    }

    private static long dispatchers() {
        // Counts live Volley NetworkDispatcher threads in the whole JVM; a default RequestQueue
        // starts four, so one stopped queue lowers the count by four.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void backFromTheArtistsStopsTheirRequestQueue() throws Exception {
        openArtists("International artists A to Z");
        assertTrue(tabs.getCurrentFragment() instanceof ArtistsFragment);
        long running = dispatchers();

        tabs.onBackPressed();
        ChartTest.idle();
        assertTrue(tabs.getCurrentFragment() instanceof CategoryListFragment);
        // Dispatcher threads end asynchronously after their queue stops, so this waits up to 100 ×
        // 50 ms.
        for (int i = 0; i < 100 && dispatchers() != running - 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(running - 4, dispatchers());
    }

    /** In Japanese the chart list starts with the Japanese artists, under their Japanese initials. */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void japaneseArtistsUnderJapaneseInitials() throws Exception {
        ArtistAdapter artists = (ArtistAdapter) openArtists("Japanese artists A to Z").getAdapter();

        // Four artists in this locale; the labels and value below are compared exactly as written
        // in the data.
        assertEquals(4, artists.getCount());
        assertEquals("\u30af\u30e2\u30d3\u30fc\u30c4", artists.getItem(0).label);
        assertEquals("\u304f", artists.getItem(0).value);
        assertEquals("\u307f\u3064\u3070", artists.getItem(3).label);
    }
}
