package playmusic.android.source;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import playmusic.android.model.VideoInfo;
import playmusic.android.source.SourceRegistry.VideoSource;

public class NicovideoLinkSource extends NicovideoStreamSource implements VideoSource {
    private static final String watchUrl = "http://www.nicovideo.jp/watch";

    /**
     * The prefix comes from the inherited getProviderName(), so parsed ids must start with
     * "nicovideo:".
     */
    private PrefixedIdParser idParser = new PrefixedIdParser(getProviderName());

    public NicovideoLinkSource(NicovideoUserInfo userInfo) {
        super(userInfo);
    }

    public NicovideoLinkSource(NicovideoUserInfo userInfo, boolean allowFallback) {
        super(userInfo, allowFallback);
    }

    @Override
    public boolean matchesId(String id) {
        return extractId(id) != null;
    }

    @Override
    public Uri buildUri(String id) {
        String targetId = extractId(id);
        if (targetId == null) {
            return null;
        }

        return Uri.parse(watchUrl).buildUpon()
            .appendPath(targetId)
            .build();
    }

    @Override
    public String extractId(String id) {
        return idParser.extractId(id);
    }

    @Override
    public String idFromUri(Uri videoUri) {
        // Uses the inherited /watch/ path parser, so a URI ending in /watch/sm9 becomes
        // "nicovideo:sm9".
        String rawId = extractId(videoUri);
        if (rawId == null) {
            return null;
        }

        return getProviderName() + ":" + rawId;
    }

    /**
     * Callers get null from both fragment factories and from createRequest; this source offers no
     * list views or metadata lookups.
     */
    @Override
    public Fragment createFragment(VideoInfo video) {
        return null;
    }

    @Override
    public Fragment createFragment(VideoInfo video, boolean isPlaylist) {
        return null;
    }

    @Override
    public Request<?> createRequest(String id, Listener<VideoInfo> listener, ErrorListener errorListener) {
        return null;
    }

    @Override
    public boolean supportsPreview() {
        return false;
    }

    @Override
    public boolean supportsDownload() {
        return false;
    }

    @Override
    public boolean supportsPlayback() {
        // Mirrors the precondition in Work.resolve, which returns CODE_FORBIDDEN when user info or
        // its session cookie is missing.
        return (userInfo != null && !TextUtils.isEmpty(userInfo.getSessionCookie()));
    }
}
