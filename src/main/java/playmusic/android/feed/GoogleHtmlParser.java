/*
 * Scrapes a Google video search results page into a SearchResult. parse lets Jsoup build the
 * document, and parseDocument visits each "li.g.videobox" result in page order. For each result,
 * parseItem fills a VideoInfo through CSS selectors for the thumbnail, duration, id and title, and
 * keeps it only when an id was found. The id comes from the "q" parameter of the result's redirect
 * link, which VideoUrlParser maps to a provider id. Paging counts in SearchResult are left unset.
 */
package playmusic.android.feed;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import playmusic.android.model.SearchResult;
import playmusic.android.model.VideoInfo;

public class GoogleHtmlParser {
	private static final String TAG = GoogleHtmlParser.class.getSimpleName();
	
	private String baseUri;
    /**
     * Matches colon-separated digit groups, so in "► 3:45" the first match is "3:45".
     */
    private Pattern DURATION_PATTERN = Pattern.compile("(\\d+:)*(\\d+)");

	public GoogleHtmlParser(String baseUri) {
		this.baseUri = baseUri;
	}
	
	public SearchResult parse(InputStream html, String charset) {
		try {
			// baseUri lets "abs:href" in getVideoId resolve relative links.
			return parseDocument(Jsoup.parse(html, charset, baseUri));
		} catch (IOException e) {
			// The IOException is rethrown as the unchecked SearchException, so callers of parse
			// need not declare it.
			throw new SearchException("Failed to parse html", e);
		}
	}
	
	private SearchResult parseDocument(Document dom) {
        Elements items = dom.select("li.g.videobox");
        SearchResult searchResult = new SearchResult();
        searchResult.videos = new ArrayList<VideoInfo>();

        // A page with no results yields an empty list, never null.
        if(items == null || items.size() == 0)
            return searchResult;

        for(Element item : items) {
            parseItem(searchResult, item);
        }

        return searchResult;
    }

	private void parseItem(SearchResult searchResult, Element item) {
        VideoInfo video = new VideoInfo();
        video.thumbnailUrl = getThumbnail(item);
        video.durationSeconds = getDuration(item);
        video.videoId = getVideoId(item);
        video.title = getTitle(item);
    	video.publishedDate = getDate(item);

        //filter out items without a video id
        if(!TextUtils.isEmpty(video.videoId)) {
            searchResult.videos.add(video);
        }
    }

    private String getThumbnail(Element item){
    	String thumb = null;
        Elements elements = item.select("img");
        if(elements != null && elements.size() != 0) {
        	thumb = elements.get(0).attr("src");
        }
        return thumb;
    }

    private int getDuration(Element item){
    	int duration = 0;
    	
        // Takes the first div inside the thumbnail link whose text contains the ► marker, which
        // carries the duration text.
        Elements metadata = item.select("div.th a div:contains(\u25ba)");
        if(metadata != null && metadata.size() != 0) {
            String durationString = metadata.get(0).text();

            //search for video duration
            Matcher matcher = DURATION_PATTERN.matcher(durationString);
            if (matcher.find()) {
                // Parts are weighted from the right: "1:02:03" gives 3723 and "45" gives 45.
                try {
                    for (String part : matcher.group().split(":")) {
                        duration = duration * 60 + Integer.parseInt(part);
                    }
                } catch (NumberFormatException e){
                    // Only a digit run too long for an int can fail here, and any failure reports
                    // a duration of 0.
                    return 0;
                }
            }
        }

        return duration;
    }

    private String getVideoId(Element item) {
    	String videoId = null;
        // Matches redirect links whose href contains "/url?q="; the target URL sits in the "q"
        // parameter.
        Elements elements = item.select("div.th a[href*=/url?q=]");
        if (elements != null && elements.size() != 0) {
            Uri metadataUrl = Uri.parse(elements.get(0).attr("abs:href"));
            if (metadataUrl != null) {
                // getQueryParameter returns the decoded target URL, for example a video watch
                // page, or null when the link has no "q".
                String originalUrl = metadataUrl.getQueryParameter("q");
                if (originalUrl != null) {
                	videoId = VideoUrlParser.extractVideoId(originalUrl);
                }
            }
        }
        return videoId;
    }

    private String getTitle(Element item) {
    	String title = null;

        // The title is the text of the first anchor under the result heading.
        Elements elements = item.select("h3.r a");
        if(elements != null && elements.size() != 0) {
            title = elements.get(0).text();
        }
        return title;
    }

    private Date getDate(Element item) {
    	Date date = null;

        Elements elements = item.select("span.st span.nobr:eq(0)");
        if(elements != null && elements.size() != 0) {
            String dateString = elements.get(0).text();
        }
        return date;
    }
}
