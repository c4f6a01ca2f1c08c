/*
 * Builds the main tabbed screen. onCreate sets up the window progress spinner and the parent's tab
 * host, then setupTabs adds each tab and appends its intent action to tabActions at the same
 * position as its tab index. That parallel list is the shared state. It picks the starting tab
 * from the launching intent's action, hides the dashboard and the two settings tabs, and finds the
 * playing tab that gets its own click listener. Subclasses can override setupTabs,
 * getDefaultTabIndex and getTabClickListener. onDestroy detaches listeners and tags from every tab
 * view before the parent tears down the host.
 */
package playmusic.android.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TabWidget;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.List;

import playmusic.android.app.AnalyticsHost;
import playmusic.android.fragment.PlayHistoryFragment;
import playmusic.android.fragment.PlaylistFragment;
import playmusic.android.fragment.SearchFragment;
import playmusic.android.fragment.SettingsFragment;
import playmusic.android.fragment.itunes.GenreListFragment;
import playmusic.android.fragment.itunes.RankingFragment;
import playmusic.android.fragment.nicovideo.LoginFragment;

public abstract class MainTabBaseActivity  extends TabFragmentActivity {

	/**
	 * Tab tags passed to addTab; they also key the parent's tab map, so a reused tag replaces the
	 * earlier tab's entry there.
	 */
	public static final String dashboardTab = "dashboard";

	public static final String rankingTab = "ranking";
	public static final String searchTab = "search";

	public static final String categoryTab = "category";

	public static final String playlistTab = "playlist";
	public static final String historyTab = "history";

	public static final String settingsTab = "settings";

	public static final String nicovideoSettingsTab = "nicovideoSettings";
	public static final String playingTab = "playing";

	private static final String TAG = MainTabBaseActivity.class.getSimpleName();

	protected TabWidget tabWidget;
	/**
	 * Intent actions in tab order: entry i belongs to tab index i in the widget, so each action
	 * must be added right after its addTab call and never reordered.
	 */
	protected List<String> tabActions = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this runs ahead of
		// super.onCreate; the spinner starts hidden.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminateVisibility(false);

		super.onCreate(savedInstanceState);
		// Must run before setupTabs, because addTab needs the tab map and host created here; no
		// external tab listener is passed.
		setupTabHost(R.id.realtabcontent, null);

		setupTabs();

		String action = getIntent().getAction();
		Log.w(TAG,"onCreate: action=" + action);
		// An action that no tab registered, such as a plain launcher start, gives -1, so the
		// default tab is selected instead.
		int index = tabActions.indexOf(action);
		this.setCurrentTab(index == -1 ? getDefaultTabIndex() : index);
	}

	protected int getDefaultTabIndex() {
		// Ranking is the fourth tab added in setupTabs, so this gives 3; if a subclass leaves that
		// tab out it returns -1.
		return this.tabActions.indexOf("playmusic.action.RANKING");
	}

	protected void setupTabs() {
		Resources res = getResources();
		
		// The dashboard's fragment class and arguments come from the application object, which
		// must implement AnalyticsHost for this cast to succeed.
		AnalyticsHost.AppComponents components = ((AnalyticsHost) getApplication()).getAppComponents();
		addTab(dashboardTab, "Dashboard", components.fragmentClass, components.arguments);
		tabActions.add("playmusic.action.DASHBOARD");

		addTab(settingsTab, "Settings", SettingsFragment.class, new Bundle());
		tabActions.add("playmusic.action.SETTINGS");

		addTab(nicovideoSettingsTab, "NicovideoSettings", LoginFragment.class, new Bundle());
		tabActions.add("playmusic.action.NICOVIDEO_SETTINGS");

		// Ranking
		Bundle rankingArg = new Bundle();
		// None of these argument keys may be root_fragment, because addTab rejects that reserved
		// key.
		rankingArg.putInt("type", 0);
		rankingArg.putBoolean("useFragment", true);
		rankingArg.putBoolean("setTitle", true);
		addTab(rankingTab, getString(R.string.menu_home),
				RankingFragment.class, rankingArg);
		tabActions.add("playmusic.action.RANKING");

		// Search
		Bundle arg = new Bundle();
		arg.putBoolean("useFragment", true);
		arg.putBoolean("setTitle", true);

		addTab(searchTab, getString(R.string.menu_search), SearchFragment.class, arg);
		tabActions.add("playmusic.action.SEARCH");

		// Category
		addTab(categoryTab, getString(R.string.menu_ranking),
				GenreListFragment.class,
				new Bundle());// use category as genre ranking
		tabActions.add("playmusic.action.CATEGORY");

		// Playlist
		Bundle playlists = new Bundle();
		playlists.putBoolean("useFragment", true);
		playlists.putBoolean("setTitle", true);
		addTab(playlistTab, getString(R.string.menu_playlist),
				PlaylistFragment.class, playlists);
		tabActions.add("playmusic.action.PLAYLIST");

		// The history tab exists only when this resource flag is true, and it is then the last
		// tab; otherwise its action is absent from tabActions.
		if (res.getBoolean(R.bool.capabilities__play_history_tab)) {
			Bundle playHistoryArg = new Bundle();
			playHistoryArg.putBoolean("setTitle", true);
			addTab(historyTab, getString(R.string.menu_play_history),
					PlayHistoryFragment.class, playHistoryArg);
			tabActions.add("playmusic.action.PLAY_HISTORY");
		}

		// These tabs stay in the host and can still be opened through their intent action; only
		// their indicators are removed from the strip.
		String[] hideActions = { "playmusic.action.DASHBOARD",
				"playmusic.action.SETTINGS", "playmusic.action.NICOVIDEO_SETTINGS" };
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		for (String hideAction : hideActions) {
			int hideIndex = tabActions.indexOf(hideAction);
			if(hideIndex != -1){
				// The widget child index equals the tabActions index, so the action's position
				// finds the right indicator.
				tabWidget.getChildTabViewAt(hideIndex).setVisibility(View.GONE);
			}
		}
		// Each tab that receives a listener also gets its action string as the view tag, looked up
		// by the same shared index.
		int childCount = tabWidget.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View tabView = tabWidget.getChildTabViewAt(i);
			OnClickListener listener = getTabClickListener(i);
			if (listener != null) {
				tabView.setOnClickListener(listener);
				tabView.setTag(tabActions.get(i));
			}
		}
	}

	protected OnClickListener getTabClickListener(int position) {
		Log.w(TAG,"getTabOnClickListener posision:" + position);
		// No tab added in this class registers the playing action, so the base version returns
		// null for every position unless a subclass adds that tab.
		int playingIndex = tabActions.indexOf("playmusic.action.PLAYING");
		return playingIndex>= 0 && position == playingIndex ? playingTabClickListener
				: null;
	}

	/**
	 * Set as the indicator's click listener, it takes the place of the widget's own handler, so
	 * tapping opens the video player activity instead of switching tabs.
	 */
	private OnClickListener playingTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = VideoPlayActivity.createViewIntent(getApplicationContext());
			startActivity(intent);
		}
	};

	@Override
	public void onDestroy() {
		// Clearing listeners and tags before super.onDestroy drops the references the tab views
		// hold to this activity; tabWidget is assigned in setupTabs.
		int childCount = tabWidget.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View tabView = tabWidget.getChildTabViewAt(i);
			tabView.setOnClickListener(null);
			tabView.setOnTouchListener(null);
			tabView.setTag(null);
		}
		super.onDestroy();
	}
}
