/*
 * Robolectric tests for the player's share menu. setUp registers share-capable activities with
 * ShadowPackageManager and binds MediaPlayerService. It also gives ShadowMediaPlayer the video's
 * stream info, then builds VideoPlayActivity from the intent startWithVideo records. share() opens
 * the menu through its options item, checks the item count, clicks the item with the given label
 * and returns the intent that started. Without LINE and WhatsApp installed the menu has three
 * items; installing both in the second test raises it to five, LINE and WhatsApp first.
 */
package playmusic.android.fragment.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import info.fountainpig.stplay.mv.R;
import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.activity.ads.SimpleWebViewActivity;
import playmusic.android.model.VideoInfo;
import playmusic.android.service.MediaPlayerService;
import stubserver.StubData;
import stubserver.StubServer;

/** The player's share menu. */
@RunWith(RobolectricTestRunner.class)
public class UrlShareDialogTest {

    /**
     * The watch URL every shared message must carry.
     */
    private static final String URL = "http://www.youtube.com/watch?v=ytSunrise01";

    private Application app;
    private VideoPlayActivity player;
    /**
     * Message prefix: title, newline, app name and a trailing space; the URL follows directly
     * after it.
     */
    private String text;

    @Before
    public void setUp() throws Exception {
        StubServer.startServices();
        app = RuntimeEnvironment.getApplication();
        text = "Sunrise Avenue\n" + app.getString(R.string.app_name) + " ";
        // another app and this one take shared text
        install("com.example.mail", new IntentFilter(Intent.ACTION_SEND, "text/plain"), null);
        // This app also takes shared text, yet the other-app check expects the inner intent to
        // target com.example.mail, so the app's own package is not the one picked.
        install(app.getPackageName(), new IntentFilter(Intent.ACTION_SEND, "text/plain"), null);
        // the system's part: the player's service binds, its stream is known
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        // ShadowMediaPlayer needs media info for a data source it is given; here 2000 ms long,
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubData.mediaUrl("ytSunrise01")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        VideoInfo video = new VideoInfo();
        video.videoId = "ytSunrise01";
        video.title = "Sunrise Avenue";
        // A plain activity to start the player from, as a video list would.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayActivity.startWithVideo(list, video);
        player = Robolectric.buildActivity(VideoPlayActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Runs the player's posted startup work before any menu is opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String pkg, IntentFilter filter, String scheme) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Each installed package gets one activity, pkg.ShareActivity; addActivityIfNotPresent
        // keeps repeated installs from adding a second.
        ComponentName activity = new ComponentName(pkg, pkg + ".ShareActivity");
        pm.addActivityIfNotPresent(activity);
        // Only LINE's filter takes a scheme, so it matches an ACTION_VIEW intent with a line: URI.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(activity, filter);
    }

    /** Opens the share menu and picks the item with that label; returns what it started. */
    private Intent share(int label, int itemCount) {
        // Fires the share item as a menu tap would.
        player.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_share, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // The count shows which apps were detected: 3 without LINE and WhatsApp, 5 with them.
        assertEquals(itemCount, items.length);
        // Items are found by their label text, so callers don't depend on the menu's order.
        int index = Arrays.asList(items).indexOf(app.getString(label));
        shadowOf(dialog).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        // Taken off the player's queue, so the next share call reads its own intent.
        return shadowOf(player).getNextStartedActivity();
    }

    @Test
    public void withoutLineAndWhatsAppOffersTwitterFacebookAndOtherApps() {
        Intent twitter = share(R.string.share_action_twitter, 3);
        assertEquals(SimpleWebViewActivity.class.getName(), twitter.getComponent().getClassName());
        Uri tweet = twitter.getData();
        assertEquals("twitter.com", tweet.getHost());
        // getQueryParameter decodes the value, so the raw text, newline included, is compared.
        assertEquals(text, tweet.getQueryParameter("text"));
        assertEquals(URL, tweet.getQueryParameter("url"));

        Intent facebook = share(R.string.share_action_facebook, 3);
        assertEquals(SimpleWebViewActivity.class.getName(), facebook.getComponent().getClassName());
        // The Facebook link carries only the encoded URL, not the title text.
        assertEquals("http://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(URL), facebook.getDataString());

        Intent chooser = share(R.string.share_action_other_app, 3);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent other = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", other.getPackage());
        assertEquals(text + URL, other.getStringExtra(Intent.EXTRA_TEXT));
        // No initial intents, so the chooser shows only what resolves for the inner intent.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void lineAndWhatsAppAreOfferedWhenInstalled() throws Exception {
        install("jp.naver.line.android", new IntentFilter(Intent.ACTION_VIEW), "line");
        install("com.whatsapp", new IntentFilter(Intent.ACTION_SEND, "text/plain"), null);

        Intent line = share(R.string.share_action_line, 5);
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("line://msg/text/" + Uri.encode(text + URL), line.getDataString());

        Intent whatsApp = share(R.string.share_action_whatsapp, 5);
        assertEquals(Intent.ACTION_SEND, whatsApp.getAction());
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(text + URL, whatsApp.getStringExtra(Intent.EXTRA_TEXT));
        // Read from the same dialog the WhatsApp item was just picked from.
        assertArrayEquals(new CharSequence[] {"LINE", "WhatsApp", "Twitter", "Facebook", "Other app"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }
}
