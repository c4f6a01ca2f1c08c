/*
 * Recognizes youtube.com links that carry a video id in a /v/ or /embed/ path, a v query parameter
 * or a /watch? fragment, and resolves them to one stream URL. resolveAsync hands a
 * YouTubeResolution to SourceLoader, which calls resolveSource to extract the streams with
 * YouTubeExtractor. Streams are indexed by itag, and the first preferred format present wins;
 * failing that, the requested format is used, and failing that, "18". The result takes its name
 * from the stream's title and container extension and records the chosen itag under FORMAT_KEY.
 */
package com.c.a.resolver;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.app.lib.resolver.source.SourceLoader;
import com.app.lib.resolver.source.SourceLoader.SourceCallback;
import com.app.lib.resolver.source.SourceLoader.SourceContext;
import com.app.lib.resolver.task.ResolverAdapter;
import com.app.lib.resolver.youtube.ExtractionException;
import com.app.lib.resolver.youtube.YouTubeExtractor;
import com.app.lib.resolver.youtube.YouTubeExtractor.StreamInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YouTubeResolver implements ResolverRegistry.Resolver, ResolverRegistry.LegacyResolver, VideoIdParser {

	private static final String TAG = YouTubeResolver.class.getSimpleName();
	
	public static final String FMT_KEY = "youtube_fmt";
	
	public static final String PREF_FMTS_KEY = "youtube_pref_fmts";
	
	public static final String FORMAT_KEY = "youtube.format";
	
	@Override
	public String getProviderName() {
		return "youtube";
	}

	@Override
	public boolean canHandle(Uri uri) {
		String scheme = uri.getScheme();
		String host = uri.getHost();
		
		// endsWith also accepts hosts such as m.youtube.com; the id check rejects pages that have
		// no video.
		return (("http".equals(scheme) || "https".equals(scheme)) && host != null &&
				uri.getHost().endsWith("youtube.com") && extractVideoId(uri) != null);
	}

	@Override
	public String extractId(Uri uri) {
		return extractVideoId(uri);
	}

	@Override
	public ResolveResult resolve(Uri uri, ResolveOptions options) {
		return ResolverAdapter.resolve(this, uri, options);
	}

	@Override
	public ResolveOptions createOptions(Bundle options) {
		YouTubeOptions o = new YouTubeOptions();
		// A missing FMT_KEY leaves format null, so formatOrDefault supplies the fallback later.
		o.format = options.getString(FMT_KEY);
		
		// The array form takes priority over a comma-separated string; an empty list leaves
		// preferredFormats null.
		String[] prefQualities = options.getStringArray(PREF_FMTS_KEY);
		if (prefQualities == null) {
			String commaSeparated = options.getString(PREF_FMTS_KEY);
			if (commaSeparated != null) {
				prefQualities = TextUtils.split(commaSeparated, ",");
			}
		}
		if (prefQualities != null && prefQualities.length > 0) {
			o.preferredFormats = prefQualities;
		}
		return o;
	}

	@Override
	public ResolveTask resolveAsync(Uri uri, ResolveOptions options, ResolveCallback callback) {
		SourceCallback r = new YouTubeResolution(this, uri, (YouTubeOptions) options);
		return SourceLoader.load(r, callback);
	}
	
	/**
	 * /v/abc and /embed/abc give "abc"; a fragment "/watch?v=abc" is parsed on its own and gives
	 * "abc"; otherwise the v query parameter is returned, or null.
	 */
	public String extractVideoId(Uri uri) {
		List<String> paths = uri.getPathSegments();
		if (paths.size() >= 2) {
			String first = paths.get(0);
			if ("v".equals(first) || "embed".equals(first)) {
				return paths.get(1);
			}
		}
		
		String frag = uri.getFragment();
		// A /profile fragment is also parsed, but it yields an id only if it carries a v
		// parameter.
		if (frag != null && (frag.startsWith("/watch?") || frag.startsWith("/profile"))) {
			uri = Uri.parse(frag);
		}
		
		return uri.getQueryParameter("v");
	}
	
	private static class YouTubeOptions implements ResolveOptions {
		public String format;
		public String[] preferredFormats;
	}
	
	static class YouTubeResolution implements SourceCallback {
		
		private YouTubeResolver resolver;
		private Uri uri;
		private String title;
		private String requestedFormat;
		private String[] preferredFormats;
		
		YouTubeResolution(YouTubeResolver resolver, Uri uri, YouTubeOptions options) {
			init(resolver, uri, options);
		}
		
		private void init(YouTubeResolver resolver, Uri uri, YouTubeOptions options) {
			this.resolver = resolver;
			this.uri = normalizeUri(uri);
			applyOptions(options != null ? options : new YouTubeOptions());
		}
		
		private Uri normalizeUri(Uri uri) {
			String frag = uri.getFragment();
			// substring(7) drops the seven characters "/watch?", so "#/watch?v=abc" turns into a
			// watch path with the query v=abc and no fragment.
			if (!TextUtils.isEmpty(frag) && frag.startsWith("/watch?")) {
				String query = frag.substring(7);
				uri = uri.buildUpon().appendPath("watch").fragment(null)
						.encodedQuery(query).build();
			}
			return uri;
		}
		
		private void applyOptions(YouTubeOptions options) {
			this.preferredFormats = options.preferredFormats;
			this.requestedFormat = options.format;
		}
		
		@Override
		public ResolveResult resolveSource(SourceContext c) {
			YouTubeExtractor extractor = new YouTubeExtractor();
			List<StreamInfo> streams;
			try {
				// An extractor exception and a null list both map to ERROR_NOT_FOUND, and the
				// exception message is appended to the text.
				streams = extractor.extractStreams(uri.toString());
			} catch (ExtractionException e) {
				return error(ResolveResult.ERROR_NOT_FOUND, "Could not find video location" +
						e.getMessage());
			}
			if (streams == null) {
				return error(ResolveResult.ERROR_NOT_FOUND, "Could not find video location");
			}
			
			StreamInfo selected = pickFormat(streams);
			if (selected == null) {
				return error(ResolveResult.ERROR_NOT_FOUND,
						"Could not find suitable format video");
			}
			return buildResult(selected);
		}
		
		/**
		 * Tries each preferred format in turn, then the requested or default one, and returns null
		 * when none of them appears among the streams.
		 */
		private StreamInfo pickFormat(List<StreamInfo> info) {
			StreamInfo selected;
			Map<String, StreamInfo> map = indexByItag(info);
			if (preferredFormats != null) {
				for (String fmt : preferredFormats) {
					selected = map.get(fmt);
					if (selected != null) {
						return selected;
					}
				}
			}
			selected = map.get(formatOrDefault());
			if (selected != null) {
				return selected;
			}
			return null;
		}
		
		private Map<String, StreamInfo> indexByItag(List<StreamInfo> info) {
			Map<String, StreamInfo> map = new HashMap<String, StreamInfo>();
			for (StreamInfo stream : info) {
				// Keys are itags as strings, to match the option values; when two streams share an
				// itag, the later one is kept.
				map.put(String.valueOf(stream.itag), stream);
			}
			return map;
		}
		
		private ResolveResult buildResult(StreamInfo selected) {
			String url = selected.url;
			// With title "Clip" and extension "mp4", name becomes "Clip.mp4"; fileTitle gives the
			// file name the same way.
			String ext = "." + selected.container.extension;
			String name = selected.title + ext;
			String fileName = selected.fileTitle + ext;
			Bundle extras = new Bundle();
			extras.putString(FORMAT_KEY, String.valueOf(selected.itag));
			return ResolveResult.create(resolver, Uri.parse(url), name, fileName, extras);
		}
		
		private ResolveResult error(int type, String message) {
			return ResolveResult.createError(resolver, type, message);
		}
		
		private String formatOrDefault() {
			return requestedFormat != null ? requestedFormat : "18";
		}
	}
	
}
