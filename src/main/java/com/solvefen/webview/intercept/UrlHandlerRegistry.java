/*
 * Keeps an ordered list of handlers and gives a URL to the first whose shouldHandle returns true,
 * reporting whether any did. Subclasses may build a per-URL context, which is released after
 * dispatch, including when a handler throws.
 */
package com.solvefen.webview.intercept;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class UrlHandlerRegistry {
	
    public static interface UrlContext {
    }

    private List<UrlHandler> handlers = new ArrayList<UrlHandler>();

    public void addHandler(UrlHandler handler) {
        insertHandler(handler, false);
    }

    public void insertHandler(UrlHandler handler, boolean first) {
        if (first) {
            // Putting a handler first lets it win over every handler already added.
            this.handlers.add(0, handler);
        } else {
            this.handlers.add(handler);
        }
    }

    public boolean removeHandler(UrlHandler handler) {
        return this.handlers.remove(handler);
    }

    protected UrlContext createContext(WebView view, String url) {
    	return null;
    }

    protected void releaseContext(UrlContext context, WebView view, String url) {
    }

    public boolean handleUrl(WebView webView, String url) {
        UrlContext context = createContext(webView, url);
        try {
        	return dispatch(webView, url, context);
        } finally {
        	// Runs even when dispatch throws; a null context, the default, is never released.
        	if( context != null ) {
        		releaseContext(context, webView, url);
        	}
        }
    }
    
    public boolean dispatch(WebView webView, String url, UrlContext context) {
    	for( UrlHandler handler : this.handlers ) {
    		if( handler.shouldHandle(webView, url, context) ) {
    			handler.handle(webView, url, context);
    			return true;
    		}
    	}
    	return false;
    }
}
