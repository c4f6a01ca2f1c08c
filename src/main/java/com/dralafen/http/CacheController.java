package com.dralafen.http;

import com.dralafen.proxy.core.CacheSettings;
import com.dralafen.proxy.core.CacheStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Turns a {@link CacheHandler}'s requests into {@link DiskCacheEntry}s kept
 * by a {@link CacheStore}, and fetches their content.
 */
public abstract class CacheController {

	/** The request headers that are passed on to the content's server */
	private static final String[] FORWARDED_HEADERS = { "Range", "Cookie",
			"User-Agent" };

	private CacheStore store;

	private CacheCallback callback;

	/**
	 * A cached pool gives each concurrent task a thread and reuses idle ones, with no upper bound.
	 */
	private Executor executor = Executors.newCachedThreadPool();

	protected CacheController(CacheStore store) {
		this.store = store;
	}

	/**
	 * @return the settings of the item that the request asks for, or null if
	 *         it asks for none
	 */
	protected abstract CacheSettings getSettings(RequestInfo request);

	public void setCallback(CacheCallback callback) {
		this.callback = callback;
	}

	public CacheCallback getCallback() {
		return this.callback;
	}

	public Executor getExecutor() {
		return this.executor;
	}

	CacheEntry getEntry(RequestInfo request) {
		CacheSettings settings = getSettings(request);
		// No settings means the request is not cached. Each request gets a new entry, and all
		// entries share one store.
		return settings == null ? null : new DiskCacheEntry(settings, this.store);
	}

	/**
	 * Opens the entry's content with the client's method and the client's
	 * Range, Cookie and User-Agent headers.
	 * 
	 * @throws IOException
	 *             if the server cannot be reached
	 */
	NetworkResponse fetch(CacheEntry entry, URL url, RequestInfo request)
			throws IOException {
		// openConnection does not connect. The entry's options and the headers must be set before
		// NetworkResponse reads the status.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		entry.configure(conn);
		// Keeps the client's method, so a HEAD stays a HEAD.
		conn.setRequestMethod(request.getMethod());
		for (String name : FORWARDED_HEADERS) {
			// the server hands header names over in lower case
			String value = request.getHeader(name.toLowerCase());
			if (value != null) {
				// Only headers the client sent are forwarded; absent ones keep the connection's
				// defaults.
				conn.setRequestProperty(name, value);
			}
		}
		return new NetworkResponse(conn);
	}

}
