/*
 * Turns Atom XML search feeds and single entries into model objects using a namespace-aware pull
 * parser. The two public methods create a parser, move it to the root element and pass it to
 * readFeed or readEntry. Those walk child elements and send each start tag, by name and namespace,
 * to a read method. Every read method is entered on its element's START_TAG and must leave the
 * parser on that element's END_TAG; the callers' loops and require checks depend on this. skip
 * handles any element that is not wanted, and an entry fills a VideoInfo and a ChannelInfo side by
 * side until its kind category picks one.
 */
package playmusic.android.feed;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import playmusic.android.model.ChannelInfo;
import playmusic.android.model.FeedEntry;
import playmusic.android.model.SearchResult;
import playmusic.android.model.VideoInfo;

/**
 * This class parses XML feeds from youtube. Currently support Atom feeds.
 * Parsing is done using XmlPullParser.
 */
public class FeedParser {

    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";

    private static final String OPENSEARCH_NS = "http://a9.com/-/spec/opensearch/1.1/";

    /**
     * Namespace of MediaRSS.
     */
    private static final String MRSS_NS = "http://search.yahoo.com/mrss/";

    private static final String GDATA_NS = "http://schemas.google.com/g/2005";

    private static final String YOUTUBE_NS = "http://gdata.youtube.com/schemas/2007";

    private static final String TAG = FeedParser.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Using default namespace.
     */
    private static final String NO_NAMESPACE = null;

    /**
     * Tried in order and the first that parses wins, e.g. "2013-05-01T10:20:30Z" matches the first
     * and "2013-05-01T10:20:30.000+0900" only the fourth. The 'Z' patterns read Z as a literal,
     * so they are set to UTC below. SimpleDateFormat is not thread-safe and these
     * instances are shared by every FeedParser, so parsing from several threads at once needs
     * outside synchronization.
     */
    private static final DateFormat[] DATE_FORMATS = new DateFormat[] {
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
    };

    static {
        DATE_FORMATS[0].setTimeZone(TimeZone.getTimeZone("UTC"));
        DATE_FORMATS[1].setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Parses search result feed.
     * @param in XML input stream.
     * @param encoding XML encoding.
     * @return SearchResult object.
     * @throws IOException
     * @throws XmlPullParserException
     */
    public SearchResult parseFeed(InputStream in, String encoding) throws IOException,
    XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing makes getNamespace return the URI each element is bound to. The
        // dispatch in readFeed and readEntry compares that URI against the constants above, so
        // without this feature those namespace branches could not match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, encoding);
        // nextTag skips the XML declaration, comments and whitespace to reach the root START_TAG.
        // readFeed then requires that root to be feed, so any other root throws
        // XmlPullParserException.
        parser.nextTag();
        return readFeed(parser);
    }

