/*
 * Turns video cache cursor rows into VideoInfo objects and rewrites the play order table through
 * the content resolver. replacePlaylist empties the table and refills it with copies of one
 * playlist's member rows. reorderPlayOrder shuffles the play_order values, optionally holding one
 * record at position 1, and renumberPlayOrder sets play_order back to each row's _id. Each of
 * these three reads rows through a cursor and gathers the changes into one
 * ContentProviderOperation batch, applied under the package authority. Any exception is caught and
 * ignored, so callers get no signal of failure.
 */
package playmusic.android.helper;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider;

/**
 * Data Access Object for the Video Cache database
 *
 * Reads VideoInfo objects from database records and maintains the play order
 *
 */
public class VideoCacheDao {

    private static final String TAG = VideoCacheDao.class.getSimpleName();

    /**
     * Reads only the row the cursor is on, so the caller must position it first. Fields the cache
     * table does not hold (view, like and dislike counts, rating, link URLs) are always set to
     * zero, false or null.
     */
    public static VideoInfo fromCursor(Cursor cursor) {
        VideoInfo video = new VideoInfo();

        video.videoId = cursor.getString(cursor.getColumnIndex("video_id"));
        video.thumbnailUrl = cursor.getString(cursor.getColumnIndex("video_cache_thumbnail_uri"));
        video.title = cursor.getString(cursor.getColumnIndex("video_cache_title"));
        video.viewCount = 0;
        video.rateAllowed = false;
        video.likeCount = 0;
        video.dislikeCount = 0;
        video.author = cursor.getString(cursor.getColumnIndex("video_cache_author_name"));
        video.durationSeconds = cursor.getInt(cursor.getColumnIndex("video_cache_duration"));
        video.relatedLinkUrl = null;
        video.uploaderLinkUrl = null;
        video.uploaderVideoLinkUrl = null;
        // Stored codes collapse into four statuses: 0 gives STATUS_NONE, 1 to 3 give
        // STATUS_PRIMARY, 4 gives STATUS_SECONDARY, and any other value, such as 5 or -1, gives
        // STATUS_TERTIARY.
        switch (cursor.getInt(cursor.getColumnIndex("video_cache_status"))) {
            case 0: video.status = VideoInfo.STATUS_NONE; break;
            case 1:
            case 2:
            case 3: video.status = VideoInfo.STATUS_PRIMARY; break;
            case 4: video.status = VideoInfo.STATUS_SECONDARY; break;
            default: video.status = VideoInfo.STATUS_TERTIARY; break;
        }

        return video;
    }

