package com.dralafen.http;

import com.dralafen.proxy.core.CacheEvent;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * A client's request to the cache.
 */
public interface RequestInfo extends CacheEvent {

	public String getUri();

	/**
	 * CacheController.fetch passes this unchanged to the content's server.
	 */
	public String getMethod();

	/** @param name the header name in lower case */
	public String getHeader(String name);

	public List<String> getHeaders(String name);

	public Collection<String> getHeaderNames();

	public InputStream getInputStream();

}
