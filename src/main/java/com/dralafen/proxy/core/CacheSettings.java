package com.dralafen.proxy.core;

import java.util.Map;

/**
 * What one cache item is made from: its key, the URL of its content, the
 * attributes of its request and, where set, connection options.
 */
public class CacheSettings {

	public String key;

	public String url;

	public Map<Object, Object> attributes;

	/** in milliseconds; null keeps the connection's default */
	public Integer connectTimeout;

	/** null keeps the connection's default */
	public Boolean followRedirects;

}
