/*
 * Shows the URL given as the intent's data in the layout's web view, with a button that closes the
 * screen; with no data it finishes at once.
 */
package playmusic.android.activity.ads;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import info.fountainpig.stplay.mv.R;

public class SimpleWebViewActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		// super.onCreate has already built the web view, so this check only skips the button setup
		// and the page load.
		if (intent == null || intent.getData() == null) {
			finish();
			return;
		}
		Button proceed = (Button)findViewById(R.id.finish);
		proceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}

		});
		getWebView().loadUrl(intent.getData().toString());

	}

	@Override
	public int getLayoutResId() {
		return R.layout.webview;
	}

	@Override
	protected WebView createWebView() {
		// findViewById relies on the layout already being in place when the parent's onCreate
		// calls this.
		return (WebView) findViewById(R.id.webview);
	}
}
