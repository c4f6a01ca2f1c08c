/*
 * Search screen made of a search box, a video source picker and a form with a video/channel radio
 * group and three filter spinners; results go into the child container frame_content. Each source
 * gets a SearchTab, cached by source key, that decides which controls are visible and how the
 * result fragment is built. showSelectedTab is the shared path: it runs on source change, on radio
 * change, on spinner change after the first event, and on query submit. When the keyword history
 * capability is on, a loader keeps a cursor of past keywords, newest first, for the history
 * dialog, and each submitted query is saved.
 */
package playmusic.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;

import info.fountainpig.stplay.mv.R;

import java.util.HashMap;
import java.util.Map;

import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.helper.SearchKeywordHelper;
import playmusic.android.helper.VideoSourcePicker;
import playmusic.android.helper.VideoSources;
import playmusic.android.model.KeyLabel;
import playmusic.android.provider.SearchKeywordContentProvider;
import playmusic.android.widget.OptionItem;

public class SearchFragment extends TrackedFragment implements AdapterView.OnItemSelectedListener, 
		RadioGroup.OnCheckedChangeListener, SearchView.OnQueryTextListener, VideoSourcePicker.SourceSelectionListener {
	
	/**
	 * Forwarded only to the channel search result fragment.
	 */
	public static final String USE_FRAGMENT_KEY = "useFragment";
	public static final String SET_TITLE_KEY = "setTitle";
	
	private static final String TAG = SearchFragment.class.getSimpleName();
	private VideoSourcePicker sourcePicker;
	private LinearLayout formLayout;
	private RadioGroup searchTypeGroup;
	private Spinner sortBySpinner;
	private Spinner uploadDateSpinner;
	private Spinner durationSpinner;
	
	private LinearLayout filterLayout;
	private SearchView searchView;
	private Button keywordHistoryButton;
	private Button searchButton;
	/**
	 * Adapters from the layout, captured in onCreateView; BaseSearchTab.bindSpinners restores them
	 * after NicoVideoTab has swapped in its own.
	 */
	private SpinnerAdapter sortByAdapter;
	private SpinnerAdapter uploadDateAdapter;
	private SpinnerAdapter durationAdapter;
	/**
	 * Set by the loader callbacks and null before the first load or after a reset; while it is
	 * null the history button does nothing.
	 */
	private Cursor keywordCursor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		if (getResources().getBoolean(
				R.bool.capabilities__keyword_history)) {
			// Loader id 1 is started only when the capability is on; the same check controls
			// whether the history button is visible.
			getLoaderManager().initLoader(1, new Bundle(), loaderCallbacks);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);

		searchView = (SearchView)view.findViewById(R.id.search_view);
		searchView.setOnQueryTextListener(this);
		formLayout = (LinearLayout)view.findViewById(R.id.layout_search_form);
		// The form stays hidden until showSelectedTab finds a tab for the selected source.
		formLayout.setVisibility(View.GONE);
		
		sourcePicker = new VideoSourcePicker(getActivity());
		sourcePicker.bindView(view);
		sourcePicker.setListener(this);
		
		sortBySpinner = (Spinner)view.findViewById(R.id.spinner_sortby);
		// Each spinner starts unfocusable so that onItemSelected skips its first selection event.
		sortBySpinner.setFocusable(false);
		sortBySpinner.setOnItemSelectedListener(this);
		// The adapter is captured here before any tab can replace it.
		sortByAdapter = sortBySpinner.getAdapter();
		
		uploadDateSpinner = (Spinner)view.findViewById(R.id.spinner_upload_date);
		uploadDateSpinner.setFocusable(false);
		uploadDateSpinner.setOnItemSelectedListener(this);
		uploadDateAdapter = uploadDateSpinner.getAdapter();
		
		durationSpinner = (Spinner)view.findViewById(R.id.spinner_duration);
		durationSpinner.setFocusable(false);
		durationSpinner.setOnItemSelectedListener(this);
		durationAdapter = durationSpinner.getAdapter();
		
		filterLayout = (LinearLayout)view.findViewById(R.id.layout_filter);
		
		searchTypeGroup = (RadioGroup)view.findViewById(R.id.segmented_control_type);
		searchTypeGroup.setOnCheckedChangeListener(this);
		// Checking a button here fires onCheckedChanged(), which shows the first tab;
		// sourcePicker must already be bound at this point.
		searchTypeGroup.check(R.id.button_type_video);
		
		keywordHistoryButton = (Button)view.findViewById(R.id.button_keyword_history);
		keywordHistoryButton.setVisibility(
				getResources().getBoolean(R.bool.capabilities__keyword_history) ? 
				View.VISIBLE : View.GONE);
		keywordHistoryButton.setOnClickListener(buttonClickListener);
		searchButton = (Button)view.findViewById(R.id.button_search);
		searchButton.setOnClickListener(buttonClickListener);
		
		updateTitle();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Assumes onCreateView ran; the picker is unbound and cleared together with the view.
		sourcePicker.unbind();
		sourcePicker = null;
		super.onDestroyView();
	}

	
	private void updateTitle() {
		ActionBar actionBar = null;
		if (getSherlockActivity() != null) {
			actionBar = getSherlockActivity().getSupportActionBar();
		}
		if (getArguments().getBoolean(SET_TITLE_KEY, false) && actionBar != null) {
			actionBar.setTitle(R.string.menu_search);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated before calling super, and then the title is reapplied.
		inflater.inflate(R.menu.fragment_search, menu);
		super.onCreateOptionsMenu(menu, inflater);
		
		updateTitle();
	}

	private void showSelectedTab() {
		// Looks up the tab for the current source key, creating it on first use, then shows it
		// and, if a query is present, builds results.
		KeyLabel source = sourcePicker.getSelectedSource();
		SearchTab tab = tabCache.get(source.key);
		if (tab == null) {
			tab = createTab(source);
			// createTab can return null for a source it does not recognise; that null is cached
			// too, so the lookup misses again and createTab is retried on the next call, while
			// nothing is shown.
			tabCache.put(source.key, tab);
		}
		if (tab != null) {
			formLayout.setVisibility(View.VISIBLE);
			tab.show();
			
			// Show results if there is search query.
			if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())) {
				// The fragment is built from the current query and spinner values and replaces the
				// old results with no back-stack entry.
				Fragment fragment = tab.createFragment();
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.replace(R.id.frame_content, fragment);
				ft.commit();
			}
		}
		
	}

	/**
	 * Uses option adapters built from its own resource arrays in place of the layout adapters, and
	 * shows all three filter spinners.
	 */
	private class NicoVideoTab extends BaseSearchTab {
		private ArrayAdapter<OptionItem> sortOptions;
		private ArrayAdapter<OptionItem> timeOptions;
		private ArrayAdapter<OptionItem> durationOptions;

		@Override
		public void show() {
			super.show();
			sortBySpinner.setVisibility(View.VISIBLE);
			uploadDateSpinner.setVisibility(View.VISIBLE);
			durationSpinner.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void bindSpinners() {
			// Each adapter is created once per tab instance and reused, since the tab stays in
			// tabCache.
			if (sortOptions == null) {
				sortOptions = OptionItem.createSpinnerAdapter(getActivity(), 
						R.array.nicovideo_sort_option_labels, R.array.nicovideo_sort_option_values);
			}
			if (timeOptions == null) {
				timeOptions = OptionItem.createSpinnerAdapter(getActivity(), 
						R.array.nicovideo_time_option_labels, R.array.nicovideo_time_option_values);
			}
			if (durationOptions == null) {
				durationOptions = OptionItem.createSpinnerAdapter(getActivity(), 
						R.array.nicovideo_duration_option_labels, R.array.nicovideo_duration_option_values);
			}
			
			// The adapter is swapped only if it differs, and the spinner is made unfocusable first
			// so the selection event from the new adapter is skipped instead of rebuilding
			// results.
			if (sortBySpinner.getAdapter() != sortOptions) {
				sortBySpinner.setFocusable(false);
				sortBySpinner.setAdapter(sortOptions);
			}
			if (uploadDateSpinner.getAdapter() != timeOptions) {
				uploadDateSpinner.setFocusable(false);
				uploadDateSpinner.setAdapter(timeOptions);
			}
			if (durationSpinner.getAdapter() != durationOptions) {
				durationSpinner.setFocusable(false);
				durationSpinner.setAdapter(durationOptions);
			}
		}
		
		@Override
		public Fragment createFragment() {
			String query = searchView.getQuery().toString();
			String sortBy = getSortValue();
			String uploadDate = getUploadDateValue();

			// The argument order is query, sort, duration, upload date.
			NicoVideoListFragment fragment =
					NicoVideoListFragment.newInstance(query, sortBy, 
							getDurationValue(), uploadDate);
			trackScreen("VideoSearchResult");
			return fragment;
		}
	}
	
	/**
	 * Tab for the YouTube source: the radio group chooses between video and channel search, and
	 * the filter spinners appear only for video search.
	 */
	private class VideoOrChannelTab extends BaseSearchTab {
		@Override
		public void show() {
			super.show();
			searchTypeGroup.setVisibility(View.VISIBLE);
			if (isVideoTypeSelected()) {
				sortBySpinner.setVisibility(View.VISIBLE);
				durationSpinner.setVisibility(View.VISIBLE);
				uploadDateSpinner.setVisibility(View.VISIBLE);
			} else {
				sortBySpinner.setVisibility(View.GONE);
				durationSpinner.setVisibility(View.GONE);
				uploadDateSpinner.setVisibility(View.GONE);
			}
		}
		
		@Override
		public Fragment createFragment() {
			String query = searchView.getQuery().toString();
			TrackedFragment fragment = null;
			if (isVideoTypeSelected()) {
				String sortBy = getSortValue();
				String uploadDate = getUploadDateValue();
				fragment = YouTubeVideoListFragment.newSearchInstance(query, sortBy, 
						getDurationValue(), uploadDate);
				trackScreen("VideoSearchResult");
			} else {
				// Channel search receives the query and the useFragment flag only, so the spinner
				// values are ignored.
				fragment = ChannelSearchFragment.newInstance(query, 
						getArguments().getBoolean(USE_FRAGMENT_KEY, false));
				trackScreen("ChannelSearchResult");
			}
			return fragment;
		}
		
		private boolean isVideoTypeSelected() {
			return searchTypeGroup.getCheckedRadioButtonId() == R.id.button_type_video;
		}
	}

	/**
	 * Shows the sort and upload date spinners only; createFragment still reads the hidden duration
	 * spinner's current selection.
	 */
	private class RelevantVideoTab extends BaseSearchTab {
		@Override
		public void show() {
			super.show();
			sortBySpinner.setVisibility(View.VISIBLE);
			uploadDateSpinner.setVisibility(View.VISIBLE);
		}
		
		@Override
		public Fragment createFragment() {
			String query = searchView.getQuery().toString();
			String sortBy = getSortValue();
			String uploadDate = getUploadDateValue();
			DailymotionVideoListFragment fragment = DailymotionVideoListFragment.newInstance(
					query, sortBy, getDurationValue(), uploadDate);
			trackScreen("VideoSearchResult");
			return fragment;
		}
	}
	
	/**
	 * Shared by several sources; it hides the filter row and runs a site-search feed that is
	 * labelled for the source.
	 */
	private class KeywordVideoTab extends BaseSearchTab {
		private KeyLabel source;

		public KeywordVideoTab(KeyLabel source) {
			this.source = source;		
		}
		
		@Override
		public void show() {
			super.show();
			filterLayout.setVisibility(View.GONE);
		}
		
		@Override
		public Fragment createFragment() {
			YouTubeVideoListFragment fragment = YouTubeVideoListFragment.newInstance(
					VideoListFragment.FEED_TYPE_SITE_SEARCH, 
					getVideoQueryLabel(), searchView.getQuery().toString(), null, null, null, null);
			trackScreen("VideoSearchResult");
			return fragment;
		}
		
		/**
		 * Builds the resource name from the source key, so a key k looks up the string
		 * video_query_option_k. getIdentifier gives 0 when no such string exists, and a null
		 * source also leaves the label null.
		 */
		private String getVideoQueryLabel() {
			String label = null;
			if (source != null) {
				String resName = "video_query_option_" + source.key;
				int id = getResources().
						getIdentifier(resName, "string", getActivity().getPackageName());
				if (id > 0) {
					label = getString(id);
				}
			}
			return label;
		}
	}
	
	/**
	 * Base tab that resets control visibility, binds the layout adapters and turns spinner
	 * selections into query values.
	 */
	private abstract class BaseSearchTab implements SearchTab {

		@Override
		public void show() {
			// Resets every control to hidden before subclasses show the ones they use, so nothing
			// stays visible from the previous tab; the filter row is shown again after a keyword tab
			// hid it.
			formLayout.setVisibility(View.VISIBLE);
			filterLayout.setVisibility(View.VISIBLE);
			searchTypeGroup.setVisibility(View.GONE);
			sortBySpinner.setVisibility(View.GONE);
			durationSpinner.setVisibility(View.GONE);
			uploadDateSpinner.setVisibility(View.GONE);
			bindSpinners();
		}


		/**
		 * Puts back the layout adapters captured in onCreateView, undoing NicoVideoTab's swap when
		 * another tab is shown.
		 */
		protected void bindSpinners() {
			if (sortBySpinner.getAdapter() != sortByAdapter) {
				sortBySpinner.setFocusable(false);
				sortBySpinner.setAdapter(sortByAdapter);
			}
			if (durationSpinner.getAdapter() != durationAdapter) {
				durationSpinner.setFocusable(false);
				durationSpinner.setAdapter(durationAdapter);
			}
			if (uploadDateSpinner.getAdapter() != uploadDateAdapter) {
				uploadDateSpinner.setFocusable(false);
				uploadDateSpinner.setAdapter(uploadDateAdapter);
			}
		}
		
		/**
		 * OptionItem adapters give their value directly. The layout adapter is mapped by position,
		 * so position 2 gives "viewCount", and a position outside 0–3 gives null.
		 */
		protected String getSortValue() {
			String sortBy = null;
			Object selectedItem = sortBySpinner.getSelectedItem();
			if (selectedItem instanceof OptionItem) {
				sortBy = ((OptionItem)selectedItem).value;
			} else {
				switch (sortBySpinner.getSelectedItemPosition()) {
				case 0:
					sortBy = "relevance";
					break;
				case 1:
					sortBy = "date";
					break;
				case 2:
					sortBy = "viewCount";
					break;
				case 3:
					sortBy = "rating";
					break;
				}
			}
			
			return sortBy;
		}
		
		/**
		 * Same two-way scheme as getSortValue: position 1 of the layout adapter gives "short", and
		 * any position outside 0–3 gives null.
		 */
		protected String getDurationValue() {
			String value = null;
			Object selectedItem = durationSpinner.getSelectedItem();
			if (selectedItem instanceof OptionItem) {
				value = ((OptionItem)selectedItem).value;
			} else {
				switch (durationSpinner.getSelectedItemPosition()) {
				case 0:
					value = "any";
					break;
				case 1:
					value = "short";
					break;
				case 2:
					value = "medium";
					break;
				case 3:
					value = "long";
					break;
				}
			}
			
			return value;
		}
		
		/**
		 * Same scheme: position 0 of the layout adapter gives "all_time".
		 */
		protected String getUploadDateValue() {
			String value = null;
			Object selectedItem = uploadDateSpinner.getSelectedItem();
			if (selectedItem instanceof OptionItem) {
				value = ((OptionItem)selectedItem).value;
			} else {
				switch (uploadDateSpinner.getSelectedItemPosition()) {
				case 0:
					value = "all_time";
					break;
				case 1:
					value = "today";
					break;
				case 2:
					value = "this_week";
					break;
				case 3:
					value = "this_month";
					break;
				}
			}
			
			return value;
		}
	}
	
	/**
	 * show configures which controls are visible; createFragment builds the result fragment and
	 * records the screen view.
	 */
	private interface SearchTab {
		void show();
		Fragment createFragment(); 
	}
	
	/**
	 * Lives as long as the fragment instance. Tabs reach views only through the outer fields, so a
	 * cached tab still works after the view is rebuilt.
	 */
	private Map<String, SearchTab> tabCache = new HashMap<String, SearchTab>();

	/**
	 * Checks run in order and the first match wins; an unmatched source gives null.
	 */
	private SearchTab createTab(KeyLabel source) {
		FragmentActivity context = getActivity();
		if (VideoSources.isYoutube(source, context)) {
			return new VideoOrChannelTab();
		} else if (VideoSources.isDailymotion(source, context)) {
			return new RelevantVideoTab();
		} else if (VideoSources.isNicovideo(source, context)) {
			return new NicoVideoTab();
		} else if (VideoSources.isYouku(source, context)) {
			return new KeywordVideoTab(source);
		} else if (VideoSources.is56(source, context)) {
			return new KeywordVideoTab(source);
		} else if (VideoSources.isVeoh(source, context)) {
			return new KeywordVideoTab(source);
		} else if (VideoSources.isAll(source, context)) {
			return new KeywordVideoTab(source);
		}
		return null;
	}

	@Override
	public String getScreenName() {
		return "Search";
	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.button_keyword_history) {
				showKeywordHistory();
			} else if (id == R.id.button_search) {
				// Resubmits the current text via setQuery with submit set to true, which leads to
				// onQueryTextSubmit, so the empty-query toast and history saving apply exactly as
				// for a keyboard submit.
				searchView.setQuery(searchView.getQuery(), true);
			}
		}
	};
	
	protected void showKeywordHistory() {
		if (keywordCursor != null) {
			// The cursor is captured when the dialog opens, so the row callback reads the cursor
			// the dialog is listing.
			final Cursor cursor = keywordCursor;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row index; if the cursor cannot move there, the tap is
					// ignored.
					if (cursor.moveToPosition(which)) {
						String keyword = cursor.getString(
								cursor.getColumnIndex("keyword"));
						if (keyword != null) {
							keyword = keyword.trim();
						}
						// The keyword is trimmed and blank entries are skipped; setQuery with
						// submit routes through onQueryTextSubmit.
						if (!TextUtils.isEmpty(keyword) && searchView != null) {
							searchView.setQuery(keyword, true);
						}
					}
				}
			};
			DialogInterface.OnClickListener deleteButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						showClearHistoryDialog();
					}
				}
			};
			// The dialog lists the cursor's keyword column, and its positive button opens the
			// clear-history confirmation.
			builder.setCursor(cursor, callback, "keyword")
					.setPositiveButton(R.string.delete_keyword_history, deleteButtonListener)
					.setTitle(R.string.keyword_history).show();
		}
	}
	
	protected void showClearHistoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// One listener serves both buttons, and only the positive button clears the history.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					SearchKeywordHelper.clearSearchKeywords(getActivity());
					Toast.makeText(
							getActivity(), R.string.delete_keyword_history_complete, 
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		builder.setMessage(R.string.delete_keyword_history_confirm_message)
				.setPositiveButton(R.string.delete_keyword_history, listener)
				.setNegativeButton(R.string.cancel, listener).show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching between video and channel search changes which controls are visible and
		// rebuilds the results.
		showSelectedTab();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Spinners start unfocusable, so the first selection event after binding is skipped.
		if (!parent.isFocusable()) {
			parent.setFocusable(true);
		} else {
			showSelectedTab();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
    /**
     * Loads all columns of the keyword history table ordered by updated descending, so the newest
     * keyword is listed first.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Uri uri = SearchKeywordContentProvider.withSearchKeywordAuthority(
					getActivity(), SearchKeywordContentProvider.Contract.HistoryTable.contentUri);
			return new CursorLoader(getActivity(), uri, null, null, null, "updated DESC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			setKeywordCursor(loader, data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Clearing the field on reset stops the history dialog from being built on the cursor
			// the loader is releasing.
			setKeywordCursor(loader, null);
		}

		public void setKeywordCursor(Loader<Cursor> loader, Cursor data) {
			keywordCursor = data;
		}
	};

	@Override
	public boolean onQueryTextSubmit(String query) {
		boolean handled = false;
		
		// An empty query shows a toast and returns false, so no search runs.
		if (TextUtils.isEmpty(query)) {
			Toast.makeText(getActivity(), R.string.enter_search_keyword, 
					Toast.LENGTH_SHORT).show();
		} else {
			// The query is saved before the results are shown.
			if (getResources().getBoolean(R.bool.capabilities__keyword_history)) {
				SearchKeywordHelper.saveSearchKeyword(getActivity(), query);
			}
			searchView.clearFocus();
			showSelectedTab();
			handled = true;
		}
		
		return handled;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling; results change only
		// on submit.
		return false;
	}

	@Override
	public void onSourceSelected(KeyLabel source) {
		// A source change switches to that source's tab and reruns the current query there.
		showSelectedTab();
	}
}
