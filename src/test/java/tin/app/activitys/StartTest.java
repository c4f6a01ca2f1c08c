package tin.app.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import common.awssnspush.service.GcmRegistrationIntentService;
import info.fountainpig.stplay.mv.R;
import playmusic.android.activity.DashboardActivity;
import playmusic.android.activity.MainTabActivity;
import playmusic.android.activity.MainTabBaseActivity;
import playmusic.android.fragment.PlayHistoryFragment;
import playmusic.android.fragment.PlaylistFragment;
import playmusic.android.fragment.SearchFragment;
import playmusic.android.fragment.itunes.GenreListFragment;
import playmusic.android.fragment.itunes.RankingFragment;
import playmusic.android.helper.AppPreferences;
import stubserver.StubServer;
import tin.app.SGApplication;

/**
 * The start (README): the app as Android starts it, from the manifest's launcher intent, with the
 * stand-in server up: the splash runs out into the dashboard, which shows the video chart below its
 * buttons (its first row is printed), each dashboard button opens its tab, and the category tab is
 * picked on the tab bar. Each screen's activity and title are printed and a PNG of it is saved
 * under target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private Application app;
    private int screens;

    @Before
    public void setUp() throws Exception {
        StubServer.startServices();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void start() throws Exception {
        assertTrue(app instanceof SGApplication);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launcher);
        // The launcher intent from the manifest must resolve to the splash.
        assertEquals(SplashActivity.class, splash.getClass());
        // the splash registers for push
        assertEquals(GcmRegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the splash runs out (3.5 s) and opens one dashboard; the licence check has ended locked
        long end = System.currentTimeMillis() + 8000;
        // This waits up to 8 s of real time, because the splash timer (3.5 s) and the licence
        // check run on the wall clock. The looper is idled every 50 ms.
        while (!(splash.isFinishing() && AppPreferences.isVideoCacheLocked(app)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppPreferences.isVideoCacheLocked(app));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        // Exactly one activity is started, so the dashboard opens only once.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        Activity dashboard = open(next);
        // below the buttons, the video chart of the device's country
        ListView chart = (ListView) dashboard.findViewById(R.id.listview);
        // This waits until rows beyond the footer appear, for at most 20 rounds of about 1.5 s
        // each.
        for (int i = 0; i < 20 && chart.getChildCount() <= chart.getFooterViewsCount(); i++) {
            settle();
        }
        // Child 0 is the first chart row once rows have loaded.
        TextView title = (TextView) chart.getChildAt(0).findViewById(R.id.text_video_title);
        System.out.println("chart, first row: " + title.getText());
        assertEquals("Cloud Steps", title.getText().toString());

        int[] buttons = { R.id.button_ranking, R.id.button_search, R.id.button_playlist, R.id.button_play_history };
        Class<?>[] tabFragments = { RankingFragment.class, SearchFragment.class, PlaylistFragment.class, PlayHistoryFragment.class };
        MainTabActivity tabs = null;
        for (int i = 0; i < buttons.length; i++) {
            View button = dashboard.findViewById(buttons[i]);
            button.performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Each button's tag is the action of the intent it starts.
            assertEquals(button.getTag(), intent.getAction());
            // Each button opens a new tab activity. The last one is kept for the tab bar.
            tabs = (MainTabActivity) open(intent);
            assertEquals(tabFragments[i], tabs.getCurrentFragment().getClass());
        }

        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainTabBaseActivity.categoryTab);
        settle();
        assertEquals(GenreListFragment.class, tabs.getCurrentFragment().getClass());
        screenshot(tabs);
    }

    /** The splash left and come back to before it runs out (resumed twice) opens the next screen once. */
    @Test
    public void aSplashResumedTwiceOpensTheNextScreenOnce() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // The resume comes at about 1 s, well before the 3.5 s timer runs out.
        Thread.sleep(1000);
        controller.pause().resume();
        Activity splash = controller.get();
        long end = System.currentTimeMillis() + 8000;
        while (!splash.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(splash.isFinishing());
        // the second resume's wait (3.5 s from it) runs out as well
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Starts the activity the intent names, as Android does, and shows it. */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        // The class named in the intent's component is loaded by reflection, as Android would
        // resolve it.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        screenshot(activity);
        return activity;
    }

    /** Lets the main looper run what Volley and the tasks post back for a while, its clock on as well. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void screenshot(Activity activity) throws Exception {
        // Sherlock activities hold their title on the support action bar, not on the activity.
        CharSequence title = activity instanceof SherlockFragmentActivity
                ? ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        View root = activity.getWindow().getDecorView().getRootView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // Files are numbered in the order screens appear, so they sort in that order.
        File out = new File("target/screenshots/" + (++screens) + "-" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        System.out.println("screen " + screens + ": " + activity.getClass().getName() + " \"" + title + "\" -> " + out.getPath());
    }
}
