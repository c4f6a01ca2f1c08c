/*
 * Playlist row as a plain object, shown by its name.
 */
package playmusic.android.model;

import android.database.Cursor;

public class Playlist{
	public long id;
	public String name;
	public String thumbnailUrl;
	public int videoCount;
    @Override
    public String toString() {
        return name;
    }

    /**
     * Reads the cursor's current row without moving it, so the caller positions it first; the
     * cursor must carry _id, name, video_count and thumbnail_uri, as the playlists table does.
     */
    public static Playlist fromCursor(Cursor cursor) {
        Playlist object = new Playlist();
        object.id  = cursor.getLong(cursor.getColumnIndex("_id"));
        object.name = cursor.getString(cursor.getColumnIndex("name"));
        object.videoCount = cursor.getInt(cursor.getColumnIndex("video_count"));
        object.thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnail_uri"));
        return object;
    }
}
