/*
 * Hosts a VideoSourcePicker and shows the ranking screen for the chosen video source in
 * frame_content. updateContent runs once when the view is created and again on each
 * onSourceSelected callback. It maps the picker's current source to a YouTube, Dailymotion or
 * Niconico ranking fragment; any other source leaves the current child unchanged. The
 * fromTopFragment argument is passed down as the child's flag for hiding its controls.
 * onDestroyView unbinds the picker and clears the reference to it.
 */
package playmusic.android.fragment.itunes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.helper.VideoSourcePicker;
import playmusic.android.helper.VideoSources;
import playmusic.android.model.KeyLabel;

public class VideoSourceSelectFragment extends TrackedFragment implements VideoSourcePicker.SourceSelectionListener {

    private static final String TAG = VideoSourceSelectFragment.class.getSimpleName();
    private VideoSourcePicker sourcePicker;

    /**
     * Argument key; the no-argument factory leaves it unset, so it reads as false.
     */
    private static final String KEY_FROM_TOP_FRAGMENT = "fromTopFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ranking_video_source_select, container, false);

        sourcePicker = new VideoSourcePicker(getActivity(), true);
        sourcePicker.bindView(v);
        // The listener is registered before the first updateContent, so later source changes
        // refresh the child.
        sourcePicker.setListener(this);

        updateContent();

        return v;
    }

    private void updateContent() {
        KeyLabel selectedSource = sourcePicker.getSelectedSource();
        TrackedFragment fragment = null;
        // Passed to each child as its hide flag, so the same value hides either the
        // YouTube/Dailymotion controls or the Niconico spinners.
        boolean fromTopFragment = getArguments().getBoolean(KEY_FROM_TOP_FRAGMENT, false);
        if (VideoSources.isYoutube(selectedSource, getActivity())) {
            // Both the fragment-mode and title flags are set to true for the nested ranking
            // screens.
            fragment = YouTubeVideoRankingFragment.newInstance(true, true, fromTopFragment);
        } else if (VideoSources.isDailymotion(selectedSource, getActivity())) {
            fragment = DailyMotionVideoRankingFragment.newInstance(true, true, fromTopFragment);
        } else if (VideoSources.isNicovideo(selectedSource, getActivity())) {
            fragment = NicovideoRankingFragment.newInstance(fromTopFragment);
        }
        // A source that none of the checks recognize leaves fragment null, and nothing is
        // replaced.
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).commit();
        }
    }

    @Override
    public void onDestroyView() {
        // Unbound before super.onDestroyView, while the view the picker was bound to still exists.
        sourcePicker.unbind();
        sourcePicker = null;
        super.onDestroyView();
    }

    public static VideoSourceSelectFragment newInstance() {
        VideoSourceSelectFragment fragment = new VideoSourceSelectFragment();
        Bundle args = new Bundle();
        // The bundle is empty, so every argument read falls back to its default.
        fragment.setArguments(args);
        return fragment;
    }

    public static VideoSourceSelectFragment newInstance(boolean fromTopFragment) {
        VideoSourceSelectFragment fragment = new VideoSourceSelectFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_FROM_TOP_FRAGMENT, fromTopFragment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSourceSelected(KeyLabel source) {
        updateContent();
    }
}
