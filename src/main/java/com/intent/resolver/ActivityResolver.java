package com.intent.resolver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

/**
 * Finds an installed activity that can take an intent and that the filter accepts.
 */
public class ActivityResolver {

	public interface ActivityFilter {
		boolean accept(ActivityInfo info);
	}

	private Context context;
	private Intent intent;
	private ActivityFilter filter;

	public ActivityResolver(Context context, Intent intent, ActivityFilter filter) {
		this.context = context;
		this.intent = intent;
		this.filter = filter;
	}

	/**
	 * Returns the first accepted activity, or null when there is none.
	 */
	public ActivityInfo resolve() {
		// Flags 0 do not restrict the list to CATEGORY_DEFAULT activities. The first match in the
		// package manager's order wins, so the filter alone chooses among several.
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
			if (filter.accept(info.activityInfo)) {
				return info.activityInfo;
			}
		}
		return null;
	}
}
