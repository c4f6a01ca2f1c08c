/*
 * Parses newline-delimited JSON responses from a Niconico search API into a SearchResult. parse
 * splits the input into lines and maps each line to a NicoResponse with plain Gson. toResult walks
 * the responses in order: "stats" records set resultCount from the video service's total, and
 * "hits" records turn each value map into a SizedVideoInfo. The paging fields come from the
 * constructor's offset and limit, not from the response. Value maps are untyped Gson output, so
 * the helpers cast each value to String or Number.
 */
package playmusic.android.feed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import playmusic.android.model.SearchResult;
import playmusic.android.model.SizedVideoInfo;
import playmusic.android.model.VideoInfo;
import playmusic.android.source.SourceRegistry;

public class NicoApiParser {
	private static final String TAG = NicoApiParser.class.getSimpleName();

	/**
	 * Parses times such as "2014-01-02 03:04:05" in the default time zone.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	/**
	 * The source is looked up once per parser, and its provider name prefixes every video id.
	 */
	private SourceRegistry.VideoSource service = SourceRegistry.getInstance().findSourceByName("nicovideo");
	private int limit = 20;
	private int offset = 0;
	
	public NicoApiParser() {
	}

	public NicoApiParser(int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
	}

	public SearchResult parse(String json) {
		// \r\n is tried before \r and \n, so a CRLF ending splits once instead of leaving an empty
		// line: "a\r\nb" gives two lines.
		String[] responsePerLine = json.split("\\r\\n|\\r|\\n");

		Gson gson = new GsonBuilder().create();
		NicoResponse[] responses = new NicoResponse[responsePerLine.length];
		for (int i = 0; i < responsePerLine.length; i++) {
			responses[i] = gson.fromJson(responsePerLine[i], NicoResponse.class);
		}

		return toResult(responses);
	}

	private SearchResult toResult(NicoResponse[] responses) {
		SearchResult result = new SearchResult();
		// The counts echo the request: the defaults (0, 20) give totalCount 20 and a one-based
		// startIndex of 1.
		result.totalCount = limit;
		result.startIndex = offset + 1;
		result.videos = new ArrayList<VideoInfo>();
		for (NicoResponse response : responses) {
			// The constant-first equals also handles a null type, which matches neither branch.
			if ("stats".equals(response.type)) {
				addTotal(result, response);
			} else if ("hits".equals(response.type)) {
				addVideos(result, response);
			}
		}
		return result;
	}

	private void addTotal(SearchResult result, NicoResponse response) {
		if (!response.endOfStream && response.values != null) {
			for (Map<String, ?> map : response.values) {
				// Only the entry whose "service" is "video" supplies the total. If several match,
				// the last one wins.
				if ("video".equals(map.get("service"))) {
					if (map.containsKey("total")) {
						result.resultCount = getInt(map, "total");
					}
				}
			}
		}
	}

	private void addVideos(SearchResult result, NicoResponse response) {
		// A record flagged endofstream contributes no videos, even if it has values.
		if (!response.endOfStream && response.values != null) {
			for (Map<String, ?> map : response.values) {
				VideoInfo video = toVideo(map);
				if (video != null) {
					result.videos.add(video);
				}
			}
		}
	}

	private VideoInfo toVideo(Map<String, ?> json) {
		SizedVideoInfo info = new SizedVideoInfo();
		// A cmsid of "sm9" becomes the provider name + ":sm9". The same string also becomes the
		// model's id.
		info.videoId = service.getProviderName() + ':' + getString(json, "cmsid");
		info.id = info.videoId;
		info.durationSeconds = getInt(json, "length_seconds");
		info.mylistCount = getInt(json, "mylist_counter");
		info.publishedDate = getDate(json, "start_time");
		info.description = getString(json, "description");
		info.thumbnailUrl = getString(json, "thumbnail_url");
		info.title = getString(json, "title");
		info.viewCount = getInt(json, "view_counter");
		return info;
	}

	private String getString(Map<String, ?> json, String key) {
		return (String) json.get(key);
	}

	private int getInt(Map<String, ?> json, String key) {
		// Gson's untyped maps hold numbers as Double, so intValue truncates. A missing key makes
		// the unboxing throw NullPointerException.
		return ((Number) json.get(key)).intValue();
	}

	private Date getDate(Map<String, ?> json, String key) {
		Date date = null;
		try {
			// A string the format cannot parse leaves the date null.
			date = dateFormat.parse((String) json.get(key));
		} catch (ParseException e) {
		}
		return date;
	}
	
	/**
	 * Mirrors one line of the response, mapping the short JSON names to readable fields. values
	 * holds the untyped hit or stats maps.
	 */
	private static class NicoResponse {
		@SerializedName("dqnid")
		public String queryId;

		@SerializedName("type")
		public String type;

		@SerializedName("dqsid")
		public String sessionId;

		@SerializedName("level")
		public String level;

		@SerializedName("errid")
		public String errorId;

		@SerializedName("desc")
		public String description;

		@SerializedName("opid")
		public String operationId;

		@SerializedName("values")
		public List<Map<String, ?>> values;
		
		@SerializedName("endofstream")
		public boolean endOfStream;
	}
	
	private class NicoResponseDeserializer implements JsonDeserializer<Object> {
		public NicoResponse parse(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return null;
		}

		@Override
		public Object deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) {
			return parse(json, typeOfT, context);
		}
	}
}
