/*
 * Drives the tab screen under Robolectric with the stub server running, opened straight on the
 * ranking tab by its intent action. Each test presses back through onBackPressed and then checks
 * either the fragment on show or the latest AlertDialog. settle() runs after most steps so that
 * main-looper tasks, and results posted from other threads, land before the asserts. One test goes
 * from a ranking track into its related videos and back out again; the other works both buttons of
 * the exit dialog.
 */
package playmusic.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import info.fountainpig.stplay.mv.R;
import playmusic.android.fragment.RelatedVideoFragment;
import playmusic.android.fragment.itunes.RankingFragment;
import stubserver.StubServer;

/** Back on the tab screen: inside a tab it pops, at a tab's root it asks to exit. */
@RunWith(RobolectricTestRunner.class)
public class TabBackTest {

    /**
     * Rebuilt by setUp before each test and taken fully through setup(), so every test starts at
     * the root of the ranking tab.
     */
    private MainTabActivity tabs;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built, so the ranking data the tab requests has a server
        // to come from.
        StubServer.startServices();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class);
        // The action chooses the tab the screen opens on; the cast to RankingFragment in the first
        // test fails if this action selects any other tab.
        intent.setAction("playmusic.action.RANKING");
        tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
    }

    /** A ranking track opens its related videos inside the tab; back there returns to the ranking, then asks to exit. */
    @Test
    public void backInsideTabThenAtRoot() throws Exception {
        RankingFragment ranking = (RankingFragment) tabs.getCurrentFragment();
        ListView tracks = null;
        // Polls at most 100 times, each settle sleeping 50 ms, so for about five seconds, until
        // the ranking's list has rows; if it never does, tracks stays null or empty and the click
        // below fails.
        for (int i = 0; i < 100 && (tracks == null || tracks.getCount() == 0); i++) {
            settle();
            // The track list sits in a child fragment of the ranking, in frame_content, and may
            // not exist or have a view yet, hence the null checks.
            Fragment list = ranking.getChildFragmentManager().findFragmentById(R.id.frame_content);
            tracks = list == null || list.getView() == null ? null : (ListView) list.getView().findViewById(R.id.listview);
        }
        // Clicking the first track opens its related videos inside the ranking tab rather than in
        // a new activity.
        tracks.performItemClick(tracks.getChildAt(0), 0, tracks.getItemIdAtPosition(0));
        settle();
        // away to another tab and back: the ranking tab still holds the related videos
        TabHost tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag(MainTabBaseActivity.searchTab);
        settle();
        tabHost.setCurrentTabByTag(MainTabBaseActivity.rankingTab);
        settle();
        // Switching tabs must not drop a tab's own fragment stack: on return the ranking tab still
        // shows RelatedVideoFragment.
        assertEquals(RelatedVideoFragment.class, tabs.getCurrentFragment().getClass());

        // The first back pops inside the tab: the same RankingFragment instance comes back and no
        // dialog appears.
        tabs.onBackPressed();
        settle();
        assertEquals(ranking, tabs.getCurrentFragment());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The second back, at the tab's root, shows the exit confirmation instead of finishing.
        // The dialog is read without settle(), so it must be shown during onBackPressed itself.
        tabs.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(tabs.getString(R.string.exitad_confirm_message), shadowOf(dialog).getMessage().toString());
        assertFalse(tabs.isFinishing());
    }

    /** The exit dialog: cancel stays on the tab screen, exit closes it (no exit ad is ready). */
    @Test
    public void exitDialogCancelAndExit() throws Exception {
        tabs.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertFalse(tabs.isFinishing());

        tabs.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(tabs.isFinishing());
    }

    /**
     * Idles the main looper, sleeps 50 ms so work on other threads can post its results, then
     * idles again to run whatever was posted.
     */
    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