    /**
     * Copies a playlist's videos into the play order table
     */
    public static void replacePlaylist(Context context, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Clearing first means the table ends up holding only this playlist's members, and an
            // empty playlist leaves it empty.
            resolver.delete(VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheContentProvider.VideoCacheUris.PlayOrderUri.contentUri), null, null);
            // Sorting by play_order makes the batch insert the members in playlist order.
            cursor = resolver.query(VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri),
                    null, "playlist_id = ?", new String[] { String.valueOf(playlistId) }, "play_order");
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            Uri uri = VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheContentProvider.VideoCacheUris.PlayOrderUri.contentUri);
            while (cursor.moveToNext()) {

                ContentValues values = new ContentValues();
                // The member's play_order becomes both the new row's _id and its play_order. That
                // is why renumberPlayOrder, which copies _id into play_order, brings back the
                // playlist order after a shuffle.
                int pos = cursor.getColumnIndex("play_order");
                values.put("_id", cursor.getLong(pos));
                values.put("play_order", cursor.getLong(pos));
                values.put("video_id", cursor.getString(cursor.getColumnIndex("video_id")));
                values.put("video_cache_thumbnail_uri", cursor.getString(cursor.getColumnIndex("video_cache_thumbnail_uri")));
                values.put("video_cache_title", cursor.getString(cursor.getColumnIndex("video_cache_title")));
                values.put("video_cache_author_name", cursor.getString(cursor.getColumnIndex("video_cache_author_name")));
                values.put("video_cache_duration", cursor.getInt(cursor.getColumnIndex("video_cache_duration")));
                values.put("video_cache_status", cursor.getInt(cursor.getColumnIndex("video_cache_status")));
                values.put("video_cache_destination_uri", cursor.getString(cursor.getColumnIndex("video_cache_destination_uri")));
                values.put("video_cache_filesize", cursor.getInt(cursor.getColumnIndex("video_cache_filesize")));
                ops.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
            }
            // Closing and nulling here keeps the finally block from closing the cursor a second
            // time.
            cursor.close();
            cursor = null;
            // With no members there is nothing to insert, so the batch call is skipped.
            if (!ops.isEmpty()) {
                resolver.applyBatch(VideoCacheContentProvider.getPackageAuthority(context), ops);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * -1 is not greater than 0, so no record is held at position 1 and every row gets a shuffled
     * position.
     */
    public static void resetPlayOrder(Context context) {
        reorderPlayOrder(context, -1);
    }

    /**
     * Randomizes the play order numbers
     *
     * @param playingVideo record id to put first, or -1 to randomize all
     */
    public static void reorderPlayOrder(Context context, long playingVideo) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheContentProvider.VideoCacheUris.PlayOrderUri.contentUri);
            // Rows come in _id order, and their count n fixes the positions 1..n that are handed
            // out.
            cursor = resolver.query(uri, null, null, null, "_id");
            List<Integer> orderPositions = shuffledPositions(cursor.getCount());
            // Removing the value 1 leaves positions 2..n for the other rows. For example, with 3
            // rows, a shuffle of [2,1,3] and playingVideo 7, the list becomes [2,3]: row 7 gets 1
            // and the other two rows get 2 and 3 in _id order. playingVideo must match an existing
            // _id. Otherwise the list runs out before the last row, remove(0) throws, and the
            // catch drops the whole batch, so nothing changes.
            if (playingVideo > 0) {
                orderPositions.remove(orderPositions.indexOf(1));
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            while (cursor.moveToNext()) {
                ContentProviderOperation op;
                String [] IDs;

                ContentValues values = new ContentValues();
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                if (id == playingVideo) {
                    values.put("play_order", 1);
                } else {
                    // Taking from the head consumes each shuffled position exactly once.
                    values.put("play_order", orderPositions.remove(0));
                }
                IDs = new String[]{ String.valueOf(id)};
                op = ContentProviderOperation.newUpdate(uri).withSelection("_id = ?", IDs).withValues(values).build();
                ops.add(op);
            }
            cursor.close();
            cursor = null;
            if (!ops.isEmpty()) {
                resolver.applyBatch(VideoCacheContentProvider.getPackageAuthority(context), ops);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 1..length in random order through Collections.shuffle. A length of 0 gives an empty
     * list.
     */
    private static List<Integer> shuffledPositions(int length) {
        List<Integer> ordering = new ArrayList<>();
        for (int i=1; i<=length; i++) {
            ordering.add(i);
        }
        Collections.shuffle(ordering);
        return ordering;
    }

    /**
     * Sets each record's play order to its id
     */
    public static void renumberPlayOrder(Context context) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheContentProvider.VideoCacheUris.PlayOrderUri.contentUri);
            cursor = resolver.query(uri, null, null, null, "_id");
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            while (cursor.moveToNext()) {
                ContentProviderOperation op;
                String [] IDs;

                ContentValues values = new ContentValues();
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                // Because replacePlaylist set each _id to the playlist's play_order, copying _id
                // here restores the original playlist order.
                values.put("play_order", id);
                IDs = new String[]{ String.valueOf(id)};
                op = ContentProviderOperation.newUpdate(uri).withSelection("_id = ?", IDs).withValues(values).build();
                ops.add(op);
            }
            cursor.close();
            cursor = null;
            if (!ops.isEmpty()) {
                resolver.applyBatch(VideoCacheContentProvider.getPackageAuthority(context), ops);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
