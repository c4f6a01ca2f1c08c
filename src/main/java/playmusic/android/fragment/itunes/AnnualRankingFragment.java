/*
 * Shows a year picker above a child track list holding that year's ranking. onCreateView fills the
 * spinner with one entry per year, selects the newest, and loads a TrackListFragment for that year
 * into frame_content through the child fragment manager. Each later pick replaces that child with
 * a list for the new year. The spinner starts unfocusable, so the first selection callback only
 * re-enables focus and does not load the same year a second time. The arguments decide whether the
 * child list uses fragments and whether the action bar title is set.
 */
package playmusic.android.fragment.itunes;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import playmusic.android.fragment.TrackListFragment;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.model.IdLabel;

public class AnnualRankingFragment extends TrackedFragment {

    /**
     * Argument key, forwarded to TrackListFragment.newYearInstance; read with a default of false.
     */
    public static final String KEY_USE_FRAGMENT = "useFragment";
    public static final String KEY_SET_TITLE = "setTitle";
    private Spinner yearSpinner;
    private ArrayAdapter<IdLabel> yearAdapter;
    private TrackListFragment rankingFragment;

    public static AnnualRankingFragment newInstance() {
        return newInstance(false, false);
    }

    /**
     * Both flags are always written, and every read passes a default of false, so the no-argument
     * factory gives the same result as passing false, false.
     */
    public static AnnualRankingFragment newInstance(boolean useFragment, boolean setTitle) {
        AnnualRankingFragment fragment = new AnnualRankingFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_USE_FRAGMENT, useFragment);
        args.putBoolean(KEY_SET_TITLE, setTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_annual_ranking, container, false);

        // 年のスピナを構成する
        yearSpinner = (Spinner) v.findViewById(R.id.spinner_year);
        List<IdLabel> yearNameList = new ArrayList<>();
        // Runs from 1975 up to but not including the current calendar year: if the year is Y, the
        // list holds 1975 through Y−1, and the current year never appears.
        for (int year = 1975, current = Calendar.getInstance().get(Calendar.YEAR); year < current; year++) {
            IdLabel item = new IdLabel();
            item.id = year;
            // The label comes from the year_label string resource, formatted with the numeric
            // year.
            item.name = getString(R.string.year_label, item.id);
            yearNameList.add(item);
        }
        // アダプタを構成する
        yearAdapter = new ArrayAdapter<IdLabel>(getActivity(), android.R.layout.simple_spinner_item, yearNameList);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);
        // 最も現在に近い年を選択する
        int latest = yearAdapter.getCount() - 1;
        yearSpinner.setSelection(latest);
        // Turned off so the listener ignores the selection event fired by the initial setup; the
        // listener turns focus back on.
        yearSpinner.setFocusable(false);
        yearSpinner.setOnItemSelectedListener(spinnerListener);

        updateTitle();

        // The first list is loaded here directly, because the listener swallows the first
        // callback.
        loadRankingFragment();

        return v;
    }

    /**
     * Sets the title only when KEY_SET_TITLE is true and an action bar exists. It is called again
     * from onCreateOptionsMenu, so the title is reapplied whenever the menu is rebuilt.
     */
    private void updateTitle() {
        ActionBar actionBar = null;
        if (getSherlockActivity() != null) {
            actionBar = getSherlockActivity().getSupportActionBar();
        }
        if (getArguments().getBoolean(KEY_SET_TITLE, false) && actionBar != null) {
            actionBar.setTitle(R.string.age_group_world_music_rankings);
        }
    }

    private void loadRankingFragment() {
        int year = ((IdLabel) yearSpinner.getSelectedItem()).id;
        // replace drops any previously shown year list from frame_content before the new one is
        // added.
        rankingFragment = TrackListFragment.newYearInstance(year, getArguments().getBoolean(KEY_USE_FRAGMENT, false));
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        ft.replace(R.id.frame_content, rankingFragment);
        ft.commit();
    }

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

        // The first call after setup only makes the spinner focusable; each later call reloads the
        // list for the newly selected year.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!parent.isFocusable()) {
                parent.setFocusable(true);
            } else {
                loadRankingFragment();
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

    @Override
    public String getScreenName() {
        return "AnnualRanking";
    }
}
