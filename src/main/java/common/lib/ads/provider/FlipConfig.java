package common.lib.ads.provider;

import android.os.Bundle;

/**
 * How an {@link AdController} shows its ad.
 */
public class FlipConfig {

    public static enum Layout {
        /** Fills the screen, the image stretched over it. */
        FULLSCREEN_FIT_XY,
        /** Over the screen, the image fitted in the middle; a touch outside cancels it. */
        OVERLAY
    }

    /** Shows a close button over the ad. */
    public static final int OPTION_CLOSE_BUTTON = 1;

    /**
     * The constructors do not apply this; options stay 0 unless set.
     */
    public static final int DEFAULT_OPTIONS = OPTION_CLOSE_BUTTON;

    public Layout layout;

    /**
     * Bit flags; test them with "&".
     */
    public int options;

    public Bundle adSettings;

    public FlipConfig(Layout layout) {
        this.layout = layout;
    }

    public FlipConfig(FlipConfig config) {
        this.layout = config.layout;
        this.options = config.options;
        // The copy shares the same Bundle object.
        this.adSettings = config.adSettings;
    }

}
