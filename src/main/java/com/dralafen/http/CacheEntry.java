package com.dralafen.http;

import com.dralafen.proxy.core.CacheContent;
import com.dralafen.proxy.core.CacheError;
import com.dralafen.proxy.core.CacheEvent;
import com.dralafen.proxy.core.CacheItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;

/**
 * A {@link CacheEntry} is a {@link CacheItem} that internally tracks the real
 * target location where the cached content is stored. Because cached content
 * can only be stored asynchronously the {@link CacheEntry} must be used for
 * streaming uncommitted content to the client.
 *
 */
interface CacheEntry extends CacheItem {

	/**
	 * Starts this entry for the given event and notifies its store.
	 * 
	 */
	public void start(CacheEvent event);

	/**
	 * Configures the given {@link HttpURLConnection} for streaming.
	 * 
	 * @param conn
	 *            the connection
	 */
	public void configure(HttpURLConnection conn);

	/**
	 * Returns the URL the item's content is fetched from.
	 * 
	 * @return the URL
	 */
	public String getUrl();

	/*
	 * Content Handling Methods
	 */

	/**
	 * Sets the content that will be used for serving the item.
	 * 
	 * @param content
	 *            the content
	 */
	public void setContent(CacheContent content);

	/**
	 * Wraps the given InputStream with another InputStream that asynchronously
	 * tees the returned InputStream to disk for caching.
	 * 
	 * @param executor
	 *            the executor that will be used for caching asynchronously
	 * @param stream
	 *            the stream that will deliver the cached content for streaming
	 * @return a wrapped InputStream that caches on-the-fly, or null if the
	 *         content is not cached
	 * @throws IOException
	 *             if an error occurs opening the cached source for streaming
	 */
	public InputStream wrapStream(Executor executor, InputStream stream)
			throws IOException;

	/**
	 * Fails this {@link CacheEntry} with the given {@link CacheError}.
	 * 
	 * @param error
	 *            the error
	 * @param e
	 *            the exception or null
	 */
	public void fail(CacheError error, Exception e);

	/**
	 * Aborts any operations that have been started asynchronously.
	 */
	public void cancel();

}
