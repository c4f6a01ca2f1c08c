/*
 * Shows the start fragment that the application names, with its arguments, inside the shared
 * activity_ranking layout.
 */
package playmusic.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import info.fountainpig.stplay.mv.R;

import playmusic.android.app.AnalyticsHost;
import tin.app.activitys.BannerActivity;

/**
 * The dashboard without tabs: shows the application's start fragment in frame_content.
 */
public class DashboardActivity extends BannerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the FragmentManager restores the fragment itself, so adding it again
		// would give two copies.
		if (savedInstanceState == null) {
			// The application class must implement AnalyticsHost, or this cast fails.
			AnalyticsHost.AppComponents components = ((AnalyticsHost) getApplication()).getAppComponents();
			Fragment fragment = Fragment.instantiate(this, components.fragmentClass.getName(), components.arguments);
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_content, fragment).commit();
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_ranking;
	}
}
