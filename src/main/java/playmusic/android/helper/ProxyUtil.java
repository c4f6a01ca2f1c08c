package playmusic.android.helper;

import android.content.Context;
import android.net.Uri;

import com.videocache.proxy.server.ProxyServer;
import com.videocache.proxy.server.config.ProxyConfig;
import com.videocache.proxy.server.factory.ProxyServerFactory;

import java.io.File;

public class ProxyUtil {

    private static final String TAG = "ProxyUtil";

    private Context context;
    private String proxyHost = "127.0.0.1";
    private ProxyServer proxyServer;
    private ProxyConfig proxyConfig;

    public ProxyUtil(Context context) {
        this.context = context;
    }

    public void startProxy() {
        proxyConfig = new ProxyConfig();
        proxyConfig.enabled = true;
        // Each completed cache file may take the cache past the capacity setting.
        proxyConfig.onCacheCompleted = new Runnable() {
            @Override
            public void run() {
                VideoCacheHelper.trimCache(context);
            }
        };
        proxyServer = ProxyServerFactory.getInstance().createServer(proxyHost, 0, proxyConfig);
        proxyServer.start();
    }

    /**
     * The cache file and its temp file share the template's directory, and the temp file is named
     * after the server id. For example, a template path /c/v.mp4 with server id 7 gives cache file
     * /c/v.mp4 and temp file /c/v.mp4.tmp.7.
     */
    public Uri buildCacheRequest(Uri videoUrl, Uri cacheFileTemplate, boolean resumable) {
        String id = proxyServer.getId();
        File cacheFile = new File(cacheFileTemplate.getPath());
        File tempFile = new File(cacheFileTemplate.getPath() + ".tmp." + id);
        return createRequestBuilder().setId(id).setUri(videoUrl).setCacheFile(cacheFile)
                .setTempFile(tempFile).setResumable(resumable).build();
    }

    protected ProxyConfig.RequestBuilder createRequestBuilder() {
        Uri uri = getProxyUri();
        return uri == null ? null : new ProxyConfig.RequestBuilder(uri);
    }

    protected Uri getProxyUri() {
        int port = proxyServer.getPort();
        return port <= 0 ? null : Uri.parse("http://" + proxyHost + ":" + port + "/");
    }
}
