package playmusic.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import info.fountainpig.stplay.mv.R;

import playmusic.android.activity.TabFragmentActivity;

/**
 * The root of a tab: holds the fragment class named by the "root_fragment" argument, with the
 * same arguments, in its frame R.id.fragment; the fragments it opens stack up there.
 */
public class RootFragment extends SherlockFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ActionBarSherlock asks only the activity's own fragments for menu items: the tab's
        // fragment gets its options menu through here.
        setHasOptionsMenu(true);
        // Only on a fresh start; after recreation the child manager restores the fragment.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            // The child receives this same Bundle, including the rootFragmentKey entry.
            Fragment fragment = Fragment.instantiate(getActivity(),
                    args.getString(TabFragmentActivity.rootFragmentKey), args);
            // The child manager keeps the stack inside this tab, so popChildFragment only walks
            // the fragments of this tab.
            getChildFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_root, container, false);
    }

    public Fragment getCurrentFragment() {
        return getChildFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only a SherlockFragment child contributes menu items; any other child adds none.
        if (getCurrentFragment() instanceof SherlockFragment) {
            ((SherlockFragment) getCurrentFragment()).onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Gives false when the current child is not a SherlockFragment, so the item goes on to the
        // next handler.
        return getCurrentFragment() instanceof SherlockFragment
                && ((SherlockFragment) getCurrentFragment()).onOptionsItemSelected(item);
    }

    /**
     * Pops the deepest back stack under this tab; false when there is nothing to pop.
     */
    public boolean popChildFragment() {
        return popDeepest(getChildFragmentManager());
    }

    /**
     * Depth first: added, visible children are asked first, so the innermost stack pops before
     * this manager's own. Hidden or detached fragments are skipped. The list can be null or hold
     * null slots.
     */
    private static boolean popDeepest(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f.isAdded() && !f.isHidden() && popDeepest(f.getChildFragmentManager())) {
                    return true;
                }
            }
        }
        if (fm.getBackStackEntryCount() > 0) {
            // The pop is scheduled rather than run at once; true means a pop was queued.
            fm.popBackStack();
            return true;
        }
        return false;
    }
}
