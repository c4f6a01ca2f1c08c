/*
 * Accepts URLs whose scheme is https or market; a URL without a scheme is rejected, and subclasses
 * may override parse to reuse an already parsed Uri.
 */
package com.solvefen.webview.intercept;

import android.net.Uri;

import com.solvefen.webview.intercept.UrlHandlerRegistry.UrlContext;

public class SchemeUrlFilter implements UrlFilter {
	
	@Override
	public boolean accepts(String url, UrlContext context) {
		Uri uri = parse(url, context);
		String scheme = uri.getScheme();
		return "https".equals(scheme) || "market".equals(scheme);
	}
	
	protected Uri parse(String url, UrlContext context) {
		return Uri.parse(url);
	}
}
