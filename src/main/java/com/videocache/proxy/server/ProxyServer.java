package com.videocache.proxy.server;

import android.util.Log;

import com.dralafen.http.CacheController;
import com.dralafen.http.CacheHandler;
import com.dralafen.http.RequestInfo;
import com.dralafen.proxy.core.CacheContent;
import com.dralafen.proxy.core.CacheItem;
import com.dralafen.proxy.core.CacheSettings;
import com.dralafen.proxy.core.CacheStore;
import com.videocache.proxy.server.config.ProxyConfig;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP server that streams the url a {@link ProxyConfig.RequestBuilder} url names to
 * its client while it writes it to the url's temp file, and renames that to the url's cache
 * file once the whole content has arrived.
 */
public class ProxyServer implements CacheStore {

    private static final String TAG = "ProxyServer";

    private static final String CACHE_FILE = "cacheFile";
    private static final String TEMP_FILE = "tempFile";
    private static final String RESUMABLE = "resumable";

    /**
     * Matches a range starting at byte 0, such as "bytes 0-99/100". The end 99 plus one equals the
     * total 100, so that range is the whole body.
     */
    private static final Pattern WHOLE_RANGE = Pattern.compile("bytes 0-(\\d+)/(\\d+)");

    /**
     * A new random id for each server. Urls built with another server's id fail the check in
     * parse.
     */
    private final String id = UUID.randomUUID().toString();
    private final ProxyConfig config;
    private final CacheController controller;

    public ProxyServer(String host, int port, ProxyConfig config) {
        this.config = config;
        controller = new CacheController(this) {
            @Override
            protected CacheSettings getSettings(RequestInfo request) {
                // A request's settings come from its path alone.
                return parse(request.getUri());
            }
        };
        new CacheHandler(host, port).setCache(controller);
    }

    public void start() {
        if (config.enabled) {
            controller.getCallback().start();
        }
    }

    public String getId() {
        return id;
    }

    /** @return the port listened on, or -1 before the server has started */
    public int getPort() {
        return controller.getCallback().getPort();
    }

    /** A url is served only by the server it was built for, as its temp file carries that id. */
    private CacheSettings parse(String path) {
        // The path starts with "/", so split gives an empty first segment: ["", id, resumable,
        // url, cache file, temp file], six in all.
        String[] segments = path.split("/");
        if (segments.length != 6 || !id.equals(segments[1])) {
            return null;
        }
        CacheSettings settings = new CacheSettings();
        settings.url = ProxyConfig.decode(segments[3]);
        settings.key = ProxyConfig.decode(segments[4]);
        settings.attributes = new HashMap<Object, Object>();
        // Any value but "1" means not resumable.
        settings.attributes.put(RESUMABLE, "1".equals(segments[2]));
        // The key is the decoded cache file path, so the cache file is found from the key.
        settings.attributes.put(CACHE_FILE, new File(settings.key));
        settings.attributes.put(TEMP_FILE, new File(ProxyConfig.decode(segments[5])));
        return settings;
    }

    @Override
    public void onStart(CacheItem item) {
    }

    @Override
    public void onContent(CacheItem item) {
    }

    /**
     * Only a whole body is cached: a 200, or a 206 whose range runs from the first byte to the
     * last. While one request writes the temp file, the others for it stream without caching.
     */
    @Override
    public File createTempFile(CacheItem item) {
        if (!isWhole(item.getContent())) {
            return null;
        }
        File tempFile = (File) item.getAttribute(TEMP_FILE);
        try {
            // createNewFile gives false when the file already exists, so only the first request
            // for a url gets the temp file.
            return tempFile.createNewFile() ? tempFile : null;
        } catch (IOException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    private static boolean isWhole(CacheContent content) {
        // From "HTTP/1.1 206 Partial Content" this takes "206".
        String status = content.getStatusLine().split(" ")[1];
        Collection<String> ranges = content.getHeaders("Content-Range");
        if ("206".equals(status) && ranges != null && !ranges.isEmpty()) {
            // Only the first Content-Range header is looked at.
            Matcher matcher = WHOLE_RANGE.matcher(ranges.iterator().next());
            return matcher.matches()
                    && Long.parseLong(matcher.group(1)) + 1 == Long.parseLong(matcher.group(2));
        }
        // A 206 without a Content-Range is not whole. Any status other than 200 or a whole 206 is
        // not cached.
        return "200".equals(status);
    }

    @Override
    public boolean continueWithoutClient(CacheItem item) {
        // parse puts a Boolean under this key for every settings it builds.
        return (Boolean) item.getAttribute(RESUMABLE);
    }

    @Override
    public void onBytesWritten(CacheItem item, long count) {
    }

    @Override
    public File getTargetFile(CacheItem item) {
        return (File) item.getAttribute(CACHE_FILE);
    }

    @Override
    public void onComplete(CacheItem item) {
        // Read at each completion, so the callback may be set after the server is made.
        if (config.onCacheCompleted != null) {
            config.onCacheCompleted.run();
        }
    }

    @Override
    public void onError(CacheItem item) {
        Log.w(TAG, "not cached: " + item.getKey() + " " + item.getError());
    }
}
