package common.share.target;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.intent.resolver.ActivityResolver;

import java.io.File;

public class LineShare implements ShareTarget {
	private static LineShare INSTANCE = new LineShare();
	
	private static Uri BASE_URI = Uri.parse("line://msg");

	public static LineShare getInstance() {
		return INSTANCE;
	}
	
	public Uri buildUri(String action, String resource) {
		return buildUri(action, resource, false);
	}
	
	/**
	 * appendPath percent-encodes the resource as one segment, so a b becomes a%20b and a slash
	 * becomes %2F. With encodedPath true the value is added as is, which imageUri relies on so an
	 * absolute file path keeps its slashes as separators.
	 */
	public Uri buildUri(String action, String resource, boolean encodedPath) {
		Uri.Builder builder = BASE_URI.buildUpon().appendPath(action);
		if (encodedPath) {
			builder.appendEncodedPath(resource);
		}
		else {
			builder.appendPath(resource);
		}
		return builder.build();
	}
	
	public Uri textUri(String resource) {
		return buildUri("text", resource);
	}
	
	public Uri imageUri(File imageResource) {
		return buildUri("image", imageResource.getAbsolutePath(), true);
	}
	
	private Intent createViewIntent(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setData(uri);
		return intent;
	}
	
	public Intent createTextIntent(Context context, String content) {
		return createViewIntent(context, textUri(content));
	}

	public Intent createImageIntent(Context context, File imageResource) {
		return createViewIntent(context, imageUri(imageResource));
	}

	@Override
	public boolean isInstalled(Context context) {
		// The dummy text only makes a well-formed probe URI; the filter accepts every activity, so
		// the method returns true whenever the resolver returns a non-null result for the view
		// intent.
		ActivityResolver resolver = new ActivityResolver(context, createTextIntent(context, "dummy"), new ActivityResolver.ActivityFilter() {
			@Override
			public boolean accept(ActivityInfo info) {
				return true;
			}
		});
		return resolver.resolve() != null;
	}
	
}
