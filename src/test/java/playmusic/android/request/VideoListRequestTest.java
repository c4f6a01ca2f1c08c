/*
 * Runs VideoListRequest through a Volley queue built by RequestQueues.newQueue against the
 * services that StubServer starts, and checks the parsed SearchResult fields. fetch() attaches one
 * listener for the response and one for the error, both filling a single list, adds the built
 * request, and then polls. Each poll sleeps and idles the main looper, because Volley delivers its
 * callbacks on the main thread. One test pages a chart with a reused builder; the other asks for
 * videos by id.
 */
package playmusic.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.image.RequestQueues;
import playmusic.android.model.SearchResult;
import playmusic.android.model.VideoInfo;
import stubserver.StubServer;

/** VideoListRequest on the app's own Volley queue, against the stand-in YouTube Data API. */
@RunWith(RobolectricTestRunner.class)
public class VideoListRequestTest {

    /**
     * Rebuilt in setUp, so each test starts with its own queue.
     */
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        StubServer.startServices();
        // as VideoListFragment makes its queue
        queue = RequestQueues.newQueue(RuntimeEnvironment.getApplication(), 10000000);
    }

    /**
     * Waits up to 500 × 10 ms, about 5 s, for a callback.
     */
    private SearchResult fetch(VideoListRequest.Builder builder) throws InterruptedException {
        final List<Object> answer = new ArrayList<Object>();
        builder.setResponseListener(new Response.Listener<SearchResult>() {
            @Override
            public void onResponse(SearchResult result) {
                answer.add(result);
            }
        }).setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answer.add(error);
            }
        });
        queue.add(builder.build());
        for (int i = 0; i < 500 && answer.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one callback must arrive; if it was a VolleyError, the cast below throws and the
        // test fails.
        assertEquals(1, answer.size());
        return (SearchResult) answer.get(0);
    }

    /**
     * Video ids in the order the result lists them.
     */
    private static List<String> ids(SearchResult result) {
        List<String> ids = new ArrayList<String>();
        for (VideoInfo video : result.videos) {
            ids.add(video.videoId);
        }
        return ids;
    }

    @Test
    public void mostPopularChartOfRegionComesPageByPage() throws Exception {
        // The same builder is reused for the second page, with only the page token added.
        VideoListRequest.Builder builder = new VideoListRequest.Builder("key").setChart("mostPopular")
                .setRegionCode("GB").setMaxResults(3);
        SearchResult first = fetch(builder);
        // resultCount holds totalResults, totalCount resultsPerPage
        assertEquals(4, first.resultCount);
        assertEquals(3, first.totalCount);
        // The first three of four results, in chart order.
        assertEquals(List.of("ytSunrise01", "ytHarbor002", "ytNorth0004"), ids(first));
        VideoInfo video = first.videos.get(1);
        assertEquals("Harbor Lights", video.title);
        assertEquals("Harbor Lane", video.author);
        assertEquals("UCharborlanestubchannel2", video.channelId);
        assertEquals(1379257200000L, video.publishedDate.getTime());
        // The related-videos link is built from the video's own id.
        assertTrue(video.relatedLinkUrl.contains("relatedToVideoId=ytHarbor002"));

        // setPageToken changes the builder in place, and build() is called again inside fetch.
        SearchResult second = fetch(builder.setPageToken(first.nextPageToken));
        assertEquals(List.of("ytHarbor005"), ids(second));
        // "PT1H2M3S" read as seconds
        assertEquals(3723, second.videos.get(0).durationSeconds);
        assertEquals(120500, second.videos.get(0).viewCount);
        // The last page carries an empty token rather than null.
        assertEquals("", second.nextPageToken);
    }

    @Test
    public void videosAskedForByIdComeInOnePage() throws Exception {
        SearchResult result = fetch(new VideoListRequest.Builder("key").setVideoIds("ytKumoBeat6", "ytSunrise01"));
        // Videos come back in the order the ids were given, not sorted.
        assertEquals(List.of("ytKumoBeat6", "ytSunrise01"), ids(result));
        assertEquals(45, result.videos.get(0).durationSeconds);
        assertNotNull(result.videos.get(1).thumbnailUrl);
    }
}
