package common.lib.ads.provider;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * A loaded advertisement: its image and the link a click opens.
 */
public interface AdResult {

    /**
     * Shown as the ad's image.
     */
    public Drawable getIcon();

    /**
     * Opened with ACTION_VIEW when the image is clicked.
     */
    public Uri getLink();

}
