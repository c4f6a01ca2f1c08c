/*
 * Converts Dailymotion API JSON into SearchResult and VideoInfo models. parseSearchResult
 * registers two Gson deserializers. The search deserializer reads the paging fields and hands each
 * entry of "list" back through the Gson context, so every entry reaches the video deserializer.
 * The video deserializer fills a PlainVideoInfo, prefixes the id with siteName and separator, and
 * builds the related-video and uploader URLs from fieldNames. The static helpers read keys that
 * may be absent and return null, 0 or the given default instead of throwing.
 */
package playmusic.android.feed;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

import playmusic.android.model.PlainVideoInfo;
import playmusic.android.model.SearchResult;
import playmusic.android.model.VideoInfo;

public class DailymotionClient {
	public static final String BASE_URL = "https://api.dailymotion.com/";

	/**
	 * These are joined with commas as the "fields" query parameter of both generated URLs. The
	 * dotted names such as "owner.screenname" are later read as literal top-level keys, not as
	 * nested objects.
	 */
	public String[] fieldNames;
	public String siteName;
	public String separator;
	
	public DailymotionClient() {
		siteName = "dailymotion";
		separator = ":";
		fieldNames = new String[] {
				"id", "title", "owner.id", "owner.screenname", "duration", 
				"thumbnail_120_url", "views_total", "description", 
				"created_time", "modified_time"
		};
	}
	
	public SearchResult parseSearchResult(String json) {
		return new GsonBuilder()
			.registerTypeAdapter(SearchResult.class, new SearchResultDeserializer())
			.registerTypeAdapter(VideoInfo.class, new RelatedVideoDeserializer())
			.create().fromJson(json, SearchResult.class);
	}
	
	public VideoInfo parseVideo(String json) {
		return new GsonBuilder()
			.registerTypeAdapter(VideoInfo.class, new RelatedVideoDeserializer())
			.create().fromJson(json, VideoInfo.class);
	}
	
	private class SearchResultDeserializer implements JsonDeserializer<Object> {
		public SearchResult parse(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject jobject = json.getAsJsonObject();

			SearchResult model = new SearchResult();
			// The "limit" value is the page size, and the startIndex computation below depends on
			// it.
			model.totalCount = getInt(jobject, "limit");
			model.resultCount = getInt(jobject, "total");
			// The index is zero-based. With a limit of 10 and page 3 it is 10 * (3 - 1) = 20, and
			// a missing "page" counts as 1, which gives 0.
			model.startIndex = model.totalCount * (getIntOrDefault(jobject, "page", 1) - 1);
			model.videos = new ArrayList<VideoInfo>();
			
			// A response without "list" still yields an empty, non-null videos list.
			JsonArray items = getArray(jobject, "list");
			if (items != null) {
				for (JsonElement item : items) {
					// The context routes to RelatedVideoDeserializer, because parseSearchResult
					// registers it for VideoInfo. Null results are skipped.
					VideoInfo video = context.deserialize(item, VideoInfo.class);
					if (video != null) {
						model.videos.add(video);
					}
				}
			}

			return model;
		}

		@Override
		public Object deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) {
			return parse(json, typeOfT, context);
		}
	}
	
	private class RelatedVideoDeserializer implements JsonDeserializer<Object> {
		public VideoInfo parse(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject jobject = json.getAsJsonObject();

			PlainVideoInfo video = new PlainVideoInfo();
			
			String id = getString(jobject, "id");
			// The id is namespaced by site: an id "x7abc" becomes "dailymotion:x7abc".
			video.videoId = TextUtils.join(separator, new String[] { siteName, id });
			video.title = getString(jobject, "title");
			video.thumbnailUrl = getString(jobject, "thumbnail_120_url");
			video.durationSeconds = getInt(jobject, "duration");
			video.author = getString(jobject, "owner.screenname");
			video.viewCount = getInt(jobject, "views_total");
			video.description = getString(jobject, "description");
			video.publishedDate = getDate(jobject, "created_time");
			video.updatedDate = getDate(jobject, "modified_time");
			// Builds a URL of the form BASE_URL + "video/x7abc/related?fields=id,title,...", which
			// requests the same field set as the search.
			video.relatedLinkUrl = Uri.parse(BASE_URL + "video/" + id + "/related").buildUpon()
					.appendQueryParameter("fields", TextUtils.join(",", fieldNames))
					.build().toString();
			// Lists the uploader's videos by filtering the "videos" endpoint on the owner id, with
			// the same fields parameter.
			video.uploaderVideoLinkUrl = Uri.parse(BASE_URL).buildUpon()
					.appendPath("videos")
					.appendQueryParameter("owner", getString(jobject, "owner.id"))
					.appendQueryParameter("fields", TextUtils.join(",", fieldNames))
					.build().toString();
			
			return video;
		}

		@Override
		public Object deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) {
			return parse(json, typeOfT, context);
		}
	}
	
	// the API gives times in seconds since the epoch
	public static Date getDate(JsonObject json, String key) {
		Date date = null;
		if (json.has(key)) {
			// The value is converted from seconds to milliseconds: 1400000000 becomes
			// 1400000000000 ms. The long literal keeps the product in long arithmetic.
			date = new Date(1000L * json.get(key).getAsLong());
		}
		return date;
	}
	
	public static String getString(JsonObject json, String key) {
		String value = null;
		if (json.has(key)) {
			value = json.get(key).getAsString();
		}
		return value;
	}
	
	public static int getInt(JsonObject json, String key) {
		return getIntOrDefault(json, key, 0);
	}
	
	/**
	 * The default applies only when the key is absent. A present key whose value is not numeric
	 * makes getAsInt throw.
	 */
	public static int getIntOrDefault(JsonObject json, String key, int defaultValue) {
		int value = defaultValue;
		if (json.has(key)) {
			value = json.get(key).getAsInt();
		}
		return value;
	}
	
	public static JsonArray getArray(JsonObject json, String key) {
		JsonArray array = null;
		if (json.has(key)) {
			// Gson's getAsJsonArray throws IllegalStateException when the value is present but not
			// an array.
			array = json.get(key).getAsJsonArray();
		}
		return array;
	}
}
