/*
 * Hands an image URL to a Volley NetworkImageView. A null or empty URL is skipped, so the view is
 * left untouched.
 */
package playmusic.android.helper;

import android.text.TextUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class ImageHelper {
    public static void loadImage(ImageLoader loader, NetworkImageView view, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            view.setImageUrl(imageUrl, loader);
        }
    }
}
