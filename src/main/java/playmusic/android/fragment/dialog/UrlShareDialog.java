package playmusic.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockDialogFragment;

import info.fountainpig.stplay.mv.R;

import common.share.ShareDialogBuilder;
import common.share.ShareChannel;
import playmusic.android.activity.ads.SimpleWebViewActivity;

/**
 * Dialog that shares a title and url through the common share builder. Links open in the in-app
 * WebView activity.
 */
public class UrlShareDialog extends SherlockDialogFragment {
	public static final String ARG_TITLE = "title";
	public static final String ARG_URL = "url";
	
	/**
	 * Create a dialog that provides link sharing functionality.
	 */
	public static UrlShareDialog newInstance(String title, String url) {
		UrlShareDialog instance = new UrlShareDialog();
		Bundle arguments = new Bundle();
		arguments.putString(ARG_TITLE, title);
		arguments.putString(ARG_URL, url);
		instance.setArguments(arguments);
		return instance;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//get url and title
		Bundle arguments = getArguments();
		String title = arguments.getString(ARG_TITLE);
		String url = arguments.getString(ARG_URL);
		
		//create the dialog
		ShareDialogBuilder shareBuilder = new ShareHandler(title, url);
		Dialog dialog = shareBuilder.createShareDialog(getActivity());
		
		return dialog;
	}
	
	/**
	 * A share helper class for dealing with common share operations.
	 */
	private class ShareHandler extends ShareDialogBuilder {
		public ShareHandler(String title, String url) {
			this.title = title;
			this.url = url;
		}
		
		@Override
		protected String getShareUrl() {
			return url;
		}

		@Override
		protected String getHashtags() {
			return "";
		}
		
		/**
		 * Title and url of the shared link.
		 */
		private String title;
		private String url;
		
		/**
		 * Get the share text for the given share target.
		 */
		@Override
		protected String getShareText(ShareChannel social) {
			String shareText;
			// The Facebook target gets only the url, or an empty string if there is no url.
			if (social == ShareChannel.FacebookSharer) {
				shareText = !TextUtils.isEmpty(url) ? url : "";
			} else {
				// Other targets get the optional title line followed by the app name, a space and
				// the url; Twitter takes the url as its own parameter, so its text ends at the space.
				StringBuilder stringBuilder = new StringBuilder();
				if (!TextUtils.isEmpty(title)) {
					stringBuilder.append(title);
					stringBuilder.append('\n');
				}
				shareText = stringBuilder
					.append(UrlShareDialog.this.getString(R.string.app_name))
					.append(' ')
					.append(social == ShareChannel.Twitter || url == null ? "" : url)
					.toString();
			}
			return shareText;
		}
		
		@Override
		protected void startShare(Intent shareIntent) {
			// If no app can handle the share intent, it is ignored and nothing is shown.
			try {
				UrlShareDialog.this.startActivity(shareIntent);
			} catch (ActivityNotFoundException e) {}
		}

		@Override
		protected void openUrl(Uri uri) {
			Activity activity = UrlShareDialog.this.getActivity();
			Intent viewIntent = buildViewIntent(activity, uri);
			activity.startActivity(viewIntent);
		}
		
		/**
		 * Build an Intent for launching a WebView.
		 */
		private Intent buildViewIntent(Context context, Uri uri) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
			// Setting the class makes the intent explicit, so the uri always opens in
			// SimpleWebViewActivity and not in an outside browser.
			viewIntent.setClass(context, SimpleWebViewActivity.class);
			
			return viewIntent;
		}
	}
}
