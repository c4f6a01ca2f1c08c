/*
 * Keeps one process-wide, ordered list of VideoSource implementations and dispatches lookups to
 * them. URIs are checked with each source's canHandle, prefixed id strings with matchesId, and
 * names with getProviderName. Every lookup scans in registration order and returns the first hit,
 * so when two sources accept the same input the earlier one wins. It also holds an optional
 * Executor that executeTask passes to TaskUtils for running AsyncTasks.
 */
package playmusic.android.source;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.app.core.TaskUtils;
import com.c.a.resolver.ResolverRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

import playmusic.android.model.VideoInfo;

public class SourceRegistry {
    static private SourceRegistry instance = new SourceRegistry();
    protected ArrayList<VideoSource> sources = new ArrayList<VideoSource>();

    private Executor executor;

    /**
     * 実装側から AsyncTask を実行するときに
     * (SourceRegistry.getInstance().executeTask)
     * を使うようにすれば、VideoSource を動的に並列⇔直列の切り替えが可能
     */
    public interface VideoSource extends ResolverRegistry.Resolver {
        boolean matchesId(String id);
        Uri buildUri(String id);
        String extractId(String id);
        String idFromUri(Uri videoUri);
        
        Fragment createFragment(VideoInfo video);
        Fragment createFragment(VideoInfo video, boolean isPlaylist);
        Request<?> createRequest(String id, Listener<VideoInfo> listener, ErrorListener errorListener);

        boolean supportsPreview();
        boolean supportsDownload();
        boolean supportsPlayback();
    }

    static public SourceRegistry getInstance() {
        return instance;
    }

    /**
     * Registration order decides lookups. For example, YoutubeSource accepts every id without ':',
     * so it gets such ids unless a source registered earlier also accepts them.
     */
    public void register(VideoSource source) {
        sources.add(source);
    }

    public boolean canHandle(Uri uri) {
        return (findSource(uri) != null);
    }

    public VideoSource findSource(Uri uri) {
        for (VideoSource v : sources) {
            if (v.canHandle(uri)) {
                return v;
            }
        }
        return null;
    }

    public boolean canHandle(String id) {
        return (findSource(id) != null);
    }

    public VideoSource findSource(String id) {
        for (VideoSource v : sources) {
            if (v.matchesId(id)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive comparison; a null name matches nothing and returns null.
     */
    public VideoSource findSourceByName(String providerName) {
        for (VideoSource v : sources) {
            if (v.getProviderName().equals(providerName)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Same scan as findSource(String), then builds the URI with the first matching source; null
     * when nothing matches.
     */
    public Uri resolveUri(String id) {
        for (VideoSource v : sources) {
            if (v.matchesId(id)) {
                return v.buildUri(id);
            }
        }
        return null;
    }

    /**
     * The clone is a shallow copy, so callers can change the returned collection without affecting
     * the registry, though the source objects themselves are shared.
     */
    public Collection<VideoSource> getSources() {
        return (Collection<VideoSource>)sources.clone();
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * executeTask reads this at call time, so a change affects only tasks started afterwards.
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * 設定された Executor で AsyncTask を実行する。
     */
    public <A> AsyncTask<A, ?, ?> executeTask(AsyncTask<A, ?, ?> task, A... params) {
        return TaskUtils.execute(getExecutor(), task, params);
    }
}
