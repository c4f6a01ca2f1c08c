/*
 * A WebViewClient that routes each link through a registry holding one handler, which opens
 * accepted URLs as a browsable ACTION_VIEW intent and keeps the WebView from loading them. Other
 * URLs load in the WebView as usual. Each URL is parsed once into a UriUrlContext, and the filters
 * below reuse that Uri by casting the context, which holds only because UrlRouter creates it.
 * Filters are tried in order until one accepts: https and market schemes, then optionally
 * fragments starting with two underscores, then the caller's filters.
 */
package com.solvefen.webview.client;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvefen.webview.intercept.IntentUrlHandler;
import com.solvefen.webview.intercept.SchemeUrlFilter;
import com.solvefen.webview.intercept.UrlFilter;
import com.solvefen.webview.intercept.UrlHandlerRegistry;
import com.solvefen.webview.intercept.UrlHandlerRegistry.UrlContext;

import java.util.ArrayList;
import java.util.List;

public class InterceptingWebViewClient extends WebViewClient {
	
	private UrlHandlerRegistry router;
	
	private Activity activity;
	
	public static InterceptingWebViewClient createClient(Activity activity) {
		return createClient(activity, false);
	}

	public static InterceptingWebViewClient createClient(Activity activity, boolean shouldParseFragment) {
		return createClient(activity, shouldParseFragment, null);
	}
	
	public static InterceptingWebViewClient createClient(Activity activity, boolean shouldParseFragment, UrlFilter[] urlFilters) {
		return new InterceptingWebViewClient(activity, buildFilters(shouldParseFragment, urlFilters));
	}
	
	/**
	 * There is always at least one filter, so the handler gets the bare FragmentUrlFilter only
	 * when shouldParseFragment is false and urlFilters is null or empty.
	 */
	public static UrlFilter[] buildFilters(boolean shouldParseFragment, UrlFilter[] urlFilters) {
		List<UrlFilter> filters = new ArrayList<UrlFilter>();
        filters.add(new FragmentUrlFilter());

        if (shouldParseFragment) {
            filters.add(new UrlFilter() {
                @Override
                public boolean accepts(String url, UrlContext context) {
                    // For example a.html#__close is accepted and a.html#top is not; a URL with no
                    // fragment gives null and is rejected.
                    String frag = ((UriUrlContext) context).getUri().getEncodedFragment();
                    return frag != null && frag.startsWith("__");
                }
            });
        }

        if( urlFilters != null ) {	        
	        for( UrlFilter filter : urlFilters ) {
	        	filters.add(filter);
	        }
        }
        
        UrlFilter[] filterArray = new UrlFilter[filters.size()];
        filters.toArray(filterArray);

        return filterArray;
	}
	
	public InterceptingWebViewClient(Activity activity, UrlFilter[] urlFilters) {
		super();
		
		this.activity = activity;
		router = new UrlRouter();
        router.addHandler(new ActivityIntentHandler(this.activity, urlFilters));
	}
	
	protected Activity getActivity() {
		return this.activity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// True means a handler took the URL and the WebView must not load it; false lets the
		// WebView load it.
		return router.handleUrl(view, url);
	}
	
    private static class UrlRouter extends UrlHandlerRegistry {
        @Override
        protected UrlContext createContext(WebView view, String url) {
            return new UriUrlContext(url);
        }
    }

    private static class FragmentUrlFilter extends SchemeUrlFilter {
        @Override
        protected Uri parse(String url, UrlContext context) {
            return ((UriUrlContext) context).getUri();
        }
    }

    private static class ActivityIntentHandler extends IntentUrlHandler {
        public ActivityIntentHandler(Activity activity, UrlFilter[] filters) {
            super(activity, filters);
        }
    }

    public static class UriUrlContext implements UrlContext {
        private Uri uri;

        UriUrlContext(String url) {
            this.uri = Uri.parse(url);
        }

        public Uri getUri() {
            return this.uri;
        }
    }
}
