/*
 * Manages the app's video cache: the files on external storage and the cache rows kept through
 * VideoCacheContentProvider. ensureCacheId finds or inserts a row per video id, readEntry turns
 * such a row back into a VideoInfo, and updateTitle edits one row by id. getCacheFileUri maps a
 * video id to an .mp4 file under getCacheDir, which buildRequest hands to the host's cache proxy
 * with the source URI. getCacheSize, clearCache and trimCache work only on plain files directly in
 * that directory.
 */
package playmusic.android.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import info.fountainpig.stplay.mv.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

import playmusic.android.app.AnalyticsHost;
import playmusic.android.fragment.dialog.RenameVideoCacheDialog;
import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider;
import playmusic.android.provider.VideoCacheContentProvider.VideoCacheUris.VideoCacheTable;
import playmusic.android.source.SourceRegistry;

public class VideoCacheHelper {
	private static final String TAG = VideoCacheHelper.class.getSimpleName();
	
	public static void showRenameCacheDialog(FragmentManager fragmentManager, long cacheId) {
		RenameVideoCacheDialog dialog = RenameVideoCacheDialog.newInstance(cacheId);
		dialog.show(fragmentManager, "videoCache");
	}

	/**
	 * When no registered source claims the id, no chooser is shown and nothing is started.
	 */
	public static void openInBrowser(Context context, String videoId) {
		Uri uri;
		SourceRegistry.VideoSource source = SourceRegistry.getInstance().findSource(videoId);
		if(source != null) {
			uri = source.buildUri(videoId);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			context.startActivity(Intent.createChooser(intent, context.getString(R.string.select_browser)));
		}
	}

	/**
	 * The row is addressed by appending cacheId to the table URI, and its "updated" time is
	 * refreshed in the same update.
	 */
	public static void updateTitle(Context context, long cacheId, String title) {
		ContentValues values = new ContentValues();
		setUpdatedNow(values);
		values.put("title", title);
		
		Uri uri;
		uri = VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheTable.contentUri);
		