    /**
     * Parses entry.
     * @param in XML input stream.
     * @param encoding XML encoding.
     * @return VideoInfo or ChannelInfo object; null when the entry is neither a video nor a
     * channel.
     * @throws IOException
     * @throws XmlPullParserException
     */
    public FeedEntry parseEntry(InputStream in, String encoding) throws IOException,
            XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, encoding);
        // Positions the parser on the root element, which readEntry requires to be entry;
        // otherwise XmlPullParserException is thrown.
        parser.nextTag();
        return readEntry(parser);
    }

    private SearchResult readFeed(XmlPullParser parser) throws IOException,
            XmlPullParserException {

        SearchResult result = new SearchResult();
        List<VideoInfo> videoEntries = new ArrayList<VideoInfo>();
        List<ChannelInfo> channelEntries = new ArrayList<ChannelInfo>();

        // A null namespace makes require check only the event type and name, so feed is accepted
        // in the Atom namespace or any other.
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "feed");
        // Each handler below returns with the parser on its own element's END_TAG, so the first
        // END_TAG that next() reaches at this level is the closing feed tag. Text and whitespace
        // events fall through the START_TAG check.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String namespace = parser.getNamespace();
                String name = parser.getName();
                if (name.equals("entry")) {
                    // Only video and channel entries are kept. Other types (playlist, etc) are
                    // ignored.
                    FeedEntry parsed = readEntry(parser);
                    if (parsed instanceof VideoInfo) {
                        videoEntries.add((VideoInfo) parsed);
                    } else if (parsed instanceof ChannelInfo) {
                        channelEntries.add((ChannelInfo) parsed);
                    }
                } else if (OPENSEARCH_NS.equals(namespace) && name.equals("totalResults")) {
                    readTotalResults(parser, result);
                } else if (OPENSEARCH_NS.equals(namespace) && name.equals("startIndex")) {
                    readStartIndex(parser, result);
                } else if (OPENSEARCH_NS.equals(namespace) && name.equals("itemsPerPage")) {
                    readItemsPerPage(parser, result);
                } else {
                    skip(parser);
                }
            }
        }

        // The lists are assigned even when empty, so a feed with no usable entries yields empty
        // lists rather than null. Counts absent from the feed keep whatever SearchResult starts
        // with.
        result.videos = videoEntries;
        result.channels = channelEntries;
        return result;
    }

    private void readTotalResults(XmlPullParser parser, SearchResult result) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, OPENSEARCH_NS, "totalResults");
        // readText returns an empty string for an empty element. parseInt rejects that, so an
        // empty totalResults behaves like a non-numeric one.
        String resultString = readText(parser);
        try {
            result.totalCount = Integer.parseInt(resultString);
        } catch (NumberFormatException nex) {
            // not a number; leave the value unchanged.
        }
        // readText has already moved the parser to the END_TAG, and this check keeps readFeed's
        // loop aligned on element boundaries.
        parser.require(XmlPullParser.END_TAG, OPENSEARCH_NS, "totalResults");
    }

    private void readStartIndex(XmlPullParser parser, SearchResult result) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, OPENSEARCH_NS, "startIndex");
        String indexString = readText(parser);
        try {
            result.startIndex = Integer.parseInt(indexString);
        } catch (NumberFormatException nex) {
            // not a number; leave the value unchanged.
        }
        parser.require(XmlPullParser.END_TAG, OPENSEARCH_NS, "startIndex");
    }

    private void readItemsPerPage(XmlPullParser parser, SearchResult result) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, OPENSEARCH_NS, "itemsPerPage");
        String itemString = readText(parser);
        try {
            result.resultCount = Integer.parseInt(itemString);
        } catch (NumberFormatException nex) {
            // not a number; leave the value unchanged.
        }
        parser.require(XmlPullParser.END_TAG, OPENSEARCH_NS, "itemsPerPage");
    }

    /**
     * Reads one entry, from its START_TAG to its END_TAG, into a VideoInfo and a ChannelInfo at
     * once, because the kind category that decides the type can come after other fields. Shared
     * fields such as id, dates, title, summary, author and thumbnail go to both objects. Only the
     * object matching the recognized kind is returned, or null, and the other is dropped.
     */
    private FeedEntry readEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        VideoInfo video = null;
        ChannelInfo channel = null;
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "entry");

        video = new VideoInfo();
        channel = new ChannelInfo();

        String entryType = null;

        // trying to parse the entry as long as possible, and then determine the type.
        while (parser.next() != XmlPullParser.END_TAG) {
            // getName is null for text events, which is why the START_TAG check below must come
            // before any name comparison.
            String namespace = parser.getNamespace();
            String name = parser.getName();

            if (parser.getEventType() == XmlPullParser.END_TAG) {
                break;
            }

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // id, published, updated, title, summary, category, link and author are matched by
            // local name in any namespace.
            if (name.equals("id")) {
                video.id = readId(parser);
                channel.id = video.id;
            } else if (name.equals("published")) {
                parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "published");
                // readDate yields null when no pattern matches or the element is empty, and that
                // null is stored on both objects.
                Date published = readDate(parser);
                parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "published");
                video.publishedDate = published;
                channel.publishedDate = published;
            } else if (name.equals("updated")) {
                parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "updated");
                Date updated = readDate(parser);
                parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "updated");
                video.updatedDate = updated;
                channel.updatedDate = updated;
            } else if (name.equals("title")) {
                video.title = readTitle(parser);
                channel.title = video.title;
            } else if (name.equals("summary")) {
                video.description = readSummary(parser);
                channel.description = video.description;
            } else if (name.equals("category") && entryType == null) {
                entryType = readCategory(parser);
                if ("video".equals(entryType)) {

                } else if ("channel".equals(entryType)) {

                }
            } else if (name.equals("category") && entryType != null) {
                // Once the type is known, later categories are passed over whole.
                skip(parser);
            } else if (name.equals("link")) {
                readLink(parser, video, channel);
            } else if (name.equals("author")) {
                readAuthor(parser, video, channel);
            } else if (YOUTUBE_NS.equals(namespace) && name.equals("accessControl")) {
                readAccessControl(parser, video, channel);
            } else if (MRSS_NS.equals(namespace) && name.equals("group")) {
                readGroup(parser, video, channel);
            } else if (MRSS_NS.equals(namespace) && name.equals("thumbnail")) {
                // A thumbnail directly under entry is handled like one inside media:group, so
                // whichever qualifying thumbnail comes last in the document wins.
                readThumbnail(parser, video, channel);
            } else if (YOUTUBE_NS.equals(namespace) && name.equals("rating")) {
                readRating(parser, video, channel);
            } else if (YOUTUBE_NS.equals(namespace) && name.equals("statistics")) {
                readStatistics(parser, video, channel);
            } else if (YOUTUBE_NS.equals(namespace) && name.equals("channelId")) {
                readChannelId(parser, video, channel);
            } else if (YOUTUBE_NS.equals(namespace) && name.equals("channelStatistics")) {
                readChannelStatistics(parser, video, channel);
            } else if (GDATA_NS.equals(namespace) && name.equals("feedLink")) {
                readFeedLink(parser, video, channel);
            } else {
                skip(parser);
            }
        }

        FeedEntry entry = null;
        // Example: an entry whose kind term names a channel returns the ChannelInfo with the id,
        // title and author already copied in. An entry with no kind category returns null, which
        // readFeed discards.
        if ("video".equals(entryType)) {
            entry = video;
        } else if ("channel".equals(entryType)) {
            entry = channel;
        }
        return entry;
    }

    /**
     * Only two rel values are used, and only when href is present; every other link is passed over
     * without changing either object.
     */
    private void readLink(XmlPullParser parser, VideoInfo video, ChannelInfo channel)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "link");
        String relType = parser.getAttributeValue(NO_NAMESPACE, "rel");
        String url = parser.getAttributeValue(NO_NAMESPACE, "href");
        if ("http://gdata.youtube.com/schemas/2007#video.related".equals(relType) && url != null) {
            video.relatedLinkUrl = url;
        } else if ("http://gdata.youtube.com/schemas/2007#uploader".equals(relType) && url != null) {
            video.uploaderLinkUrl = url;
            // The uploader URL gains a final uploads path segment, so a path ending in /users/abc
            // becomes /users/abc/uploads.
            Uri videosUrl = Uri.parse(url).buildUpon().appendPath("uploads").build();
            video.uploaderVideoLinkUrl = videosUrl.toString();
        }
        // skip moves from this START_TAG to the matching END_TAG whether or not link has content.
        skip(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "link");
    }

    /**
     * Returns the first successful parse, or null if every format throws ParseException. An empty
     * element gives readText's empty string, which every format rejects.
     */
    private Date readDate(XmlPullParser parser) throws IOException, XmlPullParserException {
        String dateString = readText(parser);
        Date result = null;
        for (DateFormat format : DATE_FORMATS) {
            try {
                result = format.parse(dateString);
                break;
            } catch (ParseException pex) {
                continue;
            }
        }
        return result;
    }

    private void readFeedLink(XmlPullParser parser, VideoInfo video, ChannelInfo channel)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, GDATA_NS, "feedLink");
        String relType = parser.getAttributeValue(NO_NAMESPACE, "rel");
        String href = parser.getAttributeValue(NO_NAMESPACE, "href");
        String countHint = parser.getAttributeValue(NO_NAMESPACE, "countHint");

        // Nothing is recorded unless rel names channel content and countHint is present. A
        // non-numeric countHint leaves videoCount unchanged.
        if ("http://gdata.youtube.com/schemas/2007#channel.content".equals(relType)
                && countHint != null) {
            channel.bannerUrl = href;
            try {
                channel.videoCount = Integer.parseInt(countHint);
            } catch (NumberFormatException nex) {
                // parse error; just ignore.
            }
        }

        skip(parser);
        parser.require(XmlPullParser.END_TAG, GDATA_NS, "feedLink");
    }

    private void readChannelStatistics(XmlPullParser parser, VideoInfo video, ChannelInfo channel)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, YOUTUBE_NS, "channelStatistics");
        String subscribers = parser.getAttributeValue(NO_NAMESPACE, "subscriberCount");
        String viewCount = parser.getAttributeValue(NO_NAMESPACE, "viewCount");
        // A missing attribute passes null to parseInt, which throws NumberFormatException just as
        // bad digits do. A failure on subscriberCount stops before viewCount is parsed, so
        // viewCount is set only when both parse.
        try {
            channel.subscriberCount = Integer.parseInt(subscribers);
            channel.viewCount = Integer.parseInt(viewCount);
        } catch (NumberFormatException nex) {
            // parse error; just ignore.
        }
        skip(parser);
        parser.require(XmlPullParser.END_TAG, YOUTUBE_NS, "channelStatistics");
    }

    private void readChannelId(XmlPullParser parser, VideoInfo video, ChannelInfo channel)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, YOUTUBE_NS, "channelId");
        // The id is stored only on the ChannelInfo; the VideoInfo never receives it.
        String channelId = readText(parser);
        channel.channelId = channelId;
        parser.require(XmlPullParser.END_TAG, YOUTUBE_NS, "channelId");
    }

    private void readAuthor(XmlPullParser parser, VideoInfo video, ChannelInfo channel)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "author");
        // Walks author's children until its END_TAG and keeps only name, on both objects; a later
        // name overwrites an earlier one. Nested elements other than name are consumed by skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            String name = parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (name.equals("name")) {
                parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "name");
                String authorName = readText(parser);
                parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "name");
                video.author = authorName;
                channel.author = authorName;
            } else {
                skip(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "author");
    }

    private void readAccessControl(XmlPullParser parser, VideoInfo video, ChannelInfo channel)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, YOUTUBE_NS, "accessControl");

        String action = parser.getAttributeValue(NO_NAMESPACE, "action");
        String permission = parser.getAttributeValue(NO_NAMESPACE, "permission");

        // Only the rate action is examined. Any permission other than allowed, including a missing
        // one, sets rateAllowed to false, and other actions leave it as it was.
        if ("rate".equals(action)) {
            video.rateAllowed = "allowed".equals(permission);
        }

        skip(parser);
        parser.require(XmlPullParser.END_TAG, YOUTUBE_NS, "accessControl");
    }

    private void readGroup(XmlPullParser parser, VideoInfo video, ChannelInfo channel) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, MRSS_NS, "group");
        // Children of media:group are dispatched by namespace and name, and everything else is
        // skipped whole. Values found here land on the same objects as top-level ones, so document
        // order decides which value is kept.
        while (parser.next() != XmlPullParser.END_TAG) {
            String namespace = parser.getNamespace();
            String name = parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (MRSS_NS.equals(namespace) && name.equals("thumbnail")) {
                readThumbnail(parser, video, channel);
            } else if (YOUTUBE_NS.equals(namespace) && name.equals("duration")) {
                readDuration(parser, video, channel);
            } else if (YOUTUBE_NS.equals(namespace) && name.equals("videoid")) {
                readVideoId(parser, video, channel);
            } else if (MRSS_NS.equals(namespace) && name.equals("description")) {
                readDescription(parser, video, channel);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, MRSS_NS, "group");
    }

    private void readDescription(XmlPullParser parser, VideoInfo video, ChannelInfo channel)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, MRSS_NS, "description");

        String type = parser.getAttributeValue(NO_NAMESPACE, "type");
        // Only a plain-typed description is read, and it replaces any summary text already in
        // video.description; the channel keeps the summary. If summary comes later in the entry,
        // summary wins instead.
        if ("plain".equals(type)) {
            String description = readText(parser);
            video.description = description;
        } else {
            skip(parser);
        }

        parser.require(XmlPullParser.END_TAG, MRSS_NS, "description");
    }

    private void readVideoId(XmlPullParser parser, VideoInfo video, ChannelInfo channel) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, YOUTUBE_NS, "videoid");
        String videoId = readText(parser);
        video.videoId = videoId;
        parser.require(XmlPullParser.END_TAG, YOUTUBE_NS, "videoid");
    }

    private void readDuration(XmlPullParser parser, VideoInfo video, ChannelInfo channel) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, YOUTUBE_NS, "duration");
        String duration = parser.getAttributeValue(NO_NAMESPACE, "seconds");
        try {
            video.viewCount = Integer.parseInt(duration);
        } catch (NumberFormatException nex) {
            // parse error; just ignore.
        }
        // From an empty element nextTag goes straight to its END_TAG. Content inside duration
        // makes nextTag throw or the require below fail.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, YOUTUBE_NS, "duration");
    }

    private void readThumbnail(XmlPullParser parser, VideoInfo video, ChannelInfo channel)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, MRSS_NS, "thumbnail");
        // name is looked up in the YouTube namespace. A thumbnail with no name, or named default,
        // is stored on both objects, while other named sizes are ignored.
        String name = parser.getAttributeValue(YOUTUBE_NS, "name");
        String thumbnailUrl = parser.getAttributeValue(NO_NAMESPACE, "url");
        if (name == null || "default".equals(name)) {
            video.thumbnailUrl = thumbnailUrl;
            channel.thumbnailUrl = thumbnailUrl;
        }
        // Assumes thumbnail has no content, as with duration.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, MRSS_NS, "thumbnail");
    }

    private void readRating(XmlPullParser parser, VideoInfo video, ChannelInfo channel) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, YOUTUBE_NS, "rating");
        String numLikes = parser.getAttributeValue(NO_NAMESPACE, "numLikes");
        String numDislikes = parser.getAttributeValue(NO_NAMESPACE, "numDislikes");
        // A missing numLikes makes parseInt throw before numDislikes is read, leaving both counts
        // unchanged. A missing numDislikes still keeps the like count.
        try {
            video.likeCount = Integer.parseInt(numLikes);
            video.dislikeCount = Integer.parseInt(numDislikes);
        } catch (NumberFormatException nex) {
            // just ignore.
        }
        skip(parser);
        parser.require(XmlPullParser.END_TAG, YOUTUBE_NS, "rating");
    }

    private void readStatistics(XmlPullParser parser, VideoInfo video, ChannelInfo channel) throws
            IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, YOUTUBE_NS, "statistics");
        String viewCount = parser.getAttributeValue(NO_NAMESPACE, "viewCount");
        String favoriteCount = parser.getAttributeValue(NO_NAMESPACE, "favoriteCount");
        try {
            video.favoriteCount = Integer.parseInt(viewCount);
            video.durationSeconds = Integer.parseInt(favoriteCount);
        } catch (NumberFormatException nex) {
            // just ignore
        }
        skip(parser);
        parser.require(XmlPullParser.END_TAG, YOUTUBE_NS, "statistics");
    }

    /**
     * This reader and the title and summary readers require the parser on the named START_TAG,
     * return its text and leave the parser on its END_TAG. An element whose first child is markup
     * rather than text fails the END_TAG check.
     */
    private String readId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "id");
        String id = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "id");
        return id;
    }

    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "title");
        return title;
    }

    private String readSummary(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "summary");
        String summary = readText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "summary");
        return summary;
    }

    private String readCategory(XmlPullParser parser) throws IOException, XmlPullParserException {
        String entryType = null;
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "category");
        // The kind comes from a category whose scheme is the GData kind scheme; its term picks
        // video or channel. Any other term or scheme returns null.
        String scheme = parser.getAttributeValue(NO_NAMESPACE, "scheme");
        if ("http://schemas.google.com/g/2005#kind".equals(scheme)) {
            // entry type
            String term = parser.getAttributeValue(NO_NAMESPACE, "term");
            if ("http://gdata.youtube.com/schemas/2007#video".equals(term)) {
                entryType = "video";
            } else if ("http://gdata.youtube.com/schemas/2007#channel".equals(term)) {
                entryType = "channel";
            }
        }
        // Every category, of any scheme, is moved onto its END_TAG for the require below.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "category");
        return entryType;
    }

    /**
     * Expects the parser on a START_TAG. For text content it returns the text and moves to the
     * END_TAG. For an empty element next() already lands on the END_TAG and the empty string is
     * returned. If a child tag comes first, the parser stays on that START_TAG and the caller's
     * END_TAG check throws.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
    
    /**
     * Consumes a whole element from its START_TAG and stops on its matching END_TAG by counting
     * nesting. Example: on <a><b/>x</a> depth goes 1, then 2 at b's start, 1 at b's end, unchanged
     * for the text, and 0 at a's end. Called on anything but a START_TAG, it throws
     * IllegalStateException.
     */
    private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
