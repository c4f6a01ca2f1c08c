/*
 * Saves a VideoInfo into the provider's video table as an insert-or-update keyed by the video id
 * held in the "uid" column, and returns the row id.
 */
package playmusic.android.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider;
import playmusic.android.provider.VideoCacheContentProvider.VideoCacheUris.VideoTable;

public class VideoRecordStore {
	public static long saveEntry(Context context, VideoInfo video) {
		ContentResolver cr = context.getContentResolver();
		
		long id;
		// Look up an existing record for this video
		String[] projection = new String[]{"_id"};
		Uri uri = VideoCacheContentProvider.buildAuthorityUri(context, VideoTable.contentUri);
		Cursor cursor = cr.query(uri , projection, "uid = ?", new String[]{video.videoId}, null);
		try {
			if(cursor.moveToFirst()) {
				id = cursor.getLong(cursor.getColumnIndex("_id"));
			} else {
				// 0 means no row matched, which sends the save into the insert branch below.
				id = 0;
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		// Dates are stored as seconds since the epoch and left out when null, so an update keeps
		// whatever the row already holds for them.
		ContentValues values = new ContentValues();
		if(video.publishedDate != null) {
			values.put("published", video.publishedDate.getTime() / 1000);
		}
		if(video.updatedDate != null) {
			values.put("updated", video.updatedDate.getTime() / 1000);
		}
		values.put("title", video.title);
		values.put("summary", video.description);
		values.put("author_name", video.author);
		values.put("view_count", video.viewCount);
		values.put("favorite_count", video.favoriteCount);
		values.put("rate_allowed", video.rateAllowed ? 1 : 0);
		values.put("num_likes", video.likeCount);
		values.put("num_dislikes", video.dislikeCount);
		values.put("thumbnail_uri", video.thumbnailUrl);
		values.put("duration", video.durationSeconds);
		values.put("related_link_url", video.relatedLinkUrl);
		values.put("uploader_link_url", video.uploaderLinkUrl);
		values.put("uploader_video_link_url", video.uploaderVideoLinkUrl);

		// Existing rows are updated through their row URI with every field except uid; uid is
		// written only on insert, so the key never changes.
		if(id > 0) {
			Uri rowUri = ContentUris.withAppendedId(VideoCacheContentProvider.buildAuthorityUri(context, VideoTable.contentUri), id);
			cr.update(rowUri, values, null, null);
		} else {
			values.put("uid", video.videoId);
			Uri insertedUri = cr.insert(VideoCacheContentProvider.buildAuthorityUri(context, VideoTable.contentUri), values);
			// The new row's id is parsed from the URI the provider returns.
			id = ContentUris.parseId(insertedUri);
		}
		return id;
	}
	
}
