/*
 * Lets a fragment supply the screen name that ScreenTracker reports when the fragment starts.
 */
package playmusic.android.fragment.base;

/**
 * 画面遷移のScreenNameを提供する
 */
public interface ScreenNameProvider {
    public String getScreenName();
}
