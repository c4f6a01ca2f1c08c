/*
 * Builds YouTube Data API v3 search request URIs that share one endpoint, API key and page size.
 * Each URI asks for the snippet part and sets maxResults and key; the methods differ only in the
 * filter and order they add.
 */
package playmusic.android.helper;

import android.net.Uri;

public class YouTubeSearchUrls {

	private static final String SEARCH_ENDPOINT = "https://www.googleapis.com/youtube/v3/search";
	private String apiKey;
	private int maxResults;

	public YouTubeSearchUrls(String apiKey, int maxResults) {
		this.apiKey = apiKey;
		this.maxResults = maxResults;
	}

	/**
	 * appendQueryParameter percent-encodes each value, so callers pass ids and queries unescaped.
	 */
	public Uri relatedVideosUri(String videoId) {

		return Uri.parse(SEARCH_ENDPOINT).buildUpon()
				.appendQueryParameter("part", "snippet")
				.appendQueryParameter("relatedToVideoId", videoId)
				.appendQueryParameter("order", "relevance")
				.appendQueryParameter("type", "video")
				.appendQueryParameter("maxResults", String.valueOf(maxResults))
				.appendQueryParameter("key", apiKey)
				.build();
	}
	
	public Uri searchVideosUri(String query) {
		// Videos that match the query; the caller adds its order and filters.
		return searchUri(query, "video");
	}
	
	public Uri searchChannelsUri(String query) {
		// Channels that match the query, by relevance.
		return searchUri(query, "channel");
	}

	/**
	 * No order parameter is sent, so the API's default order applies.
	 */
	private Uri searchUri(String query, String type) {
		return Uri.parse(SEARCH_ENDPOINT).buildUpon()
				.appendQueryParameter("part", "snippet")
				.appendQueryParameter("q", query)
				.appendQueryParameter("type", type)
				.appendQueryParameter("maxResults", String.valueOf(maxResults))
				.appendQueryParameter("key", apiKey)
				.build();
	}

	/**
	 * Videos from one channel, newest first because order is date.
	 */
	public Uri channelVideosUri(String channelId) {
		return Uri.parse(SEARCH_ENDPOINT).buildUpon()
				.appendQueryParameter("part", "snippet")
				.appendQueryParameter("channelId", channelId)
				.appendQueryParameter("order", "date")
				.appendQueryParameter("type", "video")
				.appendQueryParameter("maxResults", String.valueOf(maxResults))
				.appendQueryParameter("key", apiKey)
				.build();
	}
}
