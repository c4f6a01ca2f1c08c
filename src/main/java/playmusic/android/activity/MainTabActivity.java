package playmusic.android.activity;

import info.fountainpig.stplay.mv.R;

import tin.app.activitys.ExitActivity;

/**
 * The tab screen: the tabs of MainTabBaseActivity, the tab opened by the intent's action. Back at
 * a tab's root asks to exit.
 */
public class MainTabActivity extends ExitActivity {

	@Override
	public int getLayoutResId() {
		return R.layout.activity_main_tab;
	}

	@Override
	public void onBackPressed() {
		// With no root fragment, or no child left to pop, back asks to exit.
		if (getRootFragment() == null || !getRootFragment().popChildFragment()) {
			showExitDialog();
		}
	}
}
