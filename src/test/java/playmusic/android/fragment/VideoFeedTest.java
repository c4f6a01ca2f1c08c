/*
 * Checks the list fragments in VideoPlayActivity's pager that show a video's source, and a site
 * search list on a bare host. setUp starts the StubServer services, creates MediaPlayerService and
 * registers its binder so the player's bindService connects to it. page starts the player for a
 * video id and polls until the pager has three pages. It then moves to the third and returns the
 * VideoListFragment whose view exists and whose feed url argument contains the given part. list
 * polls until a fragment has stopped loading with exactly the given row count. Both poll at most
 * 200 times, 50 ms apart.
 */
package playmusic.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import info.fountainpig.stplay.mv.R;
import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.service.MediaPlayerService;
import stubserver.StubServer;

/**
 * The lists of a video's source in the player's pager: the author's videos and the related videos
 * (YouTube search feeds, Dailymotion API urls), against the stand-in services.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFeedTest {

    private SherlockFragmentActivity host;

    @Before
    public void setUp() throws Exception {
        StubServer.startServices();
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // A bind to MediaPlayerService's component now yields the binder from the service's
        // onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                service.onBind(null));
        host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
    }

    /** The player opened on a video id, as a video url opens it: its pager's list whose url holds that part. */
    private Fragment page(String videoId, String urlPart) throws Exception {
        VideoPlayActivity.startWithVideoId(host, videoId);
        Intent intent = shadowOf(host).getNextStartedActivity();
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        // 200 passes at 50 ms each wait about ten seconds before failing.
        for (int i = 0; i < 200; i++) {
            VideoRankingTest.idle();
            ViewPager pager = (ViewPager) player.findViewById(R.id.view_pager);
            if (pager.getAdapter() != null && pager.getAdapter().getCount() == 3) {
                // the related page is made once the pager nears it
                pager.setCurrentItem(2);
                VideoRankingTest.idle();
                for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
                    // Fragments whose view is not yet created are skipped, and the rest are told
                    // apart by the ARG_FEED_LINK_URL argument.
                    if (fragment instanceof VideoListFragment && fragment.getView() != null && fragment.getArguments()
                            .getString(VideoListFragment.ARG_FEED_LINK_URL).contains(urlPart)) {
                        return fragment;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no list of " + urlPart + " for " + videoId);
    }

    private static VideoListFragment list(Fragment page, int rows) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            VideoListFragment list = (VideoListFragment) page;
            VideoRankingTest.idle();
            // The count must match exactly, so a list that has more rows than asked for is not
            // accepted.
            if (!list.loading && list.adapter.getCount() == rows) {
                return list;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no list of " + rows + " rows");
    }

    @Test
    public void youtubeChannelsVideosAndRelatedVideosPageOn() throws Exception {
        // the channel's videos, newest first
        VideoListFragment list = list(page("ytLumen01", "channelId="), 20);
        assertEquals("Lumen Song 22 | 07:01 | 18286 views", VideoRankingTest.row(list, 0));
        VideoRankingTest.scrollToEnd(list);
        // Waiting for 22 rows confirms the second page added two to the first 20.
        assertEquals(22, list(list, 22).adapter.getCount());

        // the videos of the same channel or with a shared tag
        list = list(page("ytLumen01", "relatedToVideoId="), 20);
        assertEquals("Lumen Song 2", VideoRankingTest.titles(list).get(0));
        VideoRankingTest.scrollToEnd(list);
        // The related list ends at 21 rows, so index 20 is its last title.
        assertEquals("Lumen Song 22", VideoRankingTest.titles(list(list, 21)).get(20));
    }

    @Test
    public void dailymotionRelatedVideosPageOn() throws Exception {
        VideoListFragment list = list(page("dailymotion:x7lum01", "/related"), 20);
        assertEquals("Lumen Live 2 | 03:21 | 16026 views", VideoRankingTest.row(list, 0));
        VideoRankingTest.scrollToEnd(list);
        // The last of the 21 related rows is Lumen Live 22.
        assertEquals("Lumen Live 22", VideoRankingTest.titles(list(list, 21)).get(20));
    }

    @Test
    public void googleVideoSearchOnASiteReadsHourLongDurations() throws Exception {
        // as a keyword source's search tab makes it
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                YouTubeVideoListFragment.newInstance(7, "site:youtube.com", "iron bridge", null, null, null, null)).commit();
        VideoRankingTest.idle();
        VideoListFragment list = list(host.getSupportFragmentManager().findFragmentById(android.R.id.content), 1);
        // 1:02:03
        assertEquals("Iron Bridge (Live) | 62:03 | 0 views", VideoRankingTest.row(list, 0));
    }
}
