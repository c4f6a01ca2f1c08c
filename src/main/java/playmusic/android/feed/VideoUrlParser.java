/*
 * Maps a video page URL to a "provider:id" string. A source registered in SourceRegistry that
 * recognizes the URI takes precedence through its idFromUri. Otherwise fixed rules keyed on the
 * host suffix read the "v" query parameter or fixed path segments. Every path reports null when
 * nothing matches.
 */
package playmusic.android.feed;

import android.net.Uri;

import playmusic.android.source.SourceRegistry;

public class VideoUrlParser {
	public static String extractVideoId(String url) {
		Uri uri = Uri.parse(url);
		if (uri == null) {
			return null;
		}

		SourceRegistry.VideoSource service = SourceRegistry.getInstance().findSource(uri);
		if (service != null) {
			return service.idFromUri(uri);
		}

		String host = uri.getHost();
		String videoId = null;
		// Too few path segments throw here instead of returning null; a host without a leading
		// subdomain never matches.
		if (host == null) {
			return null;
		}
		if (host.endsWith(".youtube.com")) {
			// YouTube ids come back bare, with no provider prefix: "watch?v=abc" gives "abc".
			videoId = uri.getQueryParameter("v");
		} else if (host.endsWith(".dailymotion.com")) {
			String path = uri.getPathSegments().get(0);
			String videoPart = uri.getPathSegments().get(1);
			if ("video".equals(path) && videoPart != null) {
				// The title slug after the first underscore is dropped: "/video/x7abc_song-title"
				// gives "dailymotion:x7abc".
				int delimiterPos = videoPart.indexOf("_");
				videoId = "dailymotion:" + 
						((delimiterPos >= 0) ? videoPart.substring(0, delimiterPos) : videoPart );
			}
		} else if (host.endsWith(".nicovideo.jp")) {
			String path = uri.getPathSegments().get(0);
			String videoPart = uri.getPathSegments().get(1);
			if ("watch".equals(path) && videoPart != null) {
				// Only ids starting with "sm" are accepted, so "/watch/sm9" gives "nicovideo:sm9".
				if (videoPart.startsWith("sm")) {
					videoId = "nicovideo:" + videoPart;
				}
			}
		} else if (host.endsWith(".veoh.com")) {
			String path = uri.getPathSegments().get(0);
			String videoPart = uri.getPathSegments().get(1);
			if ("watch".equals(path) && videoPart != null) {
				videoId = "veoh:" + videoPart;
			}
		} else if (host.endsWith(".youku.com")) {
			String path = uri.getPathSegments().get(0);
			String videoPart = uri.getPathSegments().get(1);
			if ("v_show".equals(path) && videoPart != null) {
				if (videoPart.startsWith("id_")) {
					// Strips the "id_" prefix and the ".html" suffix: "/v_show/id_abc.html" gives
					// "youku:abc".
					int delimiterPos = videoPart.indexOf(".html");
					videoId = "youku:" + 
							((delimiterPos >= 0) ? videoPart.substring(3, delimiterPos) : videoPart.substring(3) );
				}
			}
		} else if (host.endsWith(".56.com")) {
			String videoPart = uri.getPathSegments().get(1);
			if (videoPart != null && videoPart.startsWith("v_") && videoPart.endsWith(".html")) {
				// Only the second segment is read: "/x/v_123.html" gives "56:123".
				videoId = "56:" + videoPart.substring(2, videoPart.indexOf(".html"));
			}
		} else if (host.endsWith(".metacafe.com")) {
			String path = uri.getPathSegments().get(0);
			String videoPart = uri.getPathSegments().get(1);
			if ("watch".equals(path) && videoPart != null) {
				videoId = "metacafe:" + videoPart;
			}
		}
		
		return videoId;
	}
}
