/*
 * Ranking screen with type, country and period selectors above a child YouTubeVideoListFragment.
 * The spinners hold the selection state. The segmented controls mirror the spinners, and a change
 * on a control writes back into the spinners and reloads. getRankingType, getSelectedCountry and
 * getPeriod read the current spinner positions, and loadContent turns them into a new child that
 * replaces the previous one; subclasses override loadContent and the two show hooks to reuse this
 * screen. The first load happens in onViewCreated. The spinners start unfocusable, so each one's
 * first selection callback only re-enables focus.
 */
package playmusic.android.fragment.itunes;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import common.widget.SegmentedControlView;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.YouTubeVideoListFragment;
import playmusic.android.model.Category;

public class YouTubeVideoRankingFragment extends CountryListFragment {

    public static final String KEY_USE_FRAGMENT = "useFragment";
    public static final String KEY_SET_TITLE = "setTitle";
    /**
     * When true, the segmented controls and the country spinner are hidden after setup; it is read
     * with no default, so it is false when absent.
     */
    public static final String KEY_HIDE_SPINNERS = "hideSpinners";
    protected Spinner typeSpinner;
    protected Spinner periodSpinner;
    private Spinner countrySpinner;
    private SegmentedControlView typeControl;
    private SegmentedControlView periodControl;

    private YouTubeVideoListFragment rankingFragment;

    private static final String TAG = YouTubeVideoRankingFragment.class.getSimpleName();
    /**
     * Starts true, which makes onCreateView hide the type and period spinners and use the
     * segmented controls instead.
     */
    private boolean spinnersHidden = true;

    public static YouTubeVideoRankingFragment newInstance() {
        return newInstance(false, false);
    }

