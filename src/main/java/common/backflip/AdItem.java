/*
 * An advertisement as handed to listeners: its link and its image.
 */
package common.backflip;

import android.graphics.drawable.Drawable;

public interface AdItem {

    public String getLink();

    public Drawable getImage();

}
