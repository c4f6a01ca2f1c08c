package playmusic.android.fragment;

import android.os.Bundle;
import android.view.View;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.itunes.VideoSourceSelectFragment;

/**
 * The dashboard with the video ranking of the chosen source in its frame_content.
 */
public class TopFragment extends DashboardFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on a fresh start. After recreation the child fragment manager restores the list
        // itself, and replacing it again would lose that state.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.frame_content, VideoSourceSelectFragment.newInstance(true)).commit();
        }
    }
}
