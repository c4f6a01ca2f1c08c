/*
 * Adapts the YouTube resolver to VideoSource and accepts both bare video ids and ids prefixed with
 * the provider name. It builds watch URIs with a v query parameter. Before opening a list fragment
 * it fills in a missing channel or related-video feed URL on the VideoInfo from a
 * YouTubeSearchUrls client. It fetches single-video metadata with a VideoListRequest and hands the
 * first result to the caller's listener. The API key is read from string resources once for the
 * URL client and again for each request.
 */
package playmusic.android.source;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.c.a.resolver.YouTubeResolver;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.YouTubeVideoListFragment;
import playmusic.android.helper.YouTubeSearchUrls;
import playmusic.android.model.SearchResult;
import playmusic.android.model.VideoInfo;
import playmusic.android.request.VideoListRequest;
import playmusic.android.source.SourceRegistry.VideoSource;

public class YoutubeSource extends YouTubeResolver implements VideoSource {
    private static final String watchUrl = "http://www.youtube.com/watch";
    private static final String separator = ":";

    private Context context;
    private YouTubeSearchUrls apiClient;

    /**
     * The context is kept so that createRequest can read the API key resource later.
     */
    public YoutubeSource(Context context) {
        this.context = context;
        String apiKey = context.getString(R.string.youtube_api_key);
        apiClient = new YouTubeSearchUrls(apiKey, 20);
    }

    /**
     * For "P:abc" only a P equal to the provider name matches, and "abc" always matches, so
     * "other:abc" is rejected.
     */
    @Override
    public boolean matchesId(String id) {
        if (id == null) {
            return false;
        }

        // 種類が youtube であるか、引数の形式がそもそも youtube 固有のもの
        // ("xxxxx:yyyy" 以外)なら、Youtube が扱う、ということに
        if (id.startsWith(getProviderName() + ":") || !id.contains(":")) {
            return true;
        }

        return false;
    }

    @Override
    public Uri buildUri(String id) {
        String targetId = extractId(id);

        return Uri.parse(watchUrl).buildUpon()
            .appendQueryParameter("v", targetId)
            .build();
    }

    /**
     * "abc" gives "abc", "P:abc" with P equal to the provider name gives "abc", and "other:abc"
     * gives null.
     */
    @Override
    public String extractId(String id) {
        String videoId = null;

        if (id != null) {
            int index = id.indexOf(separator);
            if (index == -1) {
                // ':' not found. assume id does not contain scheme.
                videoId = id;
            } else {
                String scheme = id.substring(0, index);
                if (scheme.equals(getProviderName())) {
                    videoId = id.substring(index + 1);
                }
            }
        }

        return videoId;
    }

    /**
     * Returns the inherited parser's bare id with no prefix; when it contains no ':', matchesId
     * and extractId(String) accept it unchanged.
     */
    @Override
    public String idFromUri(Uri videoUri) {
        return extractId(videoUri);
    }

    /**
     * Mutates the passed VideoInfo: an empty uploader link is replaced by the channel feed URL
     * built from channelId, so later calls reuse it.
     */
    public Fragment createFragment(VideoInfo video) {
        if (TextUtils.isEmpty(video.uploaderVideoLinkUrl)) {
            video.uploaderVideoLinkUrl = apiClient.channelVideosUri(video.channelId).toString();
        }

        return YouTubeVideoListFragment.newFeedInstance(video.uploaderVideoLinkUrl);
    }

    /**
     * Also mutates the VideoInfo, storing a related-videos URL built from videoId when
     * relatedLinkUrl is empty.
     */
    public Fragment createFragment(VideoInfo video, boolean isPlaylist) {
        if (TextUtils.isEmpty(video.relatedLinkUrl)) {
            video.relatedLinkUrl = apiClient.relatedVideosUri(video.videoId).toString();
        }

        return YouTubeVideoListFragment.newFeedInstance(video.relatedLinkUrl, isPlaylist);
    }

    /**
     * Returns null for another provider's id. The key is re-read on each call, and the wrapper
     * passes on only the first video, or null when the result list is null or empty, so the
     * listener must accept null.
     */
    @Override
    public Request<?> createRequest(String id, Listener<VideoInfo> listener, ErrorListener errorListener) {
        String targetId = extractId(id);
        if (targetId == null) {
            return null;
        }

        String apiKey = context.getString(R.string.youtube_api_key);

        return new VideoListRequest.Builder(apiKey)
                .setResponseListener(new Listener<SearchResult>() {
                    @Override
                    public void onResponse(SearchResult r) {
                        VideoInfo v = null;
                        if (r.videos != null && !r.videos.isEmpty()) {
                            v = r.videos.get(0);
                        }
                        listener.onResponse(v);
                    }
                })
                .setErrorListener(errorListener)
                .setVideoIds(new String[] {targetId})
                .build();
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
