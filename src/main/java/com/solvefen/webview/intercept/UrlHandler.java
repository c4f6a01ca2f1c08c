/*
 * The registry calls handle only after shouldHandle returned true, with the same context.
 */
package com.solvefen.webview.intercept;

import android.webkit.WebView;

import com.solvefen.webview.intercept.UrlHandlerRegistry.UrlContext;

public interface UrlHandler {
	boolean shouldHandle(WebView webView, String url, UrlContext context);
	void handle(WebView webView, String url, UrlContext context);
}