    public static YouTubeVideoRankingFragment newInstance(boolean useFragment, boolean setTitle) {
        YouTubeVideoRankingFragment fragment = new YouTubeVideoRankingFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_USE_FRAGMENT, useFragment);
        args.putBoolean(KEY_SET_TITLE, setTitle);
        fragment.setArguments(args);
        return fragment;
    }

    public static YouTubeVideoRankingFragment newInstance(boolean useFragment, boolean setTitle, boolean hideSpinners) {
        YouTubeVideoRankingFragment fragment = new YouTubeVideoRankingFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_USE_FRAGMENT, useFragment);
        args.putBoolean(KEY_SET_TITLE, setTitle);
        args.putBoolean(KEY_HIDE_SPINNERS, hideSpinners);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_ranking, container, false);

        // 種類のスピナを構成する
        typeSpinner = (Spinner) v.findViewById(R.id.spinner_type);
        // Position 1 maps to ranking type 2 in getRankingType, and it also makes the period
        // selectors visible.
        typeSpinner.setSelection(1);    // デフォルトはランキング
        typeSpinner.setFocusable(false);
        typeSpinner.setOnItemSelectedListener(spinnerListener);

        // 国のスピナを構成する
        loadCountries();
        countrySpinner = (Spinner) v.findViewById(R.id.spinner_country);
        countrySpinner.setAdapter(countryAdapter);
        populateCountrySpinner();
        countrySpinner.setFocusable(false);
        countrySpinner.setOnItemSelectedListener(spinnerListener);

        // 期間のスピナを構成する
        periodSpinner = (Spinner) v.findViewById(R.id.spinner_period);
        periodSpinner.setFocusable(false);
        periodSpinner.setOnItemSelectedListener(spinnerListener);

        if (spinnersHidden) {
            typeSpinner.setVisibility(View.GONE);
            periodSpinner.setVisibility(View.GONE);
        } else {
            typeSpinner.setVisibility(View.VISIBLE);
            // The period only applies to the ranking type, so it is shown only when position 1 is
            // selected.
            periodSpinner.setVisibility(typeSpinner.getSelectedItemPosition() == 1 ? View.VISIBLE : View.GONE);
        }

        typeControl = (SegmentedControlView) v.findViewById(R.id.segmented_control_type);
        periodControl = (SegmentedControlView) v.findViewById(R.id.segmented_control_period);
        typeControl.setOnCheckedChangeListener(checkedChangeListener);
        periodControl.setOnCheckedChangeListener(checkedChangeListener);

        if (spinnersHidden) {
            // INVISIBLE keeps the control's space in the layout; the base class returns false
            // here, and subclasses can make it visible.
            typeControl.setVisibility(showTypeControls() ? View.VISIBLE : View.INVISIBLE);
            periodControl.setVisibility(showPeriodControls() && typeSpinner.getSelectedItemPosition() == 1 ? View.VISIBLE : View.GONE);
        } else {
            typeControl.setVisibility(View.GONE);
            periodControl.setVisibility(View.GONE);
        }


        // Synchronizes the controls with the spinners. These check calls fire
        // checkedChangeListener, which does nothing because the fragment is not yet resumed.
        switch (typeSpinner.getSelectedItemPosition()) {
            case 0:
                typeControl.check(R.id.button_type_featured);
                break;
            case 1:
                typeControl.check(R.id.button_type_ranking);
                break;
        }

        switch (periodSpinner.getSelectedItemPosition()) {
            case 0:
                periodControl.check(R.id.button_period_today);
                break;
            case 1:
                periodControl.check(R.id.button_period_thisweek);
                break;
            case 2:
                periodControl.check(R.id.button_period_entire_period);
                break;
        }

        // Applied last, so it overrides the visibility chosen above for both controls and the
        // country spinner.
        if (getArguments().getBoolean(KEY_HIDE_SPINNERS)) {
            typeControl.setVisibility(View.GONE);
            periodControl.setVisibility(View.GONE);
            countrySpinner.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so the spinners have been set up before loadContent reads
        // them.
        loadContent();
        updateTitle();
    }

    /**
     * Sets the title only when KEY_SET_TITLE is true and an action bar is available.
     */
    private void updateTitle() {
        ActionBar actionBar = null;
        if (getSherlockActivity() != null) {
            actionBar = getSherlockActivity().getSupportActionBar();
        }
        if (getArguments().getBoolean(KEY_SET_TITLE, false) && actionBar != null) {
            actionBar.setTitle(R.string.popular_video_ranking);
        }
    }

    /**
     * 国スピナにデフォルトの国を設定する
     */
    private void populateCountrySpinner() {
        // Uses the list's indexOf, so finding a match depends on Category equality; when there is
        // no match (-1), the first entry of the name-sorted list is selected.
        int index = indexOfDefaultCountry();
        if (index >= 0) {
            countrySpinner.setSelection(index);
        } else {
            countrySpinner.setSelection(0);
        }
    }

    /**
     * コンテントを読み込む
     */
    protected void loadContent() {
        YouTubeVideoListFragment fragment = YouTubeVideoListFragment.newInstance(getRankingType(), getSelectedCountry(), getPeriod());
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        // Tagged with TAG so the child can be found again; replace drops the previous ranking
        // list.
        ft.replace(R.id.frame_content, fragment, TAG);
        ft.commit();
    }

    /**
     * ランキングの種類。種類スピナで 2 番目が選ばれていれば 2、それ以外は 1
     */
    private int getRankingType() {
        int rankingType = 1;
        switch (typeSpinner.getSelectedItemPosition()) {
            case 0:
                rankingType = 1;
                break;
            case 1:
                rankingType = 2;
                break;
        }
        return rankingType;
    }

    /**
     * 選択されている国を取得する
     */
    protected String getSelectedCountry() {
        // When nothing is selected, this is null and "US" is returned instead.
        Category selectedCountry = (Category) countrySpinner.getSelectedItem();
        return selectedCountry != null ? selectedCountry.id : "US";
    }

    /**
     * 期間。today/this_week/all_time のいずれか
     */
    private String getPeriod() {
        String period = "today";
        // Example: position 2 gives "all_time"; -1 or any position above 2 keeps "today".
        switch (periodSpinner.getSelectedItemPosition()) {
            case 0:
                period = "today";
                break;
            case 1:
                period = "this_week";
                break;
            case 2:
                period = "all_time";
                break;
        }
        return period;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

        // Shared by all three spinners; focus is tracked per spinner, so each spinner ignores only
        // its own first callback.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!parent.isFocusable()) {
                parent.setFocusable(true);
            } else {
                final int currentTypeIndex = typeSpinner.getSelectedItemPosition();
                // The period spinner is toggled only when the spinners are shown; with them
                // hidden, periodControl visibility is handled by the radio listener instead.
                if (!spinnersHidden) {
                    // スピナが表示されている場合
                    periodSpinner.setVisibility(currentTypeIndex == 1 ? View.VISIBLE : View.GONE);
                }
                loadContent();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        updateTitle();
    }

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Ignored until the fragment is resumed, so the check calls made during onCreateView
            // neither change the spinners nor load content.
            if (isResumed()) {
                if (checkedId == R.id.button_type_featured) {
                    typeSpinner.setSelection(0);
                } else if (checkedId == R.id.button_type_ranking) {
                    typeSpinner.setSelection(1);
                } else if (checkedId == R.id.button_period_today) {
                    periodSpinner.setSelection(0);
                } else if (checkedId == R.id.button_period_thisweek) {
                    periodSpinner.setSelection(1);
                } else if (checkedId == R.id.button_period_entire_period) {
                    periodSpinner.setSelection(2);
                }
                int currentTypeIndex = typeSpinner.getSelectedItemPosition();
                // The period control is shown only while the ranking type (position 1) is
                // selected.
                periodControl.setVisibility(currentTypeIndex == 1 ? View.VISIBLE : View.GONE);
                loadContent();
            }
        }
    };

    @Override
    public String getScreenName() {
        return "YouTubeVideoRanking";
    }

    /**
     * Base value false; subclasses return true to show the type control when the spinners are
     * hidden.
     */
    protected boolean showTypeControls() {
        return false;
    }

    /**
     * Base value false; the period control then stays GONE at setup even when the ranking type is
     * selected.
     */
    protected boolean showPeriodControls() {
        return false;
    }

}
