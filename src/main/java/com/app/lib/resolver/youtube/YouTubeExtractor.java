package com.app.lib.resolver.youtube;

import android.net.Uri;
import android.text.TextUtils;

import com.c.a.resolver.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the streams a YouTube watch page lists: the player config ("ytplayer.config = {...}")
 * holds the title and, in args.url_encoded_fmt_stream_map, one url-encoded entry per stream
 * (itag, url, type), separated by commas.
 */
public class YouTubeExtractor {

	private static final String CONFIG_MARK = "ytplayer.config = ";

	/**
	 * The containers a stream's mime type names; streams of other types are left out.
	 */
	public enum Container {
		MP4("video/mp4", "mp4"),
		WEBM("video/webm", "webm"),
		FLV("video/x-flv", "flv"),
		THREE_GP("video/3gpp", "3gp");

		private final String mimeType;
		public final String extension;

		Container(String mimeType, String extension) {
			this.mimeType = mimeType;
			this.extension = extension;
		}

		/**
		 * Matches by prefix, so anything after the mime type is ignored. Null or unlisted types
		 * give null.
		 */
		static Container forType(String type) {
			for (Container c : values()) {
				if (type != null && type.startsWith(c.mimeType)) {
					return c;
				}
			}
			return null;
		}
	}

	public static class StreamInfo {
		public int itag;
		public String url;
		/** The video's title, for display. */
		public String title;
		/** The video id, for file names. */
		public String fileTitle;
		public Container container;
	}

	public List<StreamInfo> extractStreams(String watchUrl) throws ExtractionException {
		String html = HttpUtils.fetchText(Uri.parse(watchUrl));
		int start = html.indexOf(CONFIG_MARK);
		if (start < 0) {
			throw new ExtractionException("no player config in " + watchUrl);
		}
		JSONObject args;
		try {
			// The tokener reads one value from just after the mark and ignores the rest of the
			// page. A value that is not an object fails the cast.
			JSONObject config = (JSONObject) new JSONTokener(html.substring(start + CONFIG_MARK.length())).nextValue();
			args = config.getJSONObject("args");
		} catch (JSONException | ClassCastException e) {
			throw new ExtractionException("unreadable player config: " + e.getMessage());
		}
		String title = args.optString("title");
		// Null when the watch URL has no v parameter.
		String videoId = Uri.parse(watchUrl).getQueryParameter("v");
		List<StreamInfo> streams = new ArrayList<StreamInfo>();
		// A missing map reads as "", which splits into no entries.
		for (String entry : TextUtils.split(args.optString("url_encoded_fmt_stream_map"), ",")) {
			// The leading "?" lets Uri decode the entry's url-encoded fields as a query string.
			Uri fields = Uri.parse("?" + entry);
			StreamInfo info = new StreamInfo();
			info.url = fields.getQueryParameter("url");
			info.container = Container.forType(fields.getQueryParameter("type"));
			try {
				// A missing itag also throws NumberFormatException, so the entry is skipped.
				info.itag = Integer.parseInt(fields.getQueryParameter("itag"));
			} catch (NumberFormatException e) {
				continue;
			}
			// Entries without a url or with an unlisted container are left out. An empty list
			// means no entry survived.
			if (TextUtils.isEmpty(info.url) || info.container == null) {
				continue;
			}
			info.title = title;
			info.fileTitle = videoId;
			streams.add(info);
		}
		return streams;
	}
}
