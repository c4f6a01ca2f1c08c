/*
 * Drives the category tab from the chart list into the year-ranking screen, picks 2014 from its
 * year spinner, checks the ten-row chart that loads for it, then taps a row and checks that the
 * content frame switches to related videos for that track. Each step that commits a fragment or
 * starts a load is followed by ChartTest.idle, so the pending work runs before the next view
 * lookup. The year's list is polled rather than read once, because the chart for a newly picked
 * year arrives some time after the selection.
 */
package playmusic.android.fragment.itunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import info.fountainpig.stplay.mv.R;
import playmusic.android.activity.TabFragmentActivity;
import playmusic.android.fragment.CategoryListFragment;
import playmusic.android.fragment.RelatedVideoFragment;
import playmusic.android.fragment.TrackListFragment;
import playmusic.android.model.IdLabel;
import stubserver.StubServer;

/** A year's chart, opened from the chart list (CategoryListFragment) in the category tab. */
@RunWith(RobolectricTestRunner.class)
public class YearChartTest {

    @Before
    public void setUp() throws Exception {
        // Started before each test, ahead of any fragment that loads data.
        StubServer.startServices();
    }

    @Test
    public void pickedYearShowsThatYearsChartAndATappedTrackItsRelatedVideos() throws Exception {
        TabFragmentActivity tabs = ChartTest.openTab("playmusic.action.CATEGORY");
        tabs.getRootFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment, new CategoryListFragment()).commit();
        ChartTest.idle();
        ListView rows = (ListView) tabs.getCurrentFragment().getView().findViewById(R.id.listview);
        assertEquals("Top songs by year", rows.getItemAtPosition(2).toString());
        shadowOf(rows).performItemClick(2);
        ChartTest.idle();
        AnnualRankingFragment annual = (AnnualRankingFragment) tabs.getCurrentFragment();

        Spinner years = (Spinner) annual.getView().findViewById(R.id.spinner_year);
        int position = -1;
        for (int i = 0; i < years.getCount(); i++) {
            // The last match wins; if no year has id 2014, position stays -1.
            if (((IdLabel) years.getItemAtPosition(i)).id == 2014) {
                position = i;
            }
        }
        years.setSelection(position);
        ListView chart = null;
        for (int i = 0; i < 200 && chart == null; i++) {
            Fragment list = annual.getChildFragmentManager().findFragmentById(R.id.frame_content);
            // The chart is read only once the child list carries year 2014 in its arguments, so
            // rows of the previously shown year are never checked.
            if (list.getArguments().getInt(TrackListFragment.KEY_YEAR) == 2014) {
                chart = ChartTest.chart(annual);
            }
            ChartTest.idle();
        }

        // If 200 rounds pass without a 2014 list, chart is still null and this line throws.
        assertEquals(10, chart.getAdapter().getCount());
        assertEquals("Wild Rivers", ChartTest.track(chart, 0).title);
        assertEquals("Iron Bridge (Live)", ChartTest.track(chart, 9).title);

        // Row 1 is the second track; its title and artist must be what the related-video fragment
        // receives in its arguments.
        shadowOf(chart).performItemClick(1);
        ChartTest.idle();
        Fragment related = annual.getChildFragmentManager().findFragmentById(R.id.frame_content);
        assertTrue(related instanceof RelatedVideoFragment);
        assertEquals("Cloud Steps", related.getArguments().getString(RelatedVideoFragment.TITLE_KEY));
        assertEquals("Kumo Beats", related.getArguments().getString(RelatedVideoFragment.ARTIST_NAME_KEY));
    }
}
