/*
 * Hosts one lazily created RootFragment per tab, while the TabHost itself only gets empty
 * placeholder views. setupTabHost must run first: it creates the tab map and registers this class
 * as the tab change listener. addTab then stores each tab's fragment class name and arguments
 * under its tag. On each tab change the previous fragment is hidden, and the new tab's
 * RootFragment is either created and added to the container or shown again, so every tab keeps its
 * state. Back presses and activity results go to the current tab's RootFragment.
 */
package playmusic.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import playmusic.android.fragment.RootFragment;
import tin.app.activitys.BannerActivity;

public abstract class TabFragmentActivity extends BannerActivity implements
		TabHost.OnTabChangeListener {
	/**
	 * arguments bundle key which reserved for holding pushed fragment class
	 * name
	 */
	public static final String rootFragmentKey = "root_fragment";

	/**
	 * Per-tab record: fragment stays null until the tab is first selected, and className names the
	 * class the RootFragment is given to host.
	 */
	private class TabInfo {

		private Fragment fragment;
		private String className;
		private Bundle arguments;

		TabInfo(String className, Bundle arguments) {
			this.className = className;
			this.arguments = arguments;
		}
	}

	private int containerId;
	private TabHost.OnTabChangeListener externalTabListener;
	/**
	 * Keyed by tab tag; currentTab points at the entry whose fragment is visible.
	 */
	private Map<String, TabInfo> tabs;
	private TabInfo currentTab;
	protected TabHost tabHost;

	@Override
	public void onBackPressed() {
		// Back first lets the current tab pop its own child fragment stack; the activity handles
		// it only when nothing was popped or no tab is selected.
		if (getRootFragment() == null || !getRootFragment().popChildFragment()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCodeが0xFFFFを超えるとroot fragmentを検索する実装が正しくなくなる。
		int key = 0xFFFF & requestCode;
		// Only the low 16 bits are passed on, so 0x10005 arrives as 5; the result always goes to
		// the current tab's root fragment.
		getRootFragment().onActivityResult(key, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tabHost = null;
	}

	@Override
	public void onTabChanged(String tabId) {
		Log.w("Tab","onTabChanged+tabId:"+tabId);
		
		TabInfo newTab = tabs.get(tabId);

		// Reselecting the current tab skips the transaction, but the external listener is still
		// notified below.
		if (currentTab != newTab) {
			FragmentTransaction trx = getSupportFragmentManager()
					.beginTransaction();
			if (currentTab != null) {
				trx.hide(currentTab.fragment);
			}

			// The fragment the manager reports for the container is hidden as well, which covers
			// one not tracked in the tab map.
			Fragment frag = getSupportFragmentManager().findFragmentById(
					containerId);
			if (frag != null) {
				trx.hide(frag);
			}

			// Fragments are added once and afterwards only shown or hidden, never removed, so each
			// tab keeps its state while hidden.
			if (newTab.fragment == null) {
				newTab.fragment = createTabFragment(newTab);
				trx.add(containerId, newTab.fragment);
			} else {
				trx.show(newTab.fragment);
			}

			currentTab = newTab;
			trx.commit();
		}

		if (null != externalTabListener) {
			externalTabListener.onTabChanged(tabId);
		}
	}

	protected void setupTabHost(int containerId,
			TabHost.OnTabChangeListener externalTabListener) {
		this.containerId = containerId;
		this.externalTabListener = externalTabListener;

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found by id needs setup() before any tab is added.
		tabHost.setup();

		tabs = new HashMap<String, TabInfo>();
		// The listener is registered before any tab exists, so when TabHost selects the first
		// added tab, onTabChanged already runs and creates that tab's fragment.
		tabHost.setOnTabChangedListener(this);
	}

	protected void addTab(String tag, String title, Class<? extends Fragment> clz) {
		addTabSpec(tag, null, title, clz, new Bundle());
	}

	protected void addTab(String tag, View custom, Class<? extends Fragment> clz) {
		addTabSpec(tag, custom, null, clz, new Bundle());
	}

	protected void addTab(String tag, String title, Class<? extends Fragment> clz,
			Bundle arguments) {
		addTabSpec(tag, null, title, clz, arguments);
	}

	protected void addTab(String tag, View custom, Class<? extends Fragment> clz,
			Bundle arguments) {
		addTabSpec(tag, custom, null, clz, arguments);
	}

	private void addTabSpec(String tag, View custom, String title,
			Class<? extends Fragment> clz, Bundle arguments) {
		// ensure tag not used
		if (arguments != null && arguments.containsKey(rootFragmentKey)) {
			// root_fragment is reserved because createTabFragment writes the class name under that
			// key and would overwrite a caller's value.
			throw new IllegalArgumentException("arguments bundle key of the '"
					+ rootFragmentKey + "' is invalid");
		}

		// The same tag serves as the TabHost spec tag and the map key, which is how onTabChanged
		// finds this entry.
		tabs.put(tag, new TabInfo(clz.getName(), arguments));
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		if (custom != null) {
			tabSpec.setIndicator(custom);
		}
		// When both a view and a title are given, the title indicator is set last and wins.
		if (title != null) {
			tabSpec.setIndicator(title);
		}
		// The host only receives an empty View; the visible content is the fragment placed in
		// containerId.
		tabSpec.setContent(new DummyTabContentFactory(this));
		tabHost.addTab(tabSpec);
	}

	private static class DummyTabContentFactory implements
			TabHost.TabContentFactory {
		private final Context context;

		DummyTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			return new View(context);
		}
	}

	/**
	 * Writes into the tab's stored bundle itself, so that bundle keeps root_fragment after the
	 * first use.
	 */
	private Fragment createTabFragment(TabInfo tabInfo) {
		// add constant argument
		tabInfo.arguments.putString(rootFragmentKey, tabInfo.className);

		RootFragment fragment = new RootFragment();
		fragment.setArguments(tabInfo.arguments);
		return fragment;
	}

	/**
	 * Tabに含まれるFragmentを取得する
	 */
	public RootFragment getRootFragment() {
		// Null until a tab has been selected.
		return currentTab == null ? null : (RootFragment) currentTab.fragment;
	}

	/**
	 * Tabの被Fragmentを取得する
	 */
	public Fragment getCurrentFragment() {
		RootFragment rootNavigation = getRootFragment();
		return rootNavigation.getCurrentFragment();
	}

	public void setCurrentTab(int index) {
		// Going through TabHost fires onTabChanged when the index changes, which performs the
		// fragment swap.
		tabHost.setCurrentTab(index);
	}

	public int getCurrentTab(){
		return tabHost.getCurrentTab();
	}
}
