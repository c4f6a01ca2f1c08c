/*
 * Shows the dashboard, whose layout a caller may pick through the ARG_LAYOUT argument. A tap on
 * any of its ranking, search, playlist or play-history buttons becomes an Intent for
 * MainTabActivity, and the Intent's action comes from the tapped button's tag. checkAvailability
 * runs once the view is built and again on every resume.
 */
package playmusic.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import info.fountainpig.stplay.mv.R;

import playmusic.android.activity.MainTabActivity;
import playmusic.android.activity.ads.SimpleWebViewActivity;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.helper.AppPreferences;

public class DashboardFragment extends TrackedFragment {

    public static final String ARG_USE_FRAGMENT = "useFragment";
    public static final String ARG_SET_TITLE = "setTitle";
    /**
     * Holds a layout resource id. onCreateView falls back to fragment_dashboard when the id is
     * missing or -1.
     */
    public static final String ARG_LAYOUT = "layout";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 marks that no layout was given, so an argument of -1 is treated the same as no
        // argument.
        int layoutId = -1;
        Bundle args = getArguments();
        if (args != null) {
            layoutId = args.getInt(ARG_LAYOUT, -1);
        }
        if (layoutId == -1) {
            layoutId = R.layout.fragment_dashboard;
        }
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int[] buttonIds = new int[] {
                R.id.button_ranking,
                R.id.button_search,
                R.id.button_playlist,
                R.id.button_play_history,
        };
        for (int id : buttonIds) {
            // A layout that lacks one of these buttons yields null here, and that id is skipped.
            Button b = (Button) view.findViewById(id);
            if (b != null) {
                b.setOnClickListener(clickListener);
            }
        }
        checkAvailability();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be a String action or null. Null falls back to ACTION_RANKING, and any
            // other tag type fails the cast.
            String action = (String) v.getTag();
            if (action == null) {
                action = getString(R.string.ACTION_RANKING);
            }
            Intent intent = new Intent(getActivity(), MainTabActivity.class);
            intent.setAction(action);
            getActivity().startActivity(intent);
        }
    };

    protected void checkAvailability() {
        Context ctx = getActivity();
        if (AppPreferences.isVideoCacheLocked(ctx)) {
        }
    }

    /**
     * Setting a class name inside this app's package sends the VIEW intent to
     * SimpleWebViewActivity instead of letting the system pick an app for the URI.
     */
    protected void openUrl(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.setClassName(getActivity().getPackageName(), SimpleWebViewActivity.class.getName());
        startActivity(intent);
    }

    private String getTwitterShareText() {
        return getString(R.string.viral_twitter);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAvailability();
    }

    @Override
    public String getScreenName() {
        return "Dashboard";
    }
}
