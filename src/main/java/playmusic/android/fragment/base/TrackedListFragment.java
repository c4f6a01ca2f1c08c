/*
 * List-fragment counterpart of TrackedFragment: each start reports the name from getScreenName
 * through its own ScreenTracker, and trackScreen reports any other name on demand.
 */
package playmusic.android.fragment.base;

import com.actionbarsherlock.app.SherlockListFragment;

public abstract class TrackedListFragment extends SherlockListFragment implements ScreenNameProvider {

    private ScreenTracker tracker = new ScreenTracker();

    @Override
    public void onStart() {
        super.onStart();
        tracker.onFragmentStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        tracker.onFragmentStopped(this);
    }

    // サブクラスでオーバーライドする
    @Override
    public String getScreenName() {
        // Null keeps onStart from tracking anything.
        return null;
    }
    
    protected void trackScreen(String screenName) {
        tracker.trackScreen(this, screenName);
    }
}
