/*
 * Shows a Niconico ranking below two spinners, one for type and one for period. Each spinner gets
 * an adapter built from a pair of label and value array resources. loadRanking passes the selected
 * values to NicoRankingFragment.newInstance and puts that fragment into frame_content. Both
 * spinners start unfocusable, so each one's first selection callback only re-enables focus; after
 * that, any pick replaces the child. KEY_HIDE_SPINNER hides both spinners, but the ranking still
 * loads using their initial selections.
 */
package playmusic.android.fragment.itunes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.NicoRankingFragment;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.widget.OptionItem;

public class NicovideoRankingFragment extends TrackedFragment {

    private static final String TAG = NicovideoRankingFragment.class.getSimpleName();

    /**
     * Argument key read in onCreateView with a default of false.
     */
    public static final String KEY_HIDE_SPINNER = "hideSpinner";
    private Spinner typeSpinner;
    private Spinner periodSpinner;

    public static NicovideoRankingFragment newInstance() {
        return newInstance(false);
    }

    public static NicovideoRankingFragment newInstance(boolean hideSpinner) {
        NicovideoRankingFragment fragment = new NicovideoRankingFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_HIDE_SPINNER, hideSpinner);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nicovideo_video_ranking, container, false);

        // 種類のスピナを構成する
        typeSpinner = (Spinner) v.findViewById(R.id.spinner_type);
        setupTypeSpinner();

        // 期間のスピナを構成する
        periodSpinner = (Spinner) v.findViewById(R.id.spinner_period);
        setupPeriodSpinner();

        // Only the visibility changes, so hidden spinners still supply the values passed to
        // loadRanking.
        if (getArguments().getBoolean(KEY_HIDE_SPINNER, false)) {
            typeSpinner.setVisibility(View.GONE);
            periodSpinner.setVisibility(View.GONE);
        }

        // The initial load happens here, because the shared listener ignores each spinner's first
        // callback.
        loadRanking();

        return v;
    }

    private void setupPeriodSpinner() {
        // Set before the adapter and listener, so the selection event raised by setup only flips
        // focus.
        periodSpinner.setFocusable(false);
        // Labels are shown in the spinner, while the matching value strings are what
        // getSelectedPeriod returns.
        ArrayAdapter<OptionItem> periodAdapter = OptionItem.createSpinnerAdapter(getActivity(), R.array.nicovideo_ranking_period_option_labels, R.array.nicovideo_ranking_period_option_values);
        periodSpinner.setAdapter(periodAdapter);
        periodSpinner.setOnItemSelectedListener(itemSelectedListener);
    }

    private void setupTypeSpinner() {
        typeSpinner.setFocusable(false);
        ArrayAdapter<OptionItem> typeAdapter = OptionItem.createSpinnerAdapter(getActivity(), R.array.nicovideo_ranking_type_option_labels, R.array.nicovideo_ranking_type_option_values);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(itemSelectedListener);
    }

    private void loadRanking() {
        Fragment fragment = NicoRankingFragment.newInstance(getSelectedType(), getSelectedPeriod());
        // replace discards the previous ranking child before showing the new one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_content, fragment)
                .commit();
    }

    // Spinner
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        // Both spinners share this listener, and focus is tracked per spinner, so each one must
        // fire once before its changes reload.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!parent.isFocusable()) {
                parent.setFocusable(true);
            } else {
                loadRanking();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Returns the value half of the selected option, not its label.
     */
    private String getSelectedType() {
        OptionItem item = (OptionItem) typeSpinner.getSelectedItem();
        return item.value;
    }

    private String getSelectedPeriod() {
        OptionItem item = (OptionItem) periodSpinner.getSelectedItem();
        return item.value;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
