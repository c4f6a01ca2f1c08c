package com.dralafen.proxy.core;

/**
 * The outcome of caching an item: none yet (null), done, or the part that failed.
 */
public enum CacheError {
	/**
	 * Items report null, not NO_ERROR, while caching is still under way.
	 */
	NO_ERROR, NETWORK_ERROR, CACHE_ERROR, SYSTEM_ERROR
}
