package playmusic.android.activity;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run under Robolectric, as on a device: Robolectric's built-in
 * ShadowTabHost (and its ShadowTabSpec) keeps the tabs in a list and adds no tab views to the TabWidget, which the tab
 * screen (MainTabBaseActivity) reads. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * An empty shadow for TabSpec as well, so Robolectric's ShadowTabSpec no longer replaces the
     * framework's TabSpec code.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
