/*
 * Manages playlists of cached videos through VideoCacheContentProvider. Each playlist row carries
 * a name, times, video_count and thumbnail_uri, and each member row links a playlist_id to a
 * video_cache_id with a 1-based play_order. Removals and reorders end in rebuildPlaylist, which
 * renumbers play_order to 1..n and recomputes the playlist's count and thumbnail, while
 * addVideosToPlaylist updates those columns itself. cursorToVideoCache turns a joined video-cache
 * row into a VideoInfo.
 */
package playmusic.android.helper;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import playmusic.android.fragment.dialog.AddToPlaylistDialog;
import playmusic.android.fragment.dialog.RemoveFromPlaylistDialog;
import playmusic.android.fragment.dialog.RemovePlaylistDialog;
import playmusic.android.fragment.dialog.RenamePlaylistDialog;
import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider;

public class VideoCachePlaylists {

    @SuppressWarnings("unused")
    private final static String TAG = VideoCachePlaylists.class.getSimpleName();

    /**
     * Every dialog in this class is shown under the fragment tag "playlist".
     */
    static public void showRenamePlaylistDialog(Context context, FragmentManager manager, long id) {
        RenamePlaylistDialog.newInstance(id).show(manager, "playlist");
    }

    public static void showRemovePlaylistsDialog(Context context, FragmentManager fragmentManager, long[] playlistIds) {
        RemovePlaylistDialog.newInstance(playlistIds).show(fragmentManager, "playlist");
    }

    /**
     * Takes video cache ids directly, unlike the move and copy dialogs, which receive member row
     * ids.
     */
    public static void showAddToPlaylistDialog(FragmentManager fragmentManager, long[] videoCacheIds) {
        AddToPlaylistDialog.createAddDialog(videoCacheIds).show(fragmentManager, "playlist");
    }

    public static void showDeleteVideosDialog(Context context, FragmentManager fragmentManager, long[] ids) {
        RemoveFromPlaylistDialog.newInstance(ids).show(fragmentManager, "playlist");
    }

    /**
     * ids are member row ids. The dialog gets both those ids and the matching video cache ids, in
     * play order.
     */
    public static void showMoveVideosDialog(Context context, FragmentManager fragmentManager, long[] ids) {
        long[] videoCacheIds = getVideoCacheIds(context, ids);
        AddToPlaylistDialog.createDialog(AddToPlaylistDialog.ACTION_MOVE, videoCacheIds, ids).show(
                fragmentManager, "playlist");
    }

