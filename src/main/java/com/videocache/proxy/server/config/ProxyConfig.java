package com.videocache.proxy.server.config;

import android.net.Uri;
import android.util.Base64;

import java.io.File;

/**
 * Settings of a proxy server, and the urls that ask it to stream and cache a
 * video.
 */
public class ProxyConfig {

    /** A server that is not enabled does not start. */
    public boolean enabled;

    /** Runs each time a cached file has been completed; may be null. */
    public Runnable onCacheCompleted;

    /**
     * Builds a proxy url. The server drops query strings, so each value is a
     * path segment, URL-safe Base64 where it may hold slashes:
     * /id/resumable/url/cache file/temp file.
     */
    public static class RequestBuilder {
        private Uri proxyUri;
        private String id;
        private Uri uri;
        private File cacheFile;
        private File tempFile;
        private boolean resumable;

        public RequestBuilder(Uri proxyUri) {
            this.proxyUri = proxyUri;
        }

        public RequestBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public RequestBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public RequestBuilder setCacheFile(File cacheFile) {
            this.cacheFile = cacheFile;
            return this;
        }

        public RequestBuilder setTempFile(File tempFile) {
            this.tempFile = tempFile;
            return this;
        }

        /** A resumable download goes on to the end after the player has gone. */
        public RequestBuilder setResumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        public Uri build() {
            // The order must match the indexes in ProxyServer.parse: id, resumable, url, cache
            // file, temp file. The id must be the target server's getId(). A null field throws.
            return proxyUri.buildUpon().appendPath(id).appendPath(resumable ? "1" : "0")
                    .appendPath(encode(uri.toString())).appendPath(encode(cacheFile.getPath()))
                    .appendPath(encode(tempFile.getPath())).build();
        }
    }

    public static String encode(String value) {
        // URL_SAFE and NO_PADDING keep "+", "/" and "=" out of the segment. getBytes uses the
        // default charset, which decode also uses.
        return Base64.encodeToString(value.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String decode(String value) {
        // URL_SAFE must match encode. Input that is not Base64 throws IllegalArgumentException.
        return new String(Base64.decode(value, Base64.URL_SAFE));
    }
}
