/*
 * Replaces the action bar title with a drop-down list of four ranking views and shows the chosen
 * view as a child fragment inside frame_content. The list entries are built in onCreate, and their
 * order must match the cases in selectRanking, which maps each index to a fragment. The first
 * entry is shown directly from onActivityCreated, and the navigation listener skips its first
 * callback through the navigationReady flag. onDestroy puts the action bar back to standard
 * navigation with the title shown.
 */
package playmusic.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.List;

import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.fragment.itunes.AnnualRankingFragment;
import playmusic.android.fragment.itunes.ArtistsFragment;
import playmusic.android.fragment.itunes.RankingFragment;
import playmusic.android.fragment.itunes.VideoSourceSelectFragment;

public class RankingNavigationFragment extends TrackedFragment {
    
    public RankingNavigationFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The entry order is the index order handled by selectRanking, 0 to 3, so adding or moving
        // an entry needs a matching case there.
        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.popular_video_ranking));
        items.add(getString(R.string.country_popularity_ranking));
        items.add(getString(R.string.age_group_world_music_rankings));
        items.add(getString(R.string.artists_sorted_by_initial));
        
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.element_listnavigation_item, android.R.id.text1, items);
        actionBar.setListNavigationCallbacks(adapter, navigationListener);
        // Clears only the show-title flag and leaves the other display options as they were.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // Sets the show-title flag again, masking only that flag.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows entry 0 without waiting for a navigation callback.
        selectRanking(0);
    }
    
    /**
     * False until the first navigation callback has been consumed, and never reset afterwards.
     */
    private boolean navigationReady;
    
    private OnNavigationListener navigationListener = new OnNavigationListener() {
        
        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            // The first navigation callback is ignored.
            if (!navigationReady) {
                navigationReady = true;
                return false;
            }
            return selectRanking(itemPosition);
        }
    };
    
    /**
     * Positions outside 0 to 3 leave fragment null, so nothing is replaced and false is returned.
     */
    protected boolean selectRanking(int itemPosition) {
        TrackedFragment fragment = null;
        switch (itemPosition) {
            case 0:
                fragment = VideoSourceSelectFragment.newInstance();
                break;
            case 1:
                fragment = RankingFragment.newInstance();
                break;
            case 2:
                fragment = AnnualRankingFragment.newInstance();
                break;
            case 3:
                fragment = ArtistsFragment.newInstance();
                break;
        }
        
        boolean selected = false;
        if (fragment != null) {
            // The child fragment manager places the ranking inside this fragment's own layout, and
            // replace removes the ranking shown before.
            getChildFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).commit();
            // Asks for the options menu to be rebuilt after the child fragment is swapped.
            getSherlockActivity().supportInvalidateOptionsMenu();
            selected = true;
        }
        
        return selected;
    }
    
}