		uri = ContentUris.withAppendedId(uri, cacheId);
		context.getContentResolver().update(uri, values, null, null);
	}

	private static void setUpdatedNow(ContentValues values) {
		// Whole seconds since the epoch, so 5,999 ms is stored as 5.
		values.put("updated", System.currentTimeMillis() / 1000);
	}

	/**
	 * The cursor must already be on a row with the cache table's columns; fields the table does
	 * not keep are set to zero, false or null.
	 */
	public static VideoInfo readEntry(Cursor cursor) {
		VideoInfo info = new VideoInfo();
		info.videoId = cursor.getString(cursor.getColumnIndex("video_id"));
		info.thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnail_uri"));
		info.title = cursor.getString(cursor.getColumnIndex("title"));
		info.viewCount = 0;
		info.rateAllowed = false;
		info.likeCount = 0;
		info.dislikeCount = 0;
		info.author = cursor.getString(cursor.getColumnIndex("author_name"));
		// The "video_duration" column is read into durationSeconds, matching how ensureCacheId
		// writes it.
		info.durationSeconds = cursor.getInt(cursor.getColumnIndex("video_duration"));
		info.relatedLinkUrl = null;
		info.uploaderLinkUrl = null;
		info.uploaderVideoLinkUrl = null;
		// Map the cache row status onto the video's status
		switch(cursor.getInt(cursor.getColumnIndex("status"))) {
		case 0:
			info.status = VideoInfo.STATUS_NONE;
			break;
		case 1:
		case 2:
		case 3:
			info.status = VideoInfo.STATUS_PRIMARY;
			break;
		case 4:
			info.status = VideoInfo.STATUS_SECONDARY;
			break;
		default:
			info.status = VideoInfo.STATUS_TERTIARY;
			break;
		}
		return info;
	}

	/**
	 * The id is URL-encoded so characters such as '/' cannot form subpaths, e.g. "ab/c" becomes
	 * "ab%2Fc.mp4"; returns null only if encoding fails, and creates the cache directory as a side
	 * effect.
	 */
	public static Uri getCacheFileUri(Context context, VideoInfo video) {
		File caches = getCacheDir(context);
		
		String path;
		try {
			path = URLEncoder.encode(video.videoId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		File file = new File(caches, path+".mp4");
		
		Uri uri = Uri.fromFile(file);
		
		// Create caches directory
		if(!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return uri;
	}

	public static Uri buildRequest(Context context, AnalyticsHost host, VideoInfo video, Uri source, boolean wifiOnly) {
		
		return host.getCacheProxy().buildCacheRequest(source, getCacheFileUri(context, video), wifiOnly);
	}

	/**
	 * Subdirectories are not descended into, and a missing or unlistable directory gives 0.
	 */
	public static long getCacheSize(Context context) {
		File caches = getCacheDir(context);
		File[] files = caches.listFiles();
		long total = 0;
		if(files != null) {
			for(File file : files) {
				if(file.isFile()) {
					total += file.length();
				}
			}
		}
		return total;
	}

	/**
	 * Failed deletes are ignored; the directory and any subdirectories stay.
	 */
	public static void clearCache(Context context) {
		File caches = getCacheDir(context);
		File[] files = caches.listFiles();
		if(files != null) {
			for(File file : files) {
				if(file.isFile()) {
					file.delete();
				}
			}
		}
	}

	public static void trimCache(Context context) {
		long limit = SettingsPrefs.getCacheCapacityBytes(context);
		// -1 means no capacity is set, so nothing is trimmed.
		if(limit == -1) {
			return;
		}
		long size = VideoCacheHelper.getCacheSize(context);
		// Example: limit 100, size 250, files oldest first of 80, 60, 50 and 60 bytes; the first
		// three are deleted, stopping once 250 - 190 = 60 is no more than the limit.
		if(limit < size) {
			Comparator<File> comparator = new Comparator<File>() {
				@Override
				public int compare(File left, File right) {
					return compareByModified(left, right);
				}
				public int compareByModified(File left, File right) {
					long timeLeft = left.lastModified(), timeRight = right.lastModified();
					return timeLeft < timeRight ? -1 : (timeLeft > timeRight ? 1 : 0);
				}};

			File caches = VideoCacheHelper.getCacheDir(context);
			File[] files = caches.listFiles();
			if(files != null) {
				// Delete the oldest files first until the cache fits the limit
				Arrays.sort(files, comparator);
				long removed = 0;
				for(File file : files) {
					if(!file.isFile()) {
						continue;
					}
					long len = file.length();
					// Only bytes of files actually deleted count, so a failed delete keeps the
					// loop going.
					if(file.delete()) {
						removed += len;
					}
					if(limit < size - removed) {
						continue;
					} else {
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns one row id per video in the same order, inserting rows for videos not yet cached.
	 */
	public static long[] ensureCacheIds(Context context, VideoInfo... videos) {
		long[] array = new long[videos.length];
		for(int i = 0; i < videos.length; i++) {
			array[i] = ensureCacheId(context, videos[i]);
		}
		return array;
	}
	
	/**
	 * Reuses the first row whose video_id matches; otherwise inserts a row and returns the id
	 * parsed from the insert URI.
	 */
	public static long ensureCacheId(Context context, VideoInfo info) {
		long id;
		// Look up an existing cache entry for this video
		ContentResolver cr = context.getContentResolver();
		String projection[] = new String[]{"_id"};
		Uri uri = VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheTable.contentUri); 
		Cursor cursor = cr.query(uri, projection, "video_id = ?", new String[]{info.videoId} , null);
		try {
			if(cursor.moveToFirst()) {
				id = cursor.getLong(cursor.getColumnIndex("_id"));
			} else {
				// -1 marks that no row matched, which sends the method into the insert branch
				// below.
				id = -1;
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		if(id == -1) {
			// New rows start with quality 0 and status 0, which readEntry maps to STATUS_NONE;
			// created and updated get the same second.
			ContentValues values = new ContentValues();
			values.put("created", System.currentTimeMillis() / 1000);
			values.put("updated", System.currentTimeMillis() / 1000);
			values.put("video_id", info.videoId);
			values.put("quality", 0);
			values.put("status", 0);
			values.put("title", info.title);
			values.put("author_name", info.author);
			values.put("video_duration", info.durationSeconds);
			values.put("thumbnail_uri", info.thumbnailUrl);
			Uri insertedUri = cr.insert(uri, values);
			id = ContentUris.parseId(insertedUri);
		}
		return id;
	}

	public static File getCacheDir(Context context) {
		return new File(context.getExternalFilesDir(null), "Caches");
	}
}
