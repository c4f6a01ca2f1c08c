/*
 * Records plays and removes or deletes play history rows in the table behind VideosUri. recordPlay
 * first stores the video through VideoRecordStore.saveEntry and uses the returned long as the
 * video_id key. It then either raises that row's play_count or inserts a new row with a count of
 * 1. deletePlayHistories removes rows by _id. showRemoveHistoryDialog passes ids to a
 * RemoveHistoryDialog. Timestamps are whole seconds since the epoch.
 */
package playmusic.android.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import playmusic.android.fragment.dialog.RemoveHistoryDialog;
import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider;

/**
 * Static helpers that record plays in the play history table and show or delete play history.
 */
public class VideoCachePlayHelper {

    public static void showRemoveHistoryDialog(Context context, FragmentManager fragmentManager, long playHistoryIds[]) {
        RemoveHistoryDialog dialog = RemoveHistoryDialog.newInstance(playHistoryIds);
        // The dialog is added under the tag "playHistory".
        dialog.show(fragmentManager, "playHistory");
    }

    /**
     * Adds one to the play count of the play history row for this video, creating the row on
     * the first play.
     */
    public static void recordPlay(Context context, VideoInfo videoInfo) {
        long videoId = VideoRecordStore.saveEntry(context, videoInfo);
        long id = 0;
        int count = 0;

        ContentResolver contentResolver = context.getContentResolver();
        // The lookup matches on the id returned by saveEntry, not on the VideoInfo's own videoId
        // string.
        Cursor cursor = contentResolver.query(VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheContentProvider.VideoCacheUris.VideosUri.contentUri),
                new String[] { "_id", "play_count" },
                "video_id = ?", new String[] { String.valueOf(videoId) }, null);
        try {
            // Only the first matching row is read. With no match, id stays 0 and count stays 0, so
            // the row written below gets a play_count of 1.
            if (cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                count = cursor.getInt(cursor.getColumnIndexOrThrow("play_count"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        // "updated" is written on every play, while "created" is added only when a new row is
        // inserted.
        values.put("updated", currentTimeSeconds());
        values.put("play_count", count+1);

        // A real row id is taken to be positive, so 0 here means no row was found.
        if (id > 0) {
            // Appending the id to the URI limits the update to that single row, so no selection is
            // passed.
            contentResolver.update(ContentUris.withAppendedId(VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheContentProvider.VideoCacheUris.VideosUri.contentUri), id), values, null, null);
        } else {
            Uri insertUri = VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheContentProvider.VideoCacheUris.VideosUri.contentUri);
            values.put("created", currentTimeSeconds());
            values.put("video_id", videoId);
            contentResolver.insert(insertUri, values);
        }
    }

    /**
     * Deletes rows whose _id is in playHistoryIds; a null or empty array deletes nothing.
     */
    public static void deletePlayHistories(Context context, long[] playHistoryIds) {
        if (playHistoryIds == null || playHistoryIds.length == 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheContentProvider.VideoCacheUris.VideosUri.contentUri);
        String subject = "_id";
        // Builds one "?" placeholder per id, keeping the values out of the SQL text. For example,
        // ids {4, 9} give "_id IN (?,?)" with arguments {"4", "9"}.
        String[] criteria = new String[playHistoryIds.length];
        String[] IDs = new String[playHistoryIds.length];

        for (int i=0; i<playHistoryIds.length; i++) {
            criteria[i] = "?";
            IDs[i] = String.valueOf(playHistoryIds[i]);
        }
        resolver.delete(uri, subject + " IN (" + TextUtils.join(",", criteria) + ")", IDs);
    }

    private static long currentTimeSeconds() {
        // Integer division drops the milliseconds, so 1500 ms becomes 1.
        return System.currentTimeMillis()/1000;
    }
}
