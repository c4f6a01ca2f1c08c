/*
 * Holds one search response: video and channel lists, paging counts and the next page token.
 */
package playmusic.android.model;

import java.util.List;

public class SearchResult {
	public List<VideoInfo> videos;
	public List<ChannelInfo> channels;
	public int startIndex;
	public int resultCount;
	public int totalCount;
	public String nextPageToken;
}
