/*
 * Shows a menu of four ranking buttons and, when one is tapped, replaces the activity's
 * R.id.fragment container with the matching ranking screen and adds a back-stack entry. The
 * arguments bundle carries two flags, useFragment and setTitle, which each click reads and passes
 * on to the child screen. setTitle also decides whether the action bar title is set, both when the
 * view is built and each time the options menu is created.
 */
package playmusic.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.fragment.itunes.AnnualRankingFragment;
import playmusic.android.fragment.itunes.ArtistsFragment;
import playmusic.android.fragment.itunes.RankingFragment;
import playmusic.android.fragment.itunes.VideoSourceSelectFragment;

public class RankingSelectFragment extends TrackedFragment {
	
	/**
	 * Flag forwarded to the annual, country and artist screens; it reads false when absent.
	 */
	public static final String USE_FRAGMENT_KEY = "useFragment";
	public static final String SET_TITLE_KEY = "setTitle";
	
	/**
	 * Creates a new instance of this fragment.
	 */
	public static RankingSelectFragment newInstance() {
		RankingSelectFragment fragment = new RankingSelectFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu runs, which is the second place the title is applied.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ranking_select, container, false);
		
		Button button = (Button) view.findViewById(R.id.button_youtube_ranking);
		button.setOnClickListener(clickListener);
		
		button = (Button) view.findViewById(R.id.button_country_ranking);
		button.setOnClickListener(clickListener);
		
		button = (Button) view.findViewById(R.id.button_annual_ranking);
		button.setOnClickListener(clickListener);
		
		button = (Button) view.findViewById(R.id.button_artists);
		button.setOnClickListener(clickListener);
		
		updateTitle();
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Reapplies the title each time the menu is built, in addition to the call in
		// onCreateView.
		updateTitle();
	}
	
	private void updateTitle() {
		ActionBar actionBar = null;
		if (getSherlockActivity() != null) {
			actionBar = getSherlockActivity().getSupportActionBar();
		}
		// getArguments() must be non-null here; newInstance() sets an empty Bundle, so both flags
		// read false.
		if (getArguments().getBoolean(SET_TITLE_KEY, false) && actionBar != null) {
			actionBar.setTitle(R.string.menu_ranking);
		}
	}

	@Override
	public String getScreenName() {
		return "RankingSelect";
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The flags are read at click time, so they always reflect the current arguments
			// rather than a copy taken at view creation.
			boolean useFragment = getArguments().getBoolean(USE_FRAGMENT_KEY, false);
			boolean setTitle = getArguments().getBoolean(SET_TITLE_KEY, false);
			
			int id = view.getId();
			TrackedFragment fragment = null;
			// The video source screen is the only target that receives neither flag.
			if (id == R.id.button_youtube_ranking) {
				fragment = VideoSourceSelectFragment.newInstance();
			} else if (id == R.id.button_country_ranking) {
				// The country ranking also gets the genre-list capability boolean from resources.
				fragment = RankingFragment.newInstance(useFragment, 
						setTitle, getResources().getBoolean(R.bool.capabilities__itunes_genre_list));
			} else if (id == R.id.button_annual_ranking) {
				fragment = AnnualRankingFragment.newInstance(useFragment, setTitle);
			} else if (id == R.id.button_artists) {
				fragment = ArtistsFragment.newInstance(useFragment, setTitle);
			}
			
			// A click from any other view id leaves fragment null, so nothing happens.
			if (fragment != null) {
				// Uses the activity-level fragment manager rather than the child one, so the
				// chosen screen replaces this one in R.id.fragment and Back returns to this menu.
				getFragmentManager().beginTransaction()
					.addToBackStack(null)
					.replace(R.id.fragment, fragment).commit();
			}
		}
	};
}
