package com.dralafen.http;

import com.dralafen.proxy.core.CacheContent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The {@link CacheContent} of a connection that has been answered.
 */
public class NetworkResponse implements CacheContent {

	private HttpURLConnection conn;

	private int statusCode;

	/**
	 * @throws IOException
	 *             if the server cannot be reached
	 */
	NetworkResponse(HttpURLConnection conn) throws IOException {
		this.conn = conn;
		// Reading the status connects and sends the request, so nothing can be configured on the
		// connection after this.
		this.statusCode = conn.getResponseCode();
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	/**
	 * @throws IOException
	 *             for an error status, which has no body to cache
	 */
	public InputStream getStream() throws IOException {
		return this.conn.getInputStream();
	}

	@Override
	public String getStatusLine() {
		// Header field 0 is the status line, such as "HTTP/1.1 200 OK".
		return this.conn.getHeaderField(0);
	}

	@Override
	public Collection<String> getHeaderNames() {
		List<String> names = new ArrayList<String>();
		for (String name : this.conn.getHeaderFields().keySet()) {
			// the status line is listed under a null name
			if (name != null) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Names match in any case, as HTTP has them.
	 */
	@Override
	public Collection<String> getHeaders(String name) {
		for (Map.Entry<String, List<String>> header : this.conn.getHeaderFields().entrySet()) {
			if (name.equalsIgnoreCase(header.getKey())) {
				return header.getValue();
			}
		}
		// Null rather than empty when the header is absent.
		return null;
	}

	@Override
	public long getLength() {
		// -1 when the header is missing or not a number.
		return this.conn.getHeaderFieldLong("Content-Length", -1);
	}

}
