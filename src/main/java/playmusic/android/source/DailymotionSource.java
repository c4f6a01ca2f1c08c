package playmusic.android.source;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.c.a.resolver.DailymotionHandler;

import playmusic.android.fragment.DailymotionVideoListFragment;
import playmusic.android.model.VideoInfo;
import playmusic.android.request.VideoRequest;
import playmusic.android.source.SourceRegistry.VideoSource;

public class DailymotionSource extends DailymotionHandler implements VideoSource {
    private static final String watchUrl = "http://www.dailymotion.com/video/";
    private static final String separator = ":";

    @Override
    public boolean matchesId(String id) {
        // An id matches only when it carries this source's provider prefix; a bare id with no ':'
        // yields null here and is not claimed.
        return extractId(id) != null;
    }

    public Uri buildUri(String id) {
        String targetId = extractId(id);
        if (targetId == null) {
            return null;
        }

        return Uri.parse(watchUrl).buildUpon()
            .appendPath(targetId)
            .build();
    }

    /**
     * Splits at the first ':' only, so "P:x:y" (P equal to getProviderName()) gives "x:y". Null
     * input, a missing separator or a different prefix all give null, and an empty part after the
     * colon gives "".
     */
    public String extractId(String id) {
        String videoId = null;

        if (id != null) {
            int index = id.indexOf(separator);
            if (index != -1) {
                String scheme = id.substring(0, index);
                if (scheme.equals(getProviderName())) {
                    videoId = id.substring(index + 1);
                }
            }
        }

        return videoId;
    }

    /**
     * The one-argument Uri overload is inherited. Its result is cut at the first underscore, so a
     * raw id "abc_some-title" becomes "abc" before the provider prefix and ':' are prepended.
     */
    public String idFromUri(Uri videoUri) {
        String rawId = extractId(videoUri);
        if (rawId == null) {
            return null;
        }
        
        int index = rawId.indexOf("_");
        if (index != -1) {
            rawId = rawId.substring(0, index);
        }

        return getProviderName() + separator + rawId;
    }
    
    /**
     * Uses the uploader link already stored on the VideoInfo as the list feed.
     */
    public Fragment createFragment(VideoInfo video) {
        return DailymotionVideoListFragment.newInstance(video.uploaderVideoLinkUrl);
    }
    
    /**
     * Uses the related-videos link stored on the VideoInfo, passing the playlist flag through.
     */
    public Fragment createFragment(VideoInfo video, boolean isPlaylist) {
        return DailymotionVideoListFragment.newInstance(video.relatedLinkUrl, isPlaylist);
    }

    /**
     * Returns null instead of a request when the id belongs to another provider, so callers must
     * check before queueing it.
     */
    public Request<?> createRequest(String id, Listener<VideoInfo> listener, ErrorListener errorListener) {
        String targetId = extractId(id);
        if (targetId == null) {
            return null;
        }

        return new VideoRequest.VideoBuilder(targetId, listener, errorListener).build();
    }
    
    public boolean supportsPreview() {
        return true;
    }

    public boolean supportsDownload() {
        return true;
    }

    public boolean supportsPlayback() {
        return true;
    }
}
