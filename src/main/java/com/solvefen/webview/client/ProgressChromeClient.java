/*
 * Mirrors the WebView's page-load progress into the activity's window progress.
 */
package com.solvefen.webview.client;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ProgressChromeClient extends WebChromeClient {
	
	private Activity activity;
	
	public ProgressChromeClient(Activity activity) {
		super();
		
		this.activity = activity;
	}
	
	protected Activity getActivity() {
		return this.activity;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// WebView reports 0 to 100 and Activity.setProgress takes 0 to 10000, so 37 becomes 3700.
		getActivity().setProgress(newProgress * 100);
	}
}
