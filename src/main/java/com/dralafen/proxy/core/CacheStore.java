package com.dralafen.proxy.core;

import java.io.File;

/**
 * Decides where and whether items are cached, and hears how their caching
 * goes.
 */
public interface CacheStore {

	public void onStart(CacheItem item);

	public void onContent(CacheItem item);

	/**
	 * @return the file that the content is written to while it streams, or
	 *         null to stream it without caching
	 */
	public File createTempFile(CacheItem item);

	/**
	 * @return whether caching goes on to the end after the client has gone
	 */
	public boolean continueWithoutClient(CacheItem item);

	public void onBytesWritten(CacheItem item, long count);

	/**
	 * @return the file the complete temporary file is renamed to, or null to
	 *         discard it
	 */
	public File getTargetFile(CacheItem item);

	public void onComplete(CacheItem item);

	public void onError(CacheItem item);

}
