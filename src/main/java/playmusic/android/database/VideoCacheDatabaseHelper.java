/*
 * Creates and migrates the app's SQLite schema for cached videos, playlists and their items, video
 * metadata, play counts, search keywords and the play queue. onCreate builds the newest schema in
 * one pass, while onUpgrade replays only the steps newer than the stored version, each guarded by
 * an oldVersion threshold. Both share the same private create and alter helpers, so a step that
 * alters a table must run after the step that creates it. Search-keyword and play-queue SQL is
 * loaded from string resources through the kept Context.
 */
package playmusic.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import info.fountainpig.stplay.mv.R;

import playmusic.android.provider.VideoCacheContentProvider;

public class VideoCacheDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = VideoCacheDatabaseHelper.class.getSimpleName();
	
	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade
	 * with the stored version, so each increase needs a matching oldVersion block there and the
	 * same step added to onCreate.
	 */
	public static final int DATABASE_VERSION = 29;
	
	/**
	 * Kept for resource lookups by the instance helpers: the default playlist flag and name, and
	 * the search-keyword and play-queue SQL.
	 */
	private Context context;
	
	public VideoCacheDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory, VideoCacheDatabaseHelper.DATABASE_VERSION);
		this.context = context;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		createVideoCacheTables(db);
		createPlaylistsTable(db);
		createPlaylistItemsTable(db);
		createVideosTable(db);
		// The videos table is created without the link columns, so they are added right after it,
		// ending with the same layout an upgrade through version 23 gives.
		addVideoLinkColumns(db);
		createVideoPlayCountsTable(db);
		
		// Runs once the playlists table exists; a row is inserted only when the resource flag is
		// on.
		insertDefaultPlaylist(db);
		createSearchKeywordsTable(db);
		createPlayQueueTable(db);
		// Must follow createPlayQueueTable, since it alters play_queue.
		addPlayQueueFilesizeColumn(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block runs for every threshold above oldVersion, in order, so a database at version
		// 17 passes through all of them, gaining the cache columns before their durations are
		// divided at 24.
		if(oldVersion < 18) {
			// createVideoCacheTables already has these columns, so only databases made before
			// version 18 need them added.
			execSql(db, "ALTER TABLE " + VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.tableName + " ADD COLUMN title TEXT;");
			execSql(db, "ALTER TABLE " + VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.tableName + " ADD COLUMN thumbnail_uri TEXT;");
			execSql(db, "ALTER TABLE " + VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.tableName + " ADD COLUMN author_name TEXT;");
			execSql(db, "ALTER TABLE " + VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.tableName + " ADD COLUMN filesize INTEGER;");
			execSql(db, "ALTER TABLE " + VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.tableName + " ADD COLUMN video_width INTEGER;");
			execSql(db, "ALTER TABLE " + VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.tableName + " ADD COLUMN video_height INTEGER;");
			execSql(db, "ALTER TABLE " + VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.tableName + " ADD COLUMN video_duration INTEGER;");
		}
		if(oldVersion < 20) {
			createPlaylistsTable(db);
		}
		if(oldVersion < 21) {
			createPlaylistItemsTable(db);
		}
		if(oldVersion < 22) {
			createVideosTable(db);
			createVideoPlayCountsTable(db);
		}
		if(oldVersion < 23) {
			addVideoLinkColumns(db);
		}
		if(oldVersion < 24) {
			// Runs once per database; running it again would divide values that are already
			// converted.
			convertCacheDurations(db);
		}
		if(oldVersion < 25) {
			convertVideoDurations(db);
		}
		if(oldVersion < 26) {
			insertDefaultPlaylist(db);
		}
		if(oldVersion < 27) {
			createSearchKeywordsTable(db);
		}
		if(oldVersion < 28) {
			createPlayQueueTable(db);
		}
		if(oldVersion < 29) {
			addPlayQueueFilesizeColumn(db);
		}
	}
	private static void createVideoCacheTables(SQLiteDatabase db) {
		// video_id is UNIQUE, so a second row with the same video_id violates the constraint;
		// quality and status default to 0.
		execSql(db, "CREATE TABLE video_caches (_id INTEGER PRIMARY KEY autoincrement, "
				+ "created INTEGER NOT NULL, "
				+ "updated INTEGER, "
				+ "video_id VARCHAR(255) NOT NULL, "
				+ "quality INTEGER NOT NULL DEFAULT 0, "
				+ "source_uri TEXT, "
				+ "destination_uri TEXT, "
				+ "request_id INTEGER, "
				+ "status INTEGER NOT NULL DEFAULT 0, "
				+ "title TEXT, "
				+ "thumbnail_uri TEXT, "
				+ "author_name TEXT, "
				+ "filesize INTEGER, "
				+ "video_width INTEGER, "
				+ "video_height INTEGER, "
				+ "video_duration INTEGER, "
				+ "UNIQUE (video_id));");
		// The index speeds lookups of cache rows by request_id.
		execSql(db, "CREATE INDEX idx_request_id ON video_caches(request_id);");
	}
	private static void createPlaylistsTable(SQLiteDatabase db) {
		execSql(db, "CREATE TABLE " + VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.tableName + "(_id INTEGER PRIMARY KEY autoincrement, "
				+ "created INTEGER NOT NULL, "
				+ "updated INTEGER, "
				+ "name TEXT NOT NULL, "
				+ "video_count INTEGER NOT NULL DEFAULT 0, "
				+ "thumbnail_uri TEXT "
				+ ");");
	}
	private static void createPlaylistItemsTable(SQLiteDatabase db) {
		// Items point at playlists and caches by id only, with no foreign keys; play_order holds
		// the position within a playlist.
		execSql(db, "CREATE TABLE " + VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.tableName + "(_id INTEGER PRIMARY KEY autoincrement, "
				+ "playlist_id INTEGER NOT NULL, "
				+ "video_cache_id INTEGER NOT NULL, "
				+ "play_order INTEGER NOT NULL);");
		// Speeds fetching the items of one playlist.
		execSql(db, "CREATE INDEX idx_playlist_id ON " + VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.tableName + "(playlist_id)");
	}
	private static void createVideosTable(SQLiteDatabase db) {
		// uid is UNIQUE; the link columns are added by addVideoLinkColumns, not here.
		execSql(db, "CREATE TABLE " + VideoCacheContentProvider.VideoCacheUris.VideoTable.tableName + "(_id INTEGER PRIMARY KEY autoincrement, "
				+ "uid VARCHAR(255) NOT NULL, "
				+ "published INTEGER, "
				+ "updated INTEGER, "
				+ "title TEXT, "
				+ "summary TEXT, "
				+ "author_name TEXT, "
				+ "view_count INTEGER, "
				+ "favorite_count INTEGER, "
				+ "rate_allowed INTEGER, "
				+ "num_likes INTEGER, "
				+ "num_dislikes INTEGER, "
				+ "thumbnail_uri TEXT, "
				+ "duration INTEGER, "
				+ "UNIQUE(uid)"
				+ ");");
	}
	/**
	 * Both statements come from string resources, so the table layout is defined there; the table
	 * is created before its index.
	 */
	private static void createPlayQueueSchema(Context context, final SQLiteDatabase db) {
		execSql(db, context.getString(R.string.sqls__create_table_play_queue));
		execSql(db, context.getString(R.string.sqls__create_index_play_queue));
	}
	private static void addVideoLinkColumns(SQLiteDatabase db) {
		String sql = "ALTER TABLE " + VideoCacheContentProvider.VideoCacheUris.VideoTable.tableName;
		execSql(db, sql + " ADD COLUMN related_link_url TEXT;");
		execSql(db, sql + " ADD COLUMN uploader_link_url TEXT;");
		execSql(db, sql + " ADD COLUMN uploader_video_link_url TEXT;");
	}
	/**
	 * Divides only durations of 10000 or more, e.g. 215000 becomes 215 while 215 is left alone;
	 * integer division drops the remainder, so 215900 also becomes 215.
	 */
	private static void convertVideoDurations(SQLiteDatabase db) {
		execSql(db, "UPDATE videos SET duration = duration / 1000 WHERE duration >= 10000");
	}
	/**
	 * Unlike convertVideoDurations this divides every row, e.g. 215000 becomes 215 and 900 becomes
	 * 0; NULL durations stay NULL.
	 */
	private void convertCacheDurations(SQLiteDatabase db) {
		execSql(db, "UPDATE video_caches SET video_duration = video_duration / 1000;");
	}
	private static void createVideoPlayCountsTable(SQLiteDatabase db) {
		// video_id is UNIQUE, so each video has at most one play-count row, and play_count starts
		// at 0.
		execSql(db, "CREATE TABLE " + VideoCacheContentProvider.VideoCacheUris.VideosUri.tableName + "(_id INTEGER PRIMARY KEY autoincrement, "
				+ "created INTEGER, "
				+ "updated INTEGER, "
				+ "video_id INTEGER NOT NULL, "
				+ "play_count INTEGER NOT NULL DEFAULT 0, "
				+ "UNIQUE(video_id)"
				+ ");");
	}
	/**
	 * Inserts one playlist named from resources, with created and updated as epoch seconds;
	 * video_count takes its default 0. insertOrThrow raises on failure, and the exception leaves
	 * onCreate or onUpgrade.
	 */
	private void insertDefaultPlaylist(SQLiteDatabase db) {
		if(context.getResources().getBoolean(R.bool.capabilities__add_default_playlist)) {
			ContentValues values = new ContentValues();
			values.put("created", System.currentTimeMillis() / 1000);
			values.put("updated", System.currentTimeMillis() / 1000);
			values.put("name", 
					context.getString(R.string.default_playlist_name));
			db.insertOrThrow("playlists", null, values);
		}
	}
	private void createSearchKeywordsTable(SQLiteDatabase db) {
		execSql(db, context.getString(R.string.sqls__create_table_search_keywords));
	}
	private void createPlayQueueTable(SQLiteDatabase db) {
		createPlayQueueSchema(context, db);
	}
	private void addPlayQueueFilesizeColumn(SQLiteDatabase db) {
		// Assumes play_queue exists and lacks this column; SQLite rejects a second ADD COLUMN of
		// the same name.
		execSql(db, "ALTER TABLE play_queue ADD COLUMN video_cache_filesize INTEGER;");
	}
	
	private static void execSql(SQLiteDatabase db, String sql) {
		db.execSQL(sql);
	}
}
