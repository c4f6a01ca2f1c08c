/*
 * Base for screens that show a web page. onCreate reads the intent's data URL, asks the subclass
 * for its web view, and configures that view's clients and settings. Cookie syncing runs only
 * between onResume and onPause. URLs containing twitter or facebook get the client from
 * createWebViewClient, and all others get an intercepting client. Back goes through the page
 * history before closing.
 */
package playmusic.android.activity.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvefen.webview.client.InterceptingWebViewClient;
import com.solvefen.webview.client.ProgressChromeClient;

import tin.app.activitys.BannerActivity;

public abstract class WebViewActivity extends BannerActivity {
	private	WebView webView;
	/**
	 * Stays empty when the intent has no data, which sends configureWebView to the intercepting
	 * client.
	 */
	private String url = "";

	protected WebView getWebView(){
		return webView;
	}

	abstract protected WebView createWebView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be requested before super.onCreate adds any content.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		// The instance must exist before onResume calls getInstance.
		CookieSyncManager.createInstance(this);
		Intent i = this.getIntent();
		if(i.getData() != null){
			url = i.getData().toString(); 
		}
		// Runs after super.onCreate, so a subclass can look the view up in its layout.
		webView = createWebView();
		configureWebView(webView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}
	/**
	 * Keeps the owning activity for subclasses and changes no loading behaviour of WebViewClient.
	 */
	public static class ActivityWebViewClient extends
			WebViewClient {
		private Activity activity;

		public ActivityWebViewClient(Activity activity) {
			this.activity = activity;
		}

		protected Activity getActivity() {
			return this.activity;
		}


	}

	protected WebViewClient createWebViewClient() {
		return new ActivityWebViewClient(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(WebView webView) {
		//twitterリンクはここを通す
		if(url.matches(".*twitter.*") || url.matches(".*facebook.*")){
			webView.setWebViewClient(createWebViewClient());
		}else{
			WebViewClient webViewClient = InterceptingWebViewClient
					.createClient(this);
			webView.setWebViewClient(webViewClient);
		}
		webView.setWebChromeClient(new ProgressChromeClient(this));

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(android.webkit.WebSettings.PluginState.ON);
		settings.setAllowFileAccess(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setBuiltInZoomControls(true);
	}

	@Override
	public void onBackPressed() {
		// Back moves through the web view's page history first and closes the activity only when
		// there is no earlier page.
		if (getWebView().canGoBack()) {
			getWebView().goBack();
		} else {
			this.finish();
		}

	}
}