    /**
     * Maps member row ids to their video_cache_id values, with one bound placeholder per id. For
     * example, ids {4, 9} give the selection "_id IN (?,?)" with args {"4","9"}. The result
     * follows play_order rather than input order and has one entry per matching row, so unknown
     * ids are dropped.
     */
    private static long[] getVideoCacheIds(Context context, long[] ids) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri);

        String[] placeholders = new String[ids.length];
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            placeholders[i] = "?";
            args[i] = String.valueOf(ids[i]);
        }
        String selection = "_id IN (" + TextUtils.join(",", placeholders) + ")";
        String[] projection = new String[] {
                "video_cache_id",
        };
        Cursor cursor = resolver.query(uri, projection, selection, args,
                "play_order");
        try {
            long[] newIds = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                long id = cursor.getLong(cursor
                        .getColumnIndex("video_cache_id"));
                newIds[i] = id;
            }
            return newIds;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the same id conversion as the move dialog, but with the copy action.
     */
    public static void showCopyVideosDialog(Context context, FragmentManager fragmentManager,
            long[] ids) {
        long[] videoCacheIds = getVideoCacheIds(context, ids);
        AddToPlaylistDialog.createDialog(AddToPlaylistDialog.ACTION_COPY, videoCacheIds, ids)
                .show(fragmentManager, "playlist");
    }

    /**
     * Inserts a playlist with created and updated in epoch seconds and video_count 0. It returns
     * the new row id, parsed from the last segment of the URI the provider returns.
     */
    public static long createPlaylist(Context context, String playlistName) {

        Uri uri = VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.contentUri);

        ContentValues values = new ContentValues();
        values.put("created",
                System.currentTimeMillis() / 1000);
        values.put("updated",
                System.currentTimeMillis() / 1000);
        values.put("name",
                playlistName);
        values.put("video_count", 0);
        Uri row = context.getContentResolver().insert(uri, values);
        return ContentUris.parseId(row);
    }

    /**
     * Targets the single row by appending playlistId to the URI, so no selection is passed. Only
     * name and updated change.
     */
    public static void renamePlaylist(Context context, long playlistId, String name) {

        Uri uri = ContentUris.withAppendedId(VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.contentUri), playlistId);

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("updated",
                currentTimeSeconds());

        context.getContentResolver().update(uri, values, null, null);
    }

    public static void deletePlaylists(Context context, long[] playlistIds) {

        // Returning here also keeps an empty "_id IN ()" selection from being built.
        if (playlistIds == null || playlistIds.length == 0) {
            return;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Uri uri = VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.contentUri);

        String[] placeholders = new String[playlistIds.length];
        String[] args = new String[playlistIds.length];
        for (int i = 0; i < playlistIds.length; i++) {
            placeholders[i] = "?";
            args[i] = String.valueOf(playlistIds[i]);
        }
        String selection = "_id IN (" + TextUtils.join(",", placeholders) + ")";

        operations.add(ContentProviderOperation.newDelete(uri).withSelection(selection, args).build());

        Uri uriMembers = VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri);

        // Playlist rows and their member rows are deleted in one batch, and both selections reuse
        // the same placeholders and arguments.
        String selectionMembers = "playlist_id IN (" + TextUtils.join(",", placeholders) + ")";
        operations.add(ContentProviderOperation.newDelete(uriMembers)
                .withSelection(selectionMembers, args).build());

        // Any failure from applyBatch, checked or not, is rethrown as a RuntimeException, so
        // callers need no throws clause.
        try {
            context.getContentResolver().applyBatch(
                    VideoCacheContentProvider.getPackageAuthority(context), operations);
        } catch (Exception e) {
            throw new RuntimeException("remove playlist failed", e);
        }
    }

    /**
     * Appends the videos after the playlist's current highest play_order. It then updates the
     * playlist's video_count and updated time, and sets its thumbnail when the playlist was empty.
     * A null or empty array does nothing.
     */
    public static void addVideosToPlaylist(Context context, long playlistId, long[] toAdd) {
        if (toAdd == null || toAdd.length == 0) {
            return;
        }
        Uri uri = VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri);
        String[] projection = new String[] {
                "max(play_order)",
        };
        String selection = "playlist_id = ?";
        String[] selectionArgs = new String[] {
                String.valueOf(playlistId),
        };
        // The aggregate is read from the first row. A NULL value means the playlist has no
        // members, which gives base 0.
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        cursor.moveToFirst();
        final int base;
        if (cursor.isNull(0)) {
            base = 0;
        } else {
            base = cursor.getInt(0);
        }
        cursor.close();

        // One ContentValues object is reused. It is cleared before each insert and again before
        // the playlist update, so member columns never reach the playlist row.
        ContentValues values = new ContentValues();

        // Rows are numbered base + i + 1. With a current maximum of 3, adding two videos gives
        // play_order 4 and 5.
        for (int i = 0; i < toAdd.length; i++) {
            long videoCacheId = toAdd[i];

            values.clear();
            values.put("playlist_id",
                    playlistId);
            values.put("video_cache_id",
                    videoCacheId);
            values.put("play_order", base
                    + i + 1); // 1
                              // 開始

            context.getContentResolver().insert(uri, values);
        }

        values.clear();

        if (base == 0) {
            // The playlist was empty, so its thumbnail is taken from the first added video
            Uri uriVideoCaches = VideoCacheContentProvider.buildAuthorityUri(context,
                    VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.contentUri);

            String selection2 = "_id = ?";
            String[] selectionArgs2 = new String[] {
                    String.valueOf(toAdd[0]),
            };
            // A null projection reads all columns, but only thumbnail_uri is used. A missing row
            // or a null value leaves the playlist's thumbnail unchanged.
            Cursor cursor2 = context.getContentResolver().query(uriVideoCaches, null, selection2,
                    selectionArgs2, null);
            String thumbnail = null;
            if (cursor2.moveToFirst()) {
                thumbnail = cursor2
                        .getString(cursor2
                                .getColumnIndex("thumbnail_uri"));
            }
            cursor2.close();
            if (thumbnail != null) {
                values.put("thumbnail_uri",
                        thumbnail);
            }
        }

        // base plus the number added equals the member count only while play_order runs 1..n
        // without gaps, which rebuildPlaylist restores. For example, base 3 plus 2 added stores 5.
        values.put("video_count", base
                + toAdd.length);
        values.put("updated",
                System.currentTimeMillis() / 1000);

        Uri uriPlaylist = VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.contentUri);

        String selectionPlaylist = "_id = ?";
        String[] selectionArgsPlaylist = new String[] {
                String.valueOf(playlistId),
        };
        context.getContentResolver().update(uriPlaylist, values, selectionPlaylist, selectionArgsPlaylist);
        return;
    }

    /**
     * The ids are playlist member row ids: the owning playlists are read before
     * the delete, since the rows are gone afterwards, and each one is then renumbered.
     */
    public static void deletePlaylistMembers(Context context, long[] ids) {
        Uri uri = VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri);
        String[] projection = new String[] {
                "playlist_id",
        };

        String[] questions = new String[ids.length];
        String[] questionArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            questions[i] = "?";
            questionArgs[i] = String.valueOf(ids[i]);
        }
        // The same selection and args serve both the playlist lookup and the delete below.
        String selection = "_id IN (" + TextUtils.join(",", questions) + ")";
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, selection, questionArgs, null);

        // A playlist is added once per deleted member, so a playlist that lost several members is
        // rebuilt once for each of them.
        List<Long> playlistIds = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                long playlistId = cursor
                        .getLong(
                                cursor.getColumnIndex("playlist_id"));
                playlistIds.add(playlistId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        resolver.delete(uri, selection, questionArgs);

        for (long id : playlistIds) {
            rebuildPlaylist(context, id);
        }
    }

    /**
     * Collects the playlists holding this video before deleting its member rows, then renumbers
     * each one. A playlist that holds the video twice is rebuilt twice.
     */
    public static void removeVideoFromAllPlaylists(Context context, long videoCacheId) {
        String[] args = new String[] {
                String.valueOf(videoCacheId)
        };

        Uri uri = VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri);

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(uri, null,
                "video_cache_id = ?", args,
                "_id");

        List<Long> playlistIds = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                long playlistId = cursor
                        .getLong(cursor
                                .getColumnIndex("playlist_id"));
                playlistIds.add(playlistId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Deletes this video's member rows from every playlist, using the same argument as the
        // query.
        resolver.delete(uri,
                "video_cache_id = ?", args);

        for (long id : playlistIds) {
            rebuildPlaylist(context, id);
        }
    }

    /**
     * Removes every member row for this video in this playlist, repeats included, then renumbers
     * the playlist. The args follow the selection's order, with the video id first.
     */
    public static void removeVideoFromPlaylist(Context context, long playlistId, long videoCacheId) {
        String[] args = new String[] {
                String.valueOf(videoCacheId),
                String.valueOf(playlistId),
        };

        Uri uri = VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri);

        ContentResolver resolver = context.getContentResolver();

        resolver.delete(uri,
                "video_cache_id = ? AND playlist_id = ?", args);

        rebuildPlaylist(context, playlistId);
    }

    /**
     * Renumbers a playlist's members to play_order 1..n and rewrites its updated time, video_count
     * and thumbnail_uri, all in one batch.
     */
    public static void rebuildPlaylist(Context context, long playlistId) {

        ContentResolver resolver = context.getContentResolver();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Uri uriJoined = VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.contentUri);
        // The video cache URI is queried with a playlist_id parameter. The returned rows must
        // carry play_order, playlists_member_id and thumbnail_uri, which the loop reads.
        uriJoined = uriJoined.buildUpon()
                .appendQueryParameter("playlist_id", String.valueOf(playlistId)).build();

        // No sort order is passed, so the provider's row order decides the new numbering.
        Cursor cursor = resolver.query(uriJoined, null, null, null, null);
        int videoCount;
        String thumbnailUri = null;
        try {
            videoCount = cursor.getCount();
            // Moves before the first row so that moveToNext starts at row one.
            cursor.moveToPosition(-1);
            int position = 0;
            while (cursor.moveToNext()) {
                position++;
                int playOrder = cursor
                        .getInt(cursor
                                .getColumnIndex("play_order"));
                long playlistsMemberId = cursor
                        .getLong(cursor
                                .getColumnIndex("playlists_member_id"));

                // Only rows that are out of place get an update. For example, orders 1, 3, 4
                // produce two updates, setting 3 to 2 and 4 to 3.
                if (playOrder != position) {
                    Uri uri2 = VideoCacheContentProvider.buildAuthorityUri(context,
                            VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri);
                    uri2 = ContentUris.withAppendedId(uri2, playlistsMemberId);
                    operations
                            .add(ContentProviderOperation
                                    .newUpdate(uri2)
                                    .withValue(
                                            "play_order",
                                            position).build());
                }
                // The first row's thumbnail becomes the playlist's thumbnail. With no rows it
                // stays null and the count is 0.
                if (position == 1) {
                    thumbnailUri = cursor
                            .getString(cursor
                                    .getColumnIndex("thumbnail_uri"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put("updated",
                currentTimeSeconds());
        values.put("thumbnail_uri",
                thumbnailUri);
        values.put("video_count", videoCount);

        {
            Uri playlistsRowUri = VideoCacheContentProvider.buildAuthorityUri(context,
                    VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.contentUri);
            playlistsRowUri = ContentUris.withAppendedId(playlistsRowUri, playlistId);
            // Added after the member updates, so the playlist row is written last in the batch.
            operations.add(ContentProviderOperation.newUpdate(playlistsRowUri).withValues(values).build());
        }

        try {
            resolver.applyBatch(VideoCacheContentProvider.getPackageAuthority(context), operations);
        } catch (Exception e) {
            throw new RuntimeException("rebuild playlist failed.", e);
        }
    }

    /**
     * Epoch seconds, the unit of every created and updated value written in this class.
     */
    private static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Moves one member from oldPosition to newPosition and shifts the rows in between by one;
     * memberId is the member row _id.
     */
    public static void changePlayOrder(Context context, long memberId, int oldPosition, int newPosition) {

        if (oldPosition == newPosition) {
            return;
        }
        
        long playlistId;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                VideoCacheContentProvider.buildAuthorityUri(context,
                        VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri),
                new String[] {
                    "playlist_id",
                },
                "_id = ?",
                new String[] {
                    String.valueOf(memberId)
                },
                null);
        try {
            // An unknown member id ends the call with no change.
            if (!cursor.moveToFirst()) {
                return;
            }
            playlistId = cursor
                    .getLong(cursor
                            .getColumnIndex("playlist_id"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Reads every member of the owning playlist in play order.
        Cursor cursor2 = resolver.query(
                VideoCacheContentProvider.buildAuthorityUri(context,
                        VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri),
                new String[] {
                    "_id",
                    "play_order",
                },
                "playlist_id = ?", new String[] {
                    String.valueOf(playlistId)
                },
                "play_order");
        try {
            int order;
            long id;
            while (cursor2.moveToNext()) {
                id = cursor2
                        .getLong(cursor2
                                .getColumnIndex("_id"));
                order = cursor2
                        .getInt(cursor2
                                .getColumnIndex("play_order"));
                // The moved member takes newPosition directly.
                if (id == memberId) {
                    operations.add(ContentProviderOperation
                            .newUpdate(ContentUris.withAppendedId(VideoCacheContentProvider.buildAuthorityUri(context,
                                    VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri), id))
                            .withValue(
                                    "play_order",
                                    newPosition).build());
                } else if (oldPosition > newPosition && order >= newPosition) {
                    // Moving up: every other row at or after newPosition moves one place later,
                    // including rows past oldPosition. For example, moving 5 to 2 in 1..6 gives
                    // orders 1, 2 (moved), 3, 4, 5, 7 before the rebuild.
                    operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(VideoCacheContentProvider.buildAuthorityUri(context,
                            VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri), id))
                            .withValue(
                                    "play_order",
                                    order + 1).build());
                } else if (oldPosition < newPosition && order <= newPosition) {
                    // Moving down: every other row at or before newPosition moves one place
                    // earlier. For example, moving 2 to 5 in 1..6 gives orders 0, 5 (moved), 2, 3,
                    // 4, 6, listed by original row.
                    operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(VideoCacheContentProvider.buildAuthorityUri(context,
                            VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri), id))
                            .withValue(
                                    "play_order",
                                    order - 1).build());
                }
            }
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }

        // The moved row and all shifted rows are written in one batch. On failure a
        // RuntimeException is thrown and the rebuild below does not run.
        try {
            ContentProviderResult[] result = resolver.applyBatch(
                    VideoCacheContentProvider.getPackageAuthority(context), operations);
            for (ContentProviderResult r : result) {
            }
        } catch (Exception e) {
            throw new RuntimeException("changePlayOrder failed", e);
        }

        checkPlayOrder(context, playlistId);
        // The shifts can leave gaps or a 0, as in the examples above. The rebuild renumbers the
        // rows to 1..n in sorted order, and the checkPlayOrder calls on either side only read.
        rebuildPlaylist(context, playlistId);
        checkPlayOrder(context, playlistId);
    }

    // Walks the playlist's members in play order; the values read are not used.
    @SuppressWarnings("unused")
    private static void checkPlayOrder(Context context, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = VideoCacheContentProvider.buildAuthorityUri(context,
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri);
        Cursor cursor = resolver.query(
                uri,
                null,
                "playlist_id = ?", new String[] {
                    String.valueOf(playlistId)
                },
                "play_order");
        try {
            while (cursor.moveToNext()) {
                long id = cursor
                        .getLong(cursor
                                .getColumnIndex("_id"));
                int playOrder = cursor
                        .getInt(cursor
                                .getColumnIndex("play_order"));
                if (cursor
                        .isNull(cursor
                                .getColumnIndex("play_order"))) {

                }
                String title = cursor
                        .getString(cursor
                                .getColumnIndex("video_cache_title"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a VideoInfo from video_id and the video_cache_-prefixed columns of a joined row.
     * Fields with no column here are set to zero, false or null.
     */
    public static VideoInfo cursorToVideoCache(Cursor cursor) {
        VideoInfo v = new VideoInfo();
        v.videoId = cursor
                .getString(cursor
                        .getColumnIndex("video_id"));
        v.thumbnailUrl = cursor
                .getString(cursor
                        .getColumnIndex("video_cache_thumbnail_uri"));
        v.title = cursor
                .getString(cursor
                        .getColumnIndex("video_cache_title"));
        v.viewCount = 0;
        v.rateAllowed = false;
        v.likeCount = 0;
        v.dislikeCount = 0;
        v.author = cursor
                .getString(cursor
                        .getColumnIndex("video_cache_author_name"));

        v.durationSeconds = cursor
                .getInt(cursor
                        .getColumnIndex("video_cache_duration"));
        v.relatedLinkUrl = null;
        v.uploaderLinkUrl = null;
        v.uploaderVideoLinkUrl = null;

        int status = cursor
                .getInt(cursor
                        .getColumnIndex("video_cache_status"));
        // Status codes map as follows: 0 to NONE, 1 through 3 to PRIMARY, 4 to SECONDARY, and any
        // other value, negative ones included, to TERTIARY.
        switch (status) {
        case 0:
            v.status = VideoInfo.STATUS_NONE;
            break;
        case 1:
        case 2:
        case 3:
            v.status = VideoInfo.STATUS_PRIMARY;
            break;
        case 4:
            v.status = VideoInfo.STATUS_SECONDARY;
            break;
        default:
            v.status = VideoInfo.STATUS_TERTIARY;
            break;
        }

        return v;
    }
}
