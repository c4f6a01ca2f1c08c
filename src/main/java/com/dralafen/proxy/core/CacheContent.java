package com.dralafen.proxy.core;

import java.util.Collection;

/**
 * The status line and headers of a response whose body is cached.
 */
public interface CacheContent {

	public String getStatusLine();

	public Collection<String> getHeaderNames();

	/**
	 * NetworkResponse matches names in any case and returns null for an absent header.
	 */
	public Collection<String> getHeaders(String name);

	/** @return the body length, or -1 when it is unknown */
	public long getLength();

}
