/*
 * Recognizes vimeo.com links whose path is a numeric id, optionally after /m/, and resolves them
 * to a direct h264 video URL. resolveAsync starts a ResolveTask whose listener runs
 * VimeoResolution.resolve, which extracts the id, fetches the player config JSON asynchronously
 * and links the session's cancel hook to that request. The config is parsed and searched for a URL
 * among the preferred qualities, in order, and the result records the chosen quality under
 * QUALITY_KEY. Failures are reported through the session callback as error ResolveResults.
 */
package com.c.a.resolver;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.app.core.json.WrappedObject;
import com.app.core.json.JsonWrapper;
import com.app.lib.resolver.task.CancelHook;
import com.app.lib.resolver.task.ResolveListener;
import com.app.lib.resolver.task.ResolveSession;
import com.app.lib.resolver.task.ResolveTask;
import com.app.lib.resolver.task.ResolverAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VimeoResolver implements ResolverRegistry.Resolver, ResolverRegistry.LegacyResolver, VideoIdParser {
	
	private static final String CONFIG_URL_FORMAT
			= "http://player.vimeo.com/video/%s/config";

	/**
	 * Anchored at both ends: "/123" and "/m/123" give "123", while "/123/abc" and "/channels/123"
	 * give no id.
	 */
	private static final Pattern PATH_PATTERN = Pattern.compile("\\A/(?:m/)?(\\d+)\\z");

	public static final String PREFERRED_QUALITY_KEY = "vimeo.preferredQuality";
	
	public static final String QUALITY_KEY = "vimeo.videoQuality";
	
	@Override
	public String getProviderName() {
		return "vimeo";
	}

	@Override
	public boolean canHandle(Uri uri) {
		String scheme = uri.getScheme();
		if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
			String host = uri.getHost();
			// Accepts the bare host and any subdomain, such as player.vimeo.com; the id check then
			// rejects paths that are not a numeric video id.
			if (host != null && (host.equals("vimeo.com") || host.endsWith(".vimeo.com"))) {
				if (extractId(uri) != null) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String extractId(Uri uri) {
		String id = null;
		String path = uri.getPath();
		if (path != null) {
			Matcher m = PATH_PATTERN.matcher(path);
			if (m.find()) {
				id = m.group(1);
			}
		}
		return id;
	}

	@Override
	public ResolveOptions createOptions(Bundle options) {
		VimeoOptions vo = new VimeoOptions();
		String[] qualities = options.getStringArray(PREFERRED_QUALITY_KEY);
		if (qualities == null) {
			String commaSeparated = options.getString(PREFERRED_QUALITY_KEY);
			if (commaSeparated != null) {
				qualities = TextUtils.split(commaSeparated, ",");
			}
		}
		if (qualities != null && qualities.length > 0) {
			vo.qualities = qualities;
		}
		return vo;
	}

	@Override
	public ResolveResult resolve(Uri uri, ResolveOptions options) {
		return ResolverAdapter.resolve(this, uri, options);
	}

	@Override
	public ResolveTask resolveAsync(Uri uri, ResolveOptions options, ResolveCallback callback) {
		// The cast requires options to come from createOptions or be null; the constructor
		// replaces null with defaults.
		return new VimeoResolution(uri, (VimeoOptions) options).start(callback);
	}
	
	private static class VimeoOptions implements ResolveOptions {
		public String[] qualities;
	}
	
	private class VimeoResolution {
		
		private Uri uri;
		private String videoId; 
		private VimeoOptions options;
		
		private VimeoResolution() {}
		
		VimeoResolution(Uri uri, VimeoOptions options) {
			this.uri = uri;
			this.options = options != null ? options : new VimeoOptions();
		}
		
		private VimeoResolver getVimeo() {
			return VimeoResolver.this;
		}
		
		/**
		 * Returns null on success, with videoId stored for the later steps, or an error result to
		 * report.
		 */
		private ResolveResult resolveVideoId(Uri uri) {
			videoId = extractId(uri);
			if (!TextUtils.isEmpty(videoId)) {
				return null;
			}
			return failMissingId("missing videoId");
		}
		
		ResolveTask start(ResolveCallback callback) {
			return ResolveTask.start(callback, new ResolveListener() {
				@Override
				public void onReady(final ResolveSession session) {
					VimeoResolution.this.resolve(session);
				}
			});
		}
		
		void resolve(final ResolveSession session) {
			ResolveResult r = resolveVideoId(uri);
			if (r != null) {
				session.getCallback().onResolved(r);
				return;
			}
			// Checked after the id step and before any request is built, so a cancelled session
			// issues no fetch.
			if (session.isCancelled()) {
				return;
			}
			final HttpUtils.RequestHandle request = new HttpUtils.RequestBuilder(buildConfigUri())
					.start(new ValueCallback<byte[]>() {
						@Override
						public void onReceiveValue(byte[] value) {
							handleBytes(value);
						}
						
						public void handleBytes(byte[] bytes) {
							// Cleared first, so a cancel that arrives after the response does not
							// try to cancel a finished request.
							session.setCancelHook(null);
							// A failed fetch becomes "", which parseConfig turns into a
							// parse-error result.
							String json = bytes == null ? "" : new String(bytes);
							session.getCallback().onResolved(parseConfig(json));
						}
					});
			// Installed before start, so a cancel during the fetch stops the request; returning
			// true reports the cancel as handled.
			session.setCancelHook(new CancelHook() {
				@Override
				public boolean onCancel() {
					request.cancel();
					return true;
				}
			});
			request.start();
		}
		
		private Uri buildConfigUri() {
			return Uri.parse(String.format(CONFIG_URL_FORMAT, videoId));
		}
		
		private ResolveResult parseConfig(String content) {
			JSONObject o;
			try {
				// An empty string is not valid JSON, so the constructor throws and the fail path
				// is taken.
				o = new JSONObject(TextUtils.isEmpty(content) ? "" : content);
			} catch (JSONException e) {
				return fail("unable to parse the content as a json");
			}
			return extractUrl(new JsonWrapper().wrap(o));
		}

		private ResolveResult extractUrl(WrappedObject config) {
			// The chain is checked once at the end through isMissing, not after each getObject.
			WrappedObject h264Data = config.getObject("request").getObject("files").getObject("h264");
			if (h264Data.isMissing()) {
				return fail("no h264 data found (path: \"request.files.h264\")");
			}
			
			String[] qualities = options.qualities;
			if (qualities == null) {
				qualities = new String[] { "hd", "sd", "mobile" };
			}
			String key = null;
			String videoUrl = null;
			// Stops at the first quality with a non-empty url, and key keeps that quality's name;
			// with ["hd", "sd", "mobile"] and only sd present, key becomes "sd".
			for (String q : qualities) {
				key = q;
				videoUrl = h264Data.getObject(q).getString("url");
				if (!TextUtils.isEmpty(videoUrl)) {
					break;
				}
			}
			if (TextUtils.isEmpty(videoUrl)) {
				return fail("unable to extract url");
			}
			
			String title;
			title = config.getObject("video").getString("title");
			// Falls back to the id, giving names such as "Title.mp4" or "12345.mp4"; the file name
			// is always the id plus ".mp4".
			if (TextUtils.isEmpty(title)) {
				title = videoId;
			}
			
			Bundle options = new Bundle();
			options.putString(QUALITY_KEY, key);
			return ResolveResult.create(getVimeo(), Uri.parse(videoUrl), title + ".mp4",
					videoId + ".mp4", options);
		}
		
		/**
		 * ERROR_NOT_FOUND covers fetch, parse and extraction failures; ERROR_INVALID_INPUT is used
		 * only for a missing id.
		 */
		private ResolveResult fail(String message) {
			return ResolveResult.createError(getVimeo(), ResolveResult.ERROR_NOT_FOUND, message);
		}
		
		private ResolveResult failMissingId(String message) {
			return ResolveResult.createError(getVimeo(), ResolveResult.ERROR_INVALID_INPUT, message);
		}
	}
	
}
