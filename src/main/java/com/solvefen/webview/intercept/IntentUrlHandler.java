/*
 * Claims each URL its filter accepts and opens it with a browsable ACTION_VIEW intent from the
 * activity. Several filters merge into one that asks them in array order and accepts at the first
 * yes.
 */
package com.solvefen.webview.intercept;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.solvefen.webview.intercept.UrlHandlerRegistry.UrlContext;

public class IntentUrlHandler implements UrlHandler {
	private UrlFilter filter;
	private Activity activity;
	
	public IntentUrlHandler(Activity activity, UrlFilter filter) {
		this.activity = activity;
		this.filter = filter;
	}
	
	public IntentUrlHandler(Activity activity, UrlFilter[] filters) {
		// A one-element array uses its filter directly; an empty array gives a chain that accepts
		// nothing.
		this(activity, filters.length == 1 ? filters[0] : new ChainedUrlFilter(filters));
	}

	@Override
	public boolean shouldHandle(WebView webView, String url, UrlContext context) {
		return filter.accepts(url, context);
	}

	@Override
	public void handle(WebView webView, String url, UrlContext context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		try {
			// With no app to open the URL the exception is dropped, and the registry still counts
			// the URL as handled.
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	private static class ChainedUrlFilter implements UrlFilter {
		
		private UrlFilter[] filters;
		
		ChainedUrlFilter(UrlFilter[] filters) {
			this.filters = filters;
		}

		@Override
		public boolean accepts(String url, UrlContext context) {
			for (UrlFilter filter : filters) {
				if (filter.accepts(url, context)) {
					return true;
				}
			}
			return false;
		}
	}
}
