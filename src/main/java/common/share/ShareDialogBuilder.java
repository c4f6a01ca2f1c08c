/*
 * Builds a list dialog of share options in which each label is paired with a Runnable in a
 * ChoiceList, and a click runs the matching action. Subclasses supply the text, URL, hashtags and
 * how to open a URL or start an intent; the builder only decides which options appear and in what
 * order. The LineShare and WhatsAppShare options appear only when those apps are installed, and
 * the web and system-share options always follow them.
 */
package common.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import common.share.target.LineShare;
import common.share.target.WhatsAppShare;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder class for creating platform specific share dialogs.
 */
abstract public class ShareDialogBuilder {

	public AlertDialog createShareDialog(final Context context) {
		final ChoiceList<Runnable> choices = new ChoiceList<Runnable>();
		// Installation is checked when the dialog is built, not when an option is clicked.
		if (LineShare.getInstance().isInstalled(context)) {
			choices.add(new Runnable() {
				@Override
				public void run() {
					Intent intent = LineShare.getInstance().createTextIntent(context, getShareText(ShareChannel.Line));
					startShare(intent);
				}
				
			}, context.getString(R.string.share_action_line));
		}

		if (WhatsAppShare.getInstance().isInstalled(context)) {
			choices.add(new Runnable() {
				@Override
				public void run() {
					Intent intent = WhatsAppShare.getInstance().createTextIntent(context, getShareText(ShareChannel.WhatsApp));
					startShare(intent);
				}
				
			}, context.getString(R.string.share_action_whatsapp));
		}

		choices.add(new Runnable() {
			@Override
			public void run() {
				// text, url and hashtags are added as encoded query parameters and are fetched
				// from the subclass only when the option is clicked.
				openUrl(Uri.parse("https://twitter.com/intent/tweet").buildUpon()
						.appendQueryParameter("text", getShareText(ShareChannel.Twitter))
						.appendQueryParameter("url", getShareUrl())
						.appendQueryParameter("hashtags", getHashtags())
						.build());
			}
		}, context.getString(R.string.share_action_twitter));

		choices.add(new Runnable() {
			@Override
			public void run() {
				openUrl(Uri.parse("http://www.facebook.com/sharer/sharer.php").buildUpon()
						.appendQueryParameter("u", getShareText(ShareChannel.FacebookSharer))
						.build());
			}
		}, context.getString(R.string.share_action_facebook));

		choices.add(new Runnable() {
			@Override
			public void run() {
				// The plain-text ACTION_SEND goes through createChooser, which leaves this app
				// itself out of the offered targets.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(android.content.Intent.EXTRA_TEXT, getShareText(ShareChannel.Others));
			    Intent chooser = createChooser(context, intent, context.getString(R.string.share_choose_application));
			    startShare(chooser);
			}
		}, context.getString(R.string.share_action_other_app));

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setCancelable(true)
				.setTitle(R.string.share_with)
				.setItems(choices.getLabels(), new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the row position; it matches the index add returned, because
						// labels and runnables were added in the same order.
						choices.get(which).run();
					}
				})
				.create();
		
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	protected abstract void openUrl(Uri uri);

	protected abstract String getShareText(ShareChannel channel);

	protected abstract String getShareUrl();

	protected abstract String getHashtags();

	protected abstract void startShare(Intent intent);

	/**
	 * Queries every activity able to handle the intent and copies the intent once for each other
	 * package with setPackage. The first copy becomes the chooser's main intent and the rest go in
	 * EXTRA_INITIAL_INTENTS. For example, with three handlers of which one is this app, the
	 * chooser gets one copy as its main intent and one as an extra. When nothing resolves, the
	 * plain intent is returned unchanged.
	 */
	private Intent createChooser(Context context, Intent intent, String title) {
		String myPackageName = context.getApplicationContext().getPackageName();
		List<Intent> otherApps = new ArrayList<Intent>();
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0 /* flags */);
		if (!activities.isEmpty()) {
			for (ResolveInfo info : activities) {
				if (!info.activityInfo.packageName.equalsIgnoreCase(myPackageName)) {
					Intent targetIntent = new Intent(intent);
					targetIntent.setPackage(info.activityInfo.packageName);
					otherApps.add(targetIntent);
				}
			}
		
			Intent chooserIntent = Intent.createChooser(otherApps.remove(0), title);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherApps.toArray(new Parcelable[]{}));
			return chooserIntent;
		}
		else {
			return intent;
		}
	}
}
