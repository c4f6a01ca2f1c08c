/*
 * Base Sherlock fragment that reports its screen through its own ScreenTracker each time it
 * starts, and lets subclasses report further screens by name.
 */
package playmusic.android.fragment.base;

import com.actionbarsherlock.app.SherlockFragment;

import info.fountainpig.stplay.mv.R;

public abstract class TrackedFragment extends SherlockFragment implements ScreenNameProvider {
    
    @SuppressWarnings("unused")
    private static final String TAG = TrackedFragment.class.getSimpleName();
    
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

    @Override
    public String getScreenName() {
        // Subclasses override this. Returning null means nothing is tracked on start.
        return null;
    }
    
    protected void trackScreen(String screenName) {
        tracker.trackScreen(this, screenName);
    }
    
    /**
     * Default container id for content, which subclasses may override.
     */
    public int getContentFrameId() {
        return R.id.frame_content;
    }
}
