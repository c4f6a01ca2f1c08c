/*
 * Shows videos related to a track title or an artist name from the video source currently chosen
 * in the picker, inside a child fragment. The two factory methods store the type and the query
 * strings in the arguments. onCreateView sets up the type spinner, binds the source picker and
 * calls refreshResults. refreshResults picks the query by spinner position (0 for the title, 1 for
 * the artist name) and puts a list fragment for that source into frame_content. Later spinner
 * changes and source selections both call refreshResults again.
 */
package playmusic.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.helper.VideoSourcePicker;
import playmusic.android.helper.VideoSources;
import playmusic.android.model.KeyLabel;

public class RelatedVideoFragment extends TrackedFragment 
		implements VideoSourcePicker.SourceSelectionListener {

	public static final String TYPE_KEY = "type";
	public static final String TITLE_KEY = "title";
	public static final String ARTIST_NAME_KEY = "artistName";
	
	/**
	 * For a track, the spinner lets the user switch between the title and the artist name; for an
	 * artist, position 1 is fixed and the spinner is hidden.
	 */
	public static final int TYPE_TRACK = 1;
	public static final int TYPE_ARTIST = 2;
	
	private static final String TAG = RelatedVideoFragment.class.getSimpleName();
	private Spinner typeSpinner;
	private VideoSourcePicker sourcePicker;
	TextView titleView;
	private YouTubeVideoListFragment searchResultFragment;
	
	public static RelatedVideoFragment newTrackInstance(String title, String artistName) {
		Bundle args = new Bundle();
		args.putInt(TYPE_KEY, TYPE_TRACK);
		args.putString(TITLE_KEY, title);
		args.putString(ARTIST_NAME_KEY, artistName);
		RelatedVideoFragment fragment = new RelatedVideoFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * No title is stored, so this instance can only query by artist name.
	 */
	public static RelatedVideoFragment newArtistInstance(String artistName) {
		Bundle args = new Bundle();
		args.putInt(TYPE_KEY, TYPE_ARTIST);
		args.putString(ARTIST_NAME_KEY, artistName);
		RelatedVideoFragment fragment = new RelatedVideoFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_related_video, container, false);
		typeSpinner = (Spinner)view.findViewById(R.id.spinner_type);
		// Made unfocusable before the listener is attached, so the first selection event is
		// consumed and does not repeat the load that refreshResults does at the end of
		// onCreateView.
		typeSpinner.setFocusable(false);
		
		updateTypeSpinner();
		typeSpinner.setOnItemSelectedListener(itemSelectedListener);
		
		sourcePicker = new VideoSourcePicker(getActivity());
		sourcePicker.bindView(view);
		sourcePicker.setListener(this);
		titleView = (TextView)view.findViewById(R.id.text_seatch_title);
		// Needs sourcePicker and titleView already set, since refreshResults() reads both.
		refreshResults();
		return view;
	}
	
	
	@Override
	public void onDestroyView() {
		// onDestroyView() assumes onCreateView() ran and created sourcePicker.
		sourcePicker.unbind();
		// Cleared after unbinding so the picker is not kept past the view it was bound to.
		sourcePicker = null;
		
		super.onDestroyView();
	}


	private void updateTypeSpinner() {
		// getInt returns 0 when the key is missing, which matches neither type, so such an
		// instance takes the else branch and queries by artist name.
		int type = getArguments().getInt(TYPE_KEY);
		if (type == TYPE_TRACK) {
			// Position 0 means title and 1 means artist name, the same order refreshResults
			// expects.
			typeSpinner.setSelection(0);
			typeSpinner.setVisibility(View.VISIBLE);
		} else {
			typeSpinner.setSelection(1);
			typeSpinner.setVisibility(View.GONE);
		}
	}
	
	private void refreshResults() {
		TrackedFragment fragment = null;
		
		Bundle args = getArguments();
		String query = null;
		int position = typeSpinner.getSelectedItemPosition();
		if (position == 0) {
			query = args.getString(TITLE_KEY);
		} else if (position == 1) {
			query = args.getString(ARTIST_NAME_KEY);
		} else {
			// Any other position, such as an invalid position when nothing is selected, returns
			// early and leaves the header and the current results unchanged.
			return;
		}
		
		// The header is updated before the source check, so it shows the new query even when no
		// source matches.
		titleView.setText(getString(R.string.related_videos, query));
		
		KeyLabel source = sourcePicker.getSelectedSource();
		// When no source test matches, fragment stays null and the previous results remain on
		// screen.
		if (VideoSources.isYoutube(source, getActivity())) {
			fragment = YouTubeVideoListFragment.newInstance(VideoListFragment.FEED_TYPE_SEARCH, 
					query, null, null, null, null);
		} else if (VideoSources.isDailymotion(source, getActivity())) {
			fragment = DailymotionVideoListFragment.newInstance(
					query, "relevance", null, null);
		} else if (VideoSources.isNicovideo(source, getActivity())) {
			fragment = NicoVideoListFragment.newInstance(query, null, null, null);
		}
		
		if (fragment != null) {
			// Uses the child fragment manager with no back-stack entry, so each refresh replaces
			// the results in place and Back does not step through earlier queries.
			getChildFragmentManager().beginTransaction()
				.replace(R.id.frame_content, fragment).commit();
		}
	}
	

	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The spinner starts unfocusable, so the first selection event is skipped.
			if (!parent.isFocusable()) {
				parent.setFocusable(true);
			} else {
				refreshResults();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};

	@Override
	public String getScreenName() {
		// Unknown or missing types fall back to the generic name.
		int type = getArguments().getInt(TYPE_KEY);
		if (type == TYPE_TRACK) {
			return "TrackRelatedVideo";
		} else if (type == TYPE_ARTIST) {
			return "ArtistRelatedVideo";
		} else {
			return "RelatedVideo";
		}
	}

	@Override
	public void onSourceSelected(KeyLabel source) {
		// A source change keeps the current query and reloads the results from the new source.
		refreshResults();
	}
}
