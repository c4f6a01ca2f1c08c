package com.dralafen.proxy.core;

/**
 * One piece of content being cached under a key, with the attributes its
 * request carried.
 */
public interface CacheItem {

	public String getKey();

	public Object getAttribute(Object key);

	public Object setAttribute(Object key, Object value);

	/** @return null while caching runs, else how it ended */
	public CacheError getError();

	/** @return the content being cached, or null before it is known */
	public CacheContent getContent();

	/** @return the length of the content, or -1 when it is unknown */
	public long getContentLength();

	/**
	 * Useful as a fraction of getContentLength only when that is not -1.
	 */
	public long getBytesWritten();

}
