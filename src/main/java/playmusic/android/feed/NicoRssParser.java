/*
 * Converts a Niconico RSS feed into a SearchResult. parse reads the XML with Simple XML into
 * RssFeed, RssChannel and RssItem. toResult maps each item through toVideo, which takes the id
 * from the watch link and pulls the thumbnail, description, length and counts from the HTML
 * fragment in the item description using Jsoup class selectors. Items without a recognizable watch
 * link are dropped. Other missing or malformed fields fall back to null or 0 rather than failing.
 * The paging fields describe only the items in this feed.
 */
package playmusic.android.feed;

import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import playmusic.android.model.SearchResult;
import playmusic.android.model.SizedVideoInfo;
import playmusic.android.model.VideoInfo;
import playmusic.android.source.SourceRegistry;

public class NicoRssParser {
	private static final String TAG = NicoRssParser.class.getSimpleName();
	
	private Pattern urlPattern = Pattern.compile("http://www\\.nicovideo\\.jp/watch/(\\w+)");
	/**
	 * Expects RSS-style dates such as "Mon, 02 Jan 2006 15:04:05 +0900"; parsing uses English day
	 * and month names.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
	private SourceRegistry.VideoSource service = SourceRegistry.getInstance().findSourceByName("nicovideo");

	public SearchResult parse(String rss) 
			throws IOException, ClassNotFoundException, 
			IllegalAccessException, InstantiationException, 
			NoSuchMethodException, InvocationTargetException, 
			ParseException, ParserConfigurationException, 
			XMLStreamException, ConvertException, 
			PersistenceException, NodeException, 
			SAXException, XmlPullParserException, Exception {
		Serializer serializer = new Persister();
		// The false argument reads non-strictly, so feed elements that are not mapped are ignored
		// instead of failing the read.
		RssFeed feed = serializer.read(RssFeed.class, rss, false);
		return toResult(feed);
	}

	private SearchResult toResult(RssFeed feed) {
		// If any level is missing, items becomes null, and the result is empty with both counts at
		// 0.
		List<RssItem> items = (feed != null && feed.channel != null && feed.channel.items != null) ? feed.channel.items : null;
		SearchResult result = new SearchResult();
		// The feed carries no paging data, so this is a single page starting at 1 whose total
		// equals the number of items.
		result.startIndex = 1;
		result.resultCount = items != null ? items.size() : 0;
		result.totalCount = result.resultCount;
		result.videos = new ArrayList<VideoInfo>();
		if (items != null) {
			for (RssItem item : items) {
				VideoInfo video = toVideo(item);
				if (video != null) {
					result.videos.add(video);
				}
			}
		}
		return result;
	}

	private VideoInfo toVideo(RssItem item) {
		SizedVideoInfo info = new SizedVideoInfo();
		info.videoId = extractVideoId(item.link);
		info.id = info.videoId;
		// Returning null here makes toResult skip the item.
		if (TextUtils.isEmpty(info.videoId)) {
			return null;
		}

		info.title = item.title;
		info.publishedDate = parseDate(item.pubDate);

		fillDetails(info, item.description);

		return info;
	}

	private String extractVideoId(String link) {
		if (!TextUtils.isEmpty(link)) {
			Matcher matcher = urlPattern.matcher(link);
			if (matcher.matches()) {
				String videoId = matcher.group(1);
				return service.getProviderName() + ':' + videoId;
			}
		}
		return null;
	}
	
	private void fillDetails(SizedVideoInfo video, String description) {
		if (TextUtils.isEmpty(description)) {
			return;
		}
		
		// The description holds an HTML fragment, and the counts and length are read from its
		// class-marked elements.
		Document doc = Jsoup.parse(description);
		
		Element element = select(doc, ".nico-thumbnail img");
		video.thumbnailUrl = (element != null) ? element.attr("src") : null;
		
		element = select(doc, ".nico-description");
		video.description = (element != null) ? element.text() : null;

		element = select(doc, ".nico-info-length");
		video.durationSeconds = (element != null) ? parseDuration(element.text()) : 0;
		
		element = select(doc, ".nico-info-total-view");
		video.viewCount = (element != null) ? parseCount(element.text()) : 0;
		
		element = select(doc, ".nico-info-total-res");
		video.commentCount = (element != null) ? parseCount(element.text()) : 0;
		
		element = select(doc, ".nico-info-total-mylist");
		video.mylistCount = (element != null) ? parseCount(element.text()) : 0;
	}
	
	private int parseCount(String text) {
		int count = 0;
		if (!TextUtils.isEmpty(text)) {
			try {
				// Thousands separators are stripped, so "1,234" becomes 1234. Any other non-digit
				// text leaves 0.
				count = Integer.parseInt(text.replace(",", ""));
			} catch (NumberFormatException e) {
			}
		}
		return count;
	}
	
	private int parseDuration(String text) {
		int duration = 0;
		if (!TextUtils.isEmpty(text)) {
			// Parts are weighted from the right: "1:02:03" gives 3 + 2*60 + 1*3600 = 3723. Parts
			// beyond the fourth are ignored. A bad part stops the loop but keeps the sum so far,
			// so "x:30" gives 30.
			String[] units = text.split(":");
			try {
				int count = units.length;
				final int[] weights = { 1, 60, 3600, 86400 };
				for (int i = 0; i < count; i++) {
					int unitSeconds = Integer.parseInt(units[count - (i + 1)]);
					if (i < weights.length) {
						duration += weights[i] * unitSeconds;
					}
				}
			} catch (NumberFormatException e) {
			}
		}
		return duration;
	}
	
	/**
	 * Returns the first element matching the selector, or null, so each field above can fall back
	 * to a default.
	 */
	private Element select(Document doc, String selector) {
		Element result = null;
		Elements elements = doc.select(selector);
		if (elements.size() > 0) {
			result = elements.first();
		}
		return result;
	}
	
	private Date parseDate(String dated) {
		Date date = null;
		if (!TextUtils.isEmpty(dated)) {
			try {
				date = dateFormat.parse(dated);
			} catch (ParseException e) {
			}
		}
		return date;
	}
	
	@Root(name = "channel")
	public static class RssChannel {
		/**
		 * inline = true reads the <item> elements directly under <channel>, with no wrapping list
		 * element.
		 */
		@ElementList(entry = "item", inline = true)
		public List<RssItem> items;
	}
	
	@Root(name = "rss")
	public static class RssFeed {
		/**
		 * Unlike the item fields, channel is required, so an rss root without it fails the read.
		 */
		@org.simpleframework.xml.Element(name = "channel")
		public RssChannel channel;
	}

	@Root(name = "item")
	public static class RssItem {
		/**
		 * Every item element is optional, so a missing one leaves its field null.
		 */
		@org.simpleframework.xml.Element(name = "title", required = false)
		public String title;
		
		@org.simpleframework.xml.Element(name = "link", required = false)
		public String link;
		
		@org.simpleframework.xml.Element(name = "pubDate", required = false)
		public String pubDate;
		
		@org.simpleframework.xml.Element(name = "description", required = false)
		public String description;
	}
}
