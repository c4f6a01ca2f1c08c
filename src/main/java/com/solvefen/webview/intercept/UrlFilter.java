/*
 * A yes-or-no test on a URL and its registry context.
 */
package com.solvefen.webview.intercept;

import com.solvefen.webview.intercept.UrlHandlerRegistry.UrlContext;

public interface UrlFilter {
	boolean accepts(String url, UrlContext context);
}
