/*
 * Reuses the YouTube ranking screen's spinners, segmented controls and country list, but fills the
 * content area with a Dailymotion list. Because loadContent is overridden, every initial load and
 * every selection change in the parent builds a DailymotionVideoListFragment. That fragment gets
 * the ranking type, the chosen country, the period and the default genre string resource, and it
 * replaces the child in frame_content. Both show hooks return true, so the type control is visible
 * and the period control can appear.
 */
package playmusic.android.fragment.itunes;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.VideoListFragment;
import playmusic.android.fragment.DailymotionVideoListFragment;

public class DailyMotionVideoRankingFragment extends YouTubeVideoRankingFragment {

    /**
     * Holds the most recently loaded child list; each loadContent call overwrites it.
     */
    private VideoListFragment contentFragment;

    public static DailyMotionVideoRankingFragment newInstance() {
        return newInstance(false, false);
    }

    public static DailyMotionVideoRankingFragment newInstance(boolean useFragment, boolean setTitle) {
        return newInstance(useFragment, setTitle, false);
    }

    /**
     * The third flag goes under the parent's KEY_HIDE_SPINNERS, which hides both segmented
     * controls and the country spinner.
     */
    public static DailyMotionVideoRankingFragment newInstance(boolean useFragment, boolean setTitle, boolean hideSpinners) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_USE_FRAGMENT, useFragment);
        args.putBoolean(KEY_SET_TITLE, setTitle);
        args.putBoolean(KEY_HIDE_SPINNERS, hideSpinners);
        DailyMotionVideoRankingFragment fragment = new DailyMotionVideoRankingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void loadContent() {
        // The genre is taken from a string resource, so this screen never varies it at runtime.
        contentFragment = DailymotionVideoListFragment.newInstance(getRankingType(), getSelectedCountry(), getPeriod(), getString(R.string.appsettings__default_ranking_genre));
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        ft.replace(R.id.frame_content, contentFragment);
        ft.commit();
    }

    /** ランキングの種類。種類スピナで 2 番目が選ばれていれば 2、それ以外は 1 */
    private int getRankingType() {
        int rankingType = 1;
        // Any position other than 1, including -1 when nothing is selected, leaves the default of
        // 1.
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

    /** 期間。today/this_week/all_time のいずれか */
    private String getPeriod() {
        String period = "today";
        // Example: position 1 gives "this_week"; -1 or any position above 2 leaves "today".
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
    public String getScreenName() {
        return "DailyMotionVideoRanking";
    }

    @Override
    protected boolean showTypeControls() {
        // Makes the parent show the type control as VISIBLE instead of INVISIBLE when the spinners
        // are hidden.
        return true;
    }

    @Override
    protected boolean showPeriodControls() {
        // Lets the parent show the period control while the ranking type is selected.
        return true;
    }
}
