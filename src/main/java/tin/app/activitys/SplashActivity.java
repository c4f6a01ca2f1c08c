/*
 * Concrete splash: opens MainTabActivity when the show_tabs_in_dashboard resource is true,
 * otherwise DashboardActivity.
 */
package tin.app.activitys;

import android.content.Intent;

import info.fountainpig.stplay.mv.R;

import app.splash.SplashBaseActivity;
import playmusic.android.activity.DashboardActivity;
import playmusic.android.activity.MainTabActivity;

public class SplashActivity extends SplashBaseActivity {
    @Override
    public void launchNext() {
		Class<?> cls = getResources().getBoolean(R.bool.capabilities__show_tabs_in_dashboard) ?
				MainTabActivity.class : DashboardActivity.class;
		// activity is set to this splash in the base class's onCreate.
		startActivity(new Intent(activity, cls));
    }
}
