/*
 * In-memory bitmap cache keyed by URL, which the Volley ImageLoader consults before loading and
 * fills after a load.
 */
package common.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache implements ImageLoader.ImageCache {
	
	/**
	 * sizeOf is not overridden, so LruCache counts entries: at most five bitmaps are kept and the
	 * least recently used one is evicted.
	 */
	private static final int CACHE_SIZE = 5;
	
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE);

	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

}
