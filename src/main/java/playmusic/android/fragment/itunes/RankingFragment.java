/*
 * Shows a ranking screen: a country spinner sorted by display name, a radio group of rank ranges,
 * and a child fragment in frame_content. The child is either a genre list or a ranked track list.
 * The arguments from newInstance, plus optional country code, rank range and genre code, set the
 * starting controls and decide which child is shown. Setup runs in a fixed order: fill the
 * spinner, pick a country, check a range, then loadContent builds the track list from those two
 * selections. Both controls ignore selection changes until touched; after a touch, a change clears
 * trackListFragment and reloads. Taps on a track open a related-video fragment on a back stack.
 */
package playmusic.android.fragment.itunes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import playmusic.android.fragment.RelatedVideoFragment;
import playmusic.android.fragment.TrackListFragment;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.model.Category;
import playmusic.android.model.Subtitle;
import playmusic.android.widget.CountryAdapter;

public class RankingFragment extends TrackedFragment implements TrackListFragment.TrackSelectListener {

    public static final String EXTRA_USE_FRAGMENT = "useFragment";
    public static final String EXTRA_SET_TITLE = "setTitle";
    public static final String EXTRA_TYPE = "type";
    public static final int TYPE_TRACKS = 0;
    public static final int TYPE_GENRE = 1;
    public static final String EXTRA_RANK_RANGE = "rankRange";
    public static final String EXTRA_COUNTRY_CODE = "countryCode";
    public static final String EXTRA_GENRE_CODE = "genreCode";
    
    private static final String TAG = RankingFragment.class.getSimpleName();

    public static RankingFragment newInstance() {
        return newInstance(false, false, false);
    }

    public static RankingFragment newInstance(boolean useFragment, boolean setTitle) {
        return newInstance(useFragment, setTitle, false);
    }

