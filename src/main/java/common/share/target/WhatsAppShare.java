/*
 * Builds plain-text ACTION_SEND intents pinned to PACKAGE_NAME, and reports the app as installed
 * when such an intent resolves.
 */
package common.share.target;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.intent.resolver.ActivityResolver;

public class WhatsAppShare implements ShareTarget {
	
	private static WhatsAppShare INSTANCE = new WhatsAppShare();
	
	public static WhatsAppShare getInstance() {
		return INSTANCE;
	}
	
	private static final String PACKAGE_NAME = "com.whatsapp";
	
	public Intent createTextIntent(Context context, String content) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// setPackage restricts resolution to that package, so the probe in isInstalled can only
		// match its activities.
		sendIntent.setPackage(PACKAGE_NAME);
		sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		return sendIntent;
	}

	@Override
	public boolean isInstalled(Context context) {
		// Placeholder text is enough, because intent resolution depends on action, type and
		// package, not on the extra.
		ActivityResolver resolver = new ActivityResolver(context, createTextIntent(context, "dummy"), new ActivityResolver.ActivityFilter() {
			@Override
			public boolean accept(ActivityInfo info) {
				return true;
			}
		});
		return resolver.resolve() != null;
	}
}
