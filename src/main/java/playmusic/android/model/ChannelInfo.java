/*
 * Feed entry for a channel with its counts and banner URL, plus a factory for a fixed sample
 * channel.
 */
package playmusic.android.model;

public class ChannelInfo extends FeedEntry {
	public String channelId;
	public int viewCount;
	public int videoCount;
	public int subscriberCount;
	public String bannerUrl;
	
	/**
	 * Sets only channelId, title, author, description, thumbnail and video count; id stays null
	 * and the other counts stay 0.
	 */
	public static ChannelInfo sampleChannel() {
		ChannelInfo c = new ChannelInfo();
		c.channelId = "UCxjXU89x6owat9dA8Z-bzdw";
		c.title = "AKB48 Official Channel!";
		c.author = "AKB48";
		c.description = "AKB48のYouTube公式チャンネル。日本国内はもちろん世界のファンの方々にも、もっとAKB48を身近な存在になって頂き、もっともっと好きになって欲しいという想いを込めて、世界中に公式配信！";
		c.thumbnailUrl = "http://i.ytimg.com/i/xjXU89x6owat9dA8Z-bzdw/1.jpg";
		c.videoCount = 469;
		return c;
	}
}
