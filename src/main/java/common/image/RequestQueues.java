/*
 * Builds started Volley request queues backed by a disk cache in the app cache directory and a
 * FileAwareStack, so file URLs load locally and other URLs go over HTTP with a chosen User-Agent.
 * The shorter newQueue overloads and newImageLoader all delegate to the four-argument newQueue.
 */
package common.image;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helper class for creating file aware image request queue.
 */
public class RequestQueues {
	
	private static final String CACHE_DIR = "volley";
	
	public static RequestQueue newQueue(Context context, HttpStack stack, int diskCacheSize, String userAgent) {
		File cacheDir = new File(context.getCacheDir(), CACHE_DIR);
		
		// A caller-supplied stack is used as given and userAgent is then ignored; otherwise
		// UserAgentStack over HttpURLConnection is used from GINGERBREAD on, and AndroidHttpClient
		// before it.
		if (stack == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				stack = new UserAgentStack(userAgent);
			} else {
				stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
			}
		}

		FileAwareStack networkStack = new FileAwareStack(stack);
		// diskCacheSize is the byte limit for DiskBasedCache.
		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, diskCacheSize), networkStack);
		// The returned queue already runs its dispatchers; stopping it is up to the caller.
		queue.start();
		
		return queue;
	}

	public static RequestQueue newQueue(Context context, int diskCacheSize) {
		// User agent for computer.
		String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.152 Safari/537.36";
		return newQueue(context, null, diskCacheSize, userAgent);
	}

	public static RequestQueue newQueue(Context context, int diskCacheSize, String userAgent) {
		return newQueue(context, null, diskCacheSize, userAgent);
	}
	
	public static ImageLoader newImageLoader(Context context, int diskCacheSize) {
		// Each call makes a new queue and a new in-memory cache, so separately created loaders
		// share only the disk cache directory.
		return new ImageLoader(newQueue(context, diskCacheSize), new BitmapLruCache());
	}
	
	public static class UserAgentStack extends HurlStack {
		private String userAgent;

		public UserAgentStack(String userAgent) {
			this.userAgent = userAgent;
		}
		
		@Override
		protected HttpURLConnection createConnection(URL url) throws IOException {
			HttpURLConnection connection = super.createConnection(url);
			connection.setRequestProperty("User-Agent", userAgent);
			return connection;
		}
	}

}
