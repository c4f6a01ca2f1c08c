/*
 * Feeds JSON strings straight to DailymotionClient.parseSearchResult and checks the SearchResult
 * and its VideoInfo fields, with no network involved.
 */
package playmusic.android.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import playmusic.android.model.SearchResult;
import playmusic.android.model.VideoInfo;

@RunWith(RobolectricTestRunner.class)
public class DailymotionClientTest {

	@Test
	public void searchPageParsesEachListItemAsVideo() {
		String json = "{\"page\":3,\"limit\":10,\"total\":42,\"list\":[{\"id\":\"x2abc\",\"title\":\"Song\","
				+ "\"owner.id\":\"o1\",\"owner.screenname\":\"Singer\",\"duration\":215,\"views_total\":7,"
				+ "\"created_time\":1400000000}]}";
		SearchResult result = new DailymotionClient().parseSearchResult(json);
		// totalCount takes limit and resultCount takes total. Page 3 with a limit of 10 gives a
		// startIndex of 20, i.e. (3 - 1) × 10.
		assertEquals(10, result.totalCount);
		assertEquals(42, result.resultCount);
		assertEquals(20, result.startIndex);
		assertEquals(1, result.videos.size());
		VideoInfo video = result.videos.get(0);
		// The id gets the dailymotion: prefix.
		assertEquals("dailymotion:x2abc", video.videoId);
		assertEquals("Song", video.title);
		assertEquals("Singer", video.author);
		assertEquals(215, video.durationSeconds);
		assertEquals(7, video.viewCount);
		// created_time is in seconds; the date holds 1400000000 × 1000 milliseconds.
		assertEquals(1400000000000L, video.publishedDate.getTime());
		assertNull(video.updatedDate);
		// The uploader link is built from the owner's id, not from the screen name.
		assertTrue(video.uploaderVideoLinkUrl.contains("owner=o1"));
	}

	@Test
	public void missingPageAndListGiveFirstPageWithNoVideos() {
		// Without a page the start index is 0, and a missing list gives an empty video list rather
		// than null.
		SearchResult result = new DailymotionClient().parseSearchResult("{\"limit\":5,\"total\":0}");
		assertEquals(0, result.startIndex);
		assertTrue(result.videos.isEmpty());
	}
}