    public static RankingFragment newInstance(boolean useFragment, boolean setTitle, boolean isGenre) {
        RankingFragment fragment = new RankingFragment();
        Bundle args = new Bundle();
        // Only this flag picks the mode; loadContent reads it back on every call.
        args.putInt(EXTRA_TYPE, isGenre ? TYPE_GENRE : TYPE_TRACKS);
        args.putBoolean(EXTRA_USE_FRAGMENT, useFragment);
        args.putBoolean(EXTRA_SET_TITLE, setTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Non-null means the child in frame_content already matches the controls; listeners set it to
     * null so loadContent builds a new one.
     */
    private TrackListFragment trackListFragment;
    /**
     * Created once in genre mode and never cleared, so repeat loadContent calls leave the genre
     * list in place.
     */
    private GenreListFragment genreListFragment;
    private Spinner countrySpinner;
    private RadioGroup rankRangeGroup;
    private List<Category> countries;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView:this=" + this + ", args=" + getArguments());

        View view = inflater.inflate(R.layout.fragment_itunes_ranking, container, false);
        countrySpinner = (Spinner)view.findViewById(R.id.spinner_country);
        // Selection events are ignored until the user touches the spinner
        countrySpinner.setFocusable(false);
        countrySpinner.setOnItemSelectedListener(countrySelectedListener);
        countrySpinner.setOnTouchListener(countryTouchListener);
        // Must run before selectCountry, which searches the countries list this fills.
        populateCountrySpinner();
        selectCountry();

        rankRangeGroup = (RadioGroup) view.findViewById(R.id.segmented_control_rank_range);
        // Runs before the change listener is attached, so this initial check cannot trigger
        // loadContent.
        selectRankRange();

        rankRangeGroup.setOnCheckedChangeListener(rankRangeChangeListener);
        // Each button gets the touch listener, and a touch on any of them marks the whole group
        // focusable, which rankRangeChangeListener checks before reloading.
        int numberOfChild = rankRangeGroup.getChildCount();
        for (int i = 0; i < numberOfChild; i++) {
            View childView = rankRangeGroup.getChildAt(i);
            childView.setOnTouchListener(rankRangeTouchListener);
        }

        updateActionBarTitle();
        // Loads the first child fragment once the initial country and rank range are set, since
        // the track list reads both. A view rebuilt from saved state keeps the restored child,
        // which matches the controls as the user left them.
        if (savedInstanceState == null) {
            loadContent();
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "onCreate:this=" + this + ", args=" + getArguments());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.w(TAG, "onAttach:this=" + this + ", args=" + getArguments());
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        Log.w(TAG, "onResume:this=" + this + ", args=" + getArguments());
        super.onResume();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.w(TAG, "onViewRestored:savedInstanceState=" + savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.w(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        Log.w(TAG, "onPause:this=" + this + ", args=" + getArguments());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy:this=" + this + ", args=" + getArguments());
        super.onDestroy();
    }

    /**
     * The title is set only when the setTitle argument is true and the host activity supplies an
     * action bar; otherwise nothing changes. It runs from onCreateView and again from
     * onCreateOptionsMenu, so it is reapplied each time the menu is built.
     */
    private void updateActionBarTitle() {
        ActionBar actionbar = null;
        if (getSherlockActivity() != null) {
            actionbar = getSherlockActivity().getSupportActionBar();
        }
        if (getArguments().getBoolean(EXTRA_SET_TITLE, false)
                && actionbar != null) {
            actionbar.setTitle(R.string.country_popularity_ranking);
        }
    }

    private AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.w(TAG, "onItemSelected");
            // Focusability is the marker that the user has touched the spinner; selections made by
            // selectCountry during setup stop here.
            if (parent.isFocusable() == false) {
                Log.w(TAG, "onItemSelected: ignored");
                return;
            }
            // Clearing the field makes loadContent build a list for the new country. In genre mode
            // it has no visible effect, because loadContent only checks genreListFragment there.
            trackListFragment = null;
            loadContent();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private OnTouchListener countryTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.w(TAG, "onTouch:event=" + event);
            if (v.isFocusable() == false) {
                Log.w(TAG, "onTouch:set focusable. v=" + v);
                v.setFocusable(true);
            }
            // Returning false leaves the event unconsumed, so the spinner still handles the touch
            // itself.
            return false;
        }
    };

    /**
     * Each code in the resource array is looked up as a string resource of the same name; a code
     * with no such resource is listed under the raw code. The sort uses String.compareTo, which
     * orders by character values rather than by the user's locale.
     */
    private void populateCountrySpinner() {
        String[] countryCodes = getResources().getStringArray(R.array.spinner_itunes_country_code);
        List<Category> tempList = new ArrayList<Category>();
        for (int i = 0; i < countryCodes.length; i++) {
            String code = countryCodes[i];
            int resId = getResources().getIdentifier(code, "string", getActivity().getPackageName());
            Category category = new Category();
            category.id = code;
            if (resId > 0) {
                category.name = getString(resId);
            } else {
                category.name = code;
            }
            tempList.add(category);
        }
        Collections.sort(tempList, new Comparator<Category>(){

            @Override
            public int compare(Category object1, Category object2) {
                return object1.name.compareTo(object2.name);
            }});
        countries = tempList;

        CountryAdapter adapter = new CountryAdapter(getActivity(), countries);
        countrySpinner.setAdapter(adapter);
    }

    /**
     * Uses the argument code when it is non-empty, otherwise the device locale's country,
     * uppercased in both cases; for example an argument of "gb" is looked up as "GB". indexOf
     * matches through Category's equals, and when it returns -1 the first entry is selected.
     */
    private void selectCountry() {
        String selectedCode = getArguments().getString(EXTRA_COUNTRY_CODE);
        String currentCode = getResources().getConfiguration().locale.getCountry();
        Category selected = new Category();
        if (TextUtils.isEmpty(selectedCode) == false) {
            selected.id = selectedCode;
        } else {
            selected.id = currentCode;
        }
        selected.id = selected.id.toUpperCase(Locale.ENGLISH);

        int defaultSelection = countries.indexOf(selected);
        if (defaultSelection >= 0) {
            countrySpinner.setSelection(defaultSelection, false);
        } else {
            countrySpinner.setSelection(0);
        }
    }

    /**
     * Maps index 0 to 3 onto the four range buttons; any other value, including a missing
     * argument, checks the first button. getRankRangeIndex is the inverse, so an argument of 2
     * checks button_rank101 and later reads back as 2.
     */
    private void selectRankRange() {
        int rankRange = getArguments().getInt(EXTRA_RANK_RANGE, 0);
        int checkedId = R.id.button_rank1;
        switch (rankRange) {
        case 1:
            checkedId = R.id.button_rank51;
            break;
        case 2:
            checkedId = R.id.button_rank101;
            break;
        case 3:
            checkedId = R.id.button_rank151;
            break;
        default:
            checkedId = R.id.button_rank1;
            break;
        }
        rankRangeGroup.check(checkedId);
    }

    private OnCheckedChangeListener rankRangeChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Log.w(TAG, "onCheckedChanged");
            if (group.isFocusable() == false) {
                Log.w(TAG, "onCheckedChanged: ignored");
                return;
            }
            trackListFragment = null;
            loadContent();
        }
    };

    private OnTouchListener rankRangeTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.w(TAG, "onTouch:event=" + event);
            if (rankRangeGroup.isFocusable() == false) {
                Log.w(TAG, "onTouch:set mRankRangeSegmentedControl focusable.");
                rankRangeGroup.setFocusable(true);
            }
            return false;
        }
    };

    /**
     * Reads the arguments on every call. Genre mode ignores country and rank range entirely. Track
     * mode builds a new list only when trackListFragment is null; replace swaps out whatever child
     * is in frame_content, and commit schedules the swap rather than running it at once.
     */
    private void loadContent() {
        int type = getArguments().getInt(EXTRA_TYPE, TYPE_TRACKS);
        boolean isGenre = (type == TYPE_GENRE);
        int genreCode = getArguments().getInt(EXTRA_GENRE_CODE, 0);
        boolean useFragment = getArguments().getBoolean(EXTRA_USE_FRAGMENT, false);
        if (isGenre) {
            Log.w(TAG, "create TYPE_GENRE_LIST:");
            if (genreListFragment == null) {
                genreListFragment = GenreListFragment.newInstance();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_content, genreListFragment);
                transaction.commit();
            }
        } else {
            Log.w(TAG, "create mTrackListFragment:");
            if (trackListFragment == null) {
                String countryCode = getSelectedCountryCode();
                // The range passed is one-based: the first button gives 1 and button_rank151 gives
                // 4. The country code arrives lowercased, and genreCode is 0 when the argument is
                // absent.
                trackListFragment = TrackListFragment.newRankInstance(getRankRangeIndex() + 1, countryCode, genreCode, useFragment);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_content, trackListFragment);
                transaction.commit();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        updateActionBarTitle();
    }

    @Override
    public String getScreenName() {
        return "iTunesRanking";
    }

    /**
     * Returns 0 both for the first button and when no known button is checked, for example when
     * getCheckedRadioButtonId gives -1.
     */
    public int getRankRangeIndex() {
        int rankRange;
        int checkId = rankRangeGroup.getCheckedRadioButtonId();
        if (checkId == R.id.button_rank1) {
            rankRange = 0;
        }
        else if (checkId == R.id.button_rank51) {
            rankRange = 1;
        }
        else if (checkId == R.id.button_rank101) {
            rankRange = 2;
        }
        else if (checkId == R.id.button_rank151) {
            rankRange = 3;
        } else {
            rankRange = 0;
        }
        return rankRange;
    }

    /**
     * Lowercases the selected id for TrackListFragment, even though selectCountry matches against
     * uppercase codes. Falls back to "us" when the spinner has no selected item, for example when
     * the list is empty.
     */
    public String getSelectedCountryCode() {
        String code;
        Category category = (Category) countrySpinner.getSelectedItem();
        if (category != null) {
            code = category.id.toLowerCase(Locale.ENGLISH);
        } else {
            code = "us";
        }
        return code;
    }

    /**
     * Builds the related-video fragment from the track's title and artist. It is added to a back
     * stack, so Back returns to the ranking.
     */
    @Override
    public void onTrackSelected(Subtitle track) {
        Log.w(TAG, "onTrackClicked");
        Fragment relatedVideoFragment = RelatedVideoFragment.newTrackInstance(track.title, track.artist);

        int contentFrameId;
        // The parent's frame id is used only when a parent exists; a parent that is not a
        // TrackedFragment falls back to R.id.fragment.
        Fragment parent = getParentFragment();
        if (parent instanceof TrackedFragment) {
            contentFrameId = ((TrackedFragment)parent).getContentFrameId();
        } else {
            contentFrameId = R.id.fragment;
        }
        Log.w(TAG, "onTrackClicked" + contentFrameId);
        Log.w(TAG, "onTrackClicked" + getParentFragment());
        // With no parent fragment, the activity's own manager replaces frame_content and
        // contentFrameId goes unused.
        if (getParentFragment() == null) {
            getActivity().getSupportFragmentManager()
            .beginTransaction()
            .addToBackStack(null)
            .replace(R.id.frame_content, relatedVideoFragment)
            .commit();
        } else {
            getParentFragment().getChildFragmentManager()
            .beginTransaction()
            .addToBackStack(null)
            .replace(contentFrameId, relatedVideoFragment)
            .commit();
        }
    }
}
