/*
 * Exposes the "playmusic.sqlite" database, opened through VideoCacheDatabaseHelper, as a content
 * provider whose authority is the package name. Each VideoCacheUris constant supplies a table
 * name, two matcher codes, a placeholder content URI and MIME types. registerUris loads these into
 * a static UriMatcher in onCreate, and every CRUD call first passes validateUri against those
 * codes. The first path segment is the table, and an optional numeric second segment becomes an
 * "_id = ?" filter through buildSelection and buildSelectionArgs. Queries on playlist members and
 * play histories read joined subqueries, and every write also notifies the joined URIs that depend
 * on the written table.
 */
package playmusic.android.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import playmusic.android.database.VideoCacheDatabaseHelper;

public class VideoCacheContentProvider extends ContentProvider {

	/**
	 * One constant per table. Codes come from the ordinal in steps of ten, so inserting or
	 * reordering constants shifts the codes of every later constant. For example, VIDEOS (ordinal
	 * 3) gets 30 for the table and 31 for a single row.
	 */
	public enum VideoCacheUris {
		VIDEO_CACHES(VideoCacheColumns.idColumn, VideoCacheColumns.createdColumn, VideoCacheColumns.updatedColumn,
				VideoCacheColumns.videoIdColumn, VideoCacheColumns.qualityColumn, VideoCacheColumns.sourceUriColumn,
				VideoCacheColumns.destinationUriColumn, VideoCacheColumns.requestIdColumn, VideoCacheColumns.statusColumn),
		PLAYLISTS(PlaylistColumns.idColumn, PlaylistColumns.createdColumn, PlaylistColumns.updatedColumn, PlaylistColumns.nameColumn,
				PlaylistColumns.videoCountColumn, PlaylistColumns.thumbnailUriColumn),
		PLAYLISTS_MEMBERS(PlaylistMemberColumns.idColumn, PlaylistMemberColumns.playlistIdColumn,
		        PlaylistMemberColumns.videoCacheIdColumn, PlaylistMemberColumns.playOrderColumn),
		VIDEOS(VideoColumns.idColumn, VideoColumns.uidColumn, VideoColumns.publishedColumn, VideoColumns.updatedColumn,
				VideoColumns.titleColumn, VideoColumns.summaryColumn, VideoColumns.authorNameColumn, VideoColumns.viewCountColumn,
				VideoColumns.favoriteCountColumn, VideoColumns.rateAllowedColumn, VideoColumns.numLikesColumn,
				VideoColumns.numDislikesColumn, VideoColumns.thumbnailUriColumn, VideoColumns.durationColumn,
				VideoColumns.relatedLinkUrlColumn, VideoColumns.uploaderLinkUrlColumn, VideoColumns.uploaderVideoLinkUrlColumn),
		PLAY_HISTORIES(PlayHistoryColumns.idColumn, PlayHistoryColumns.createdColumn, PlayHistoryColumns.updatedColumn,
				PlayHistoryColumns.videoIdColumn, PlayHistoryColumns.playCountColumn),
		/**
		 * columnNames for PLAY_QUEUE holds only the id column, although PlayQueueColumns declares
		 * more names.
		 */
		PLAY_QUEUE(PlayQueueColumns.idColumn);

		private final String tableName;
		private final int baseCode;
		private final int itemCode;
		public final Uri contentUri;
		public final String itemMimeType;
		public final String dirMimeType;
		public final List<String> columnNames;

		/**
		 * tableName is the lowercased constant name, e.g. PLAYLISTS_MEMBERS gives
		 * "playlists_members". contentUri uses the literal authority "authority", so it matches
		 * nothing until buildAuthorityUri puts the package name in its place. columnNames is an
		 * unmodifiable view of the varargs array.
		 */
		private VideoCacheUris(String... columns) {
			tableName = name().toLowerCase(Locale.ENGLISH);
			// VIDEO_CACHES gets 0 and 1, PLAY_QUEUE gets 50 and 51. None of these equals
			// UriMatcher.NO_MATCH (-1), so an unmatched URI never passes for a known one.
			baseCode = ordinal() * 10;
			itemCode = baseCode + 1;
			contentUri = Uri.parse("content://authority/" + tableName);
			itemMimeType = "vnd.android.cursor.item/vnd.playmusic." + tableName;
			dirMimeType = "vnd.android.cursor.dir/vnd.playmusic." + tableName;
			columnNames = Collections.unmodifiableList(Arrays.asList(columns));
		}

		/**
		 * Real column names of video_caches. The query joins read title, author_name, filesize,
		 * video_width, video_height, video_duration, thumbnail_uri, destination_uri and status
		 * from here under renamed aliases.
		 */
		public static interface VideoCacheColumns {
			public static final String idColumn = BaseColumns._ID;
			public static final String createdColumn = "created";
			public static final String updatedColumn = "updated";
			public static final String videoIdColumn = "video_id";
			public static final String durationColumn = "video_duration";
			public static final String qualityColumn = "quality";
			public static final String sourceUriColumn = "source_uri";
			public static final String destinationUriColumn = "destination_uri";
			public static final String requestIdColumn = "request_id";
			public static final String statusColumn = "status";
			public static final String thumbnailUriColumn = "thumbnail_uri";

			public static final String titleColumn = "title";
			public static final String authorNameColumn = "author_name";
			public static final String filesizeColumn = "filesize";
			public static final String videoWidthColumn = "video_width";
			public static final String videoHeightColumn = "video_height";
		}

		/**
		 * The status values are stored in statusColumn. statusNone (0) is also the value the
		 * play_histories join substitutes when a video has no cache row.
		 */
		public static class VideoCacheTable implements VideoCacheColumns {
			public static final int statusNone = 0;
			public static final int statusQueued = 1;
			public static final int statusDownloading = 2;
			public static final int statusCompleted = 3;
			public static final int statusFailed = 4;
			/** Request Error */
			public static final int errorUnauthorized = 401;
			/**
			 * These values equal the HTTP status codes of the same names.
			 */
			public static final int errorPaymentRequired = 402;
			public static final int errorForbidden = 403;

			public static final String tableName = VIDEO_CACHES.tableName;
			public static final Uri contentUri = VIDEO_CACHES.contentUri;
			public static final String dirMimeType = VIDEO_CACHES.dirMimeType;
			public static final String itemMimeType = VIDEO_CACHES.itemMimeType;
		}

		public static interface PlaylistColumns {
			public static final String idColumn = BaseColumns._ID;
			public static final String createdColumn = "created";
			public static final String updatedColumn = "updated";
			public static final String nameColumn = "name";
			public static final String videoCountColumn = "video_count";
			public static final String thumbnailUriColumn = "thumbnail_uri";
		}

		/**
		 * PlaylistsUri addresses the playlists table. Its nested PlaylistMemberContract addresses
		 * playlists_members, whose query returns the joined view built in query.
		 */
		public static class PlaylistsUri implements PlaylistColumns {
			public static final String tableName = PLAYLISTS.tableName;
			public static final Uri contentUri = PLAYLISTS.contentUri;
			public static final String dirMimeType = PLAYLISTS.dirMimeType;
			public static final String itemMimeType = PLAYLISTS.itemMimeType;

			public static class PlaylistMemberContract implements PlaylistMemberColumns {
				public static final String tableName = PLAYLISTS_MEMBERS.tableName;
				public static final Uri contentUri = PLAYLISTS_MEMBERS.contentUri;
				public static final String dirMimeType = PLAYLISTS_MEMBERS.dirMimeType;
				public static final String itemMimeType = PLAYLISTS_MEMBERS.itemMimeType;
			}
		}

		/**
		 * Only the first four names are stored columns. The rest exist only in the
		 * playlists_members subquery built by query, so they can appear in projection, selection
		 * and sort order, but not in insert or update values, which go to the plain table.
		 */
		public static interface PlaylistMemberColumns {
			public static final String idColumn = BaseColumns._ID;
			public static final String playlistIdColumn = "playlist_id";
			public static final String videoCacheIdColumn = "video_cache_id";
			public static final String playOrderColumn = "play_order";

			// joined column names
			public static final String videoIdColumn = "video_id";
			public static final String videoCacheTitleColumn = "video_cache_title";
			public static final String videoCacheAuthorNameColumn = "video_cache_author_name";
			public static final String videoCacheFilesizeColumn = "video_cache_filesize";
			public static final String videoCacheWidthColumn = "video_cache_width";
			public static final String videoCacheHeightColumn = "video_cache_height";
			public static final String videoCacheDurationColumn = "video_cache_duration";
			public static final String videoCacheThumbnailUriColumn = "video_cache_thumbnail_uri";
			public static final String videoCacheDestinationUriColumn = "video_cache_destination_uri";
			public static final String videoCacheStatusColumn = "video_cache_status";
			public static final String playlistNameColumn = "playlist_name";
			public static final String playlistThumbnailUriColumn = "playlist_thumbnail_uri";
			public static final String playlistVideoCountColumn = "playlist_video_count";
		}

		/**
		 * Columns of the videos table. The play_histories join exposes each of them again with a
		 * "video_" prefix.
		 */
		public static interface VideoColumns {
			public static final String idColumn = BaseColumns._ID;
			public static final String uidColumn = "uid";
			public static final String publishedColumn = "published";
			public static final String updatedColumn = "updated";
			public static final String titleColumn = "title";
			public static final String summaryColumn = "summary";
			public static final String authorNameColumn = "author_name";
			public static final String viewCountColumn = "view_count";
			public static final String favoriteCountColumn = "favorite_count";
			public static final String rateAllowedColumn = "rate_allowed";
			public static final String numLikesColumn = "num_likes";
			public static final String numDislikesColumn = "num_dislikes";
			public static final String thumbnailUriColumn = "thumbnail_uri";
			public static final String durationColumn = "duration";
			public static final String relatedLinkUrlColumn = "related_link_url";
			public static final String uploaderLinkUrlColumn = "uploader_link_url";
			public static final String uploaderVideoLinkUrlColumn = "uploader_video_link_url";
		}

		public static class VideoTable implements VideoColumns {
			public static final String tableName = VIDEOS.tableName;
			public static final Uri contentUri = VIDEOS.contentUri;
			public static final String dirMimeType = VIDEOS.dirMimeType;
			public static final String itemMimeType = VIDEOS.itemMimeType;
		}

		/**
		 * The first five names are stored in play_histories. The rest come from the join in query,
		 * and videoCacheStatusColumn comes from the left-joined video_caches row, or 0 when there
		 * is none.
		 */
		public static interface PlayHistoryColumns {
			public static final String idColumn = BaseColumns._ID;
			public static final String createdColumn = "created";
			public static final String updatedColumn = "updated";
			public static final String videoIdColumn = "video_id";
			public static final String playCountColumn = "play_count";

			// joined column names
			public static final String videoUidColumn = "video_uid";
			public static final String videoPublishedColumn = "video_published";
			public static final String videoUpdatedColumn = "video_updated";
			public static final String videoTitleColumn = "video_title";
			public static final String videoSummaryColumn = "video_summary";
			public static final String videoAuthorNameColumn = "video_author_name";
			public static final String videoViewCountColumn = "video_view_count";
			public static final String videoFavoriteCountColumn = "video_favorite_count";
			public static final String videoRateAllowedColumn = "video_rate_allowed";
			public static final String videoNumLikesColumn = "video_num_likes";
			public static final String videoNumDislikesColumn = "video_num_dislikes";
			public static final String videoThumbnailUriColumn = "video_thumbnail_uri";
			public static final String videoDurationColumn = "video_duration";
			public static final String videoRelatedLinkUrlColumn = "video_related_link_url";
			public static final String videoUploaderLinkUrlColumn = "video_uploader_link_url";
			public static final String videoUploaderVideoLinkUrlColumn = "video_uploader_video_link_url";
			public static final String videoCacheStatusColumn = "video_cache_status";
		}

		/**
		 * Despite its name, VideosUri addresses play_histories, the joined history view, not the
		 * videos table.
		 */
		public static class VideosUri implements PlayHistoryColumns {
			public static final String tableName = PLAY_HISTORIES.tableName;
			public static final Uri contentUri = PLAY_HISTORIES.contentUri;
			public static final String dirMimeType = PLAY_HISTORIES.dirMimeType;
			public static final String itemMimeType = PLAY_HISTORIES.itemMimeType;
		}

		/**
		 * query reads play_queue by name through the plain branch with no join. So the
		 * video_cache_* names resolve only if play_queue itself provides them.
		 */
		public static interface PlayQueueColumns {
			public static final String idColumn = BaseColumns._ID;
			public static final String playOrderColumn = "play_order";

			public static final String videoIdColumn = "video_id";
			public static final String videoCacheThumbnailUriColumn = "video_cache_thumbnail_uri";
			public static final String videoCacheTitleColumn = "video_cache_title";
			public static final String videoCacheAuthorNameColumn = "video_cache_author_name";
			public static final String videoCacheDurationColumn = "video_cache_duration";
			public static final String videoCacheStatusColumn = "video_cache_status";
			public static final String videoCacheDestinationUriColumn = "video_cache_destination_uri";
			public static final String videoCacheFilesizeColumn = "video_cache_filesize";
		}

		public static class PlayOrderUri implements PlayQueueColumns {
			public static final String tableName = PLAY_QUEUE.tableName;
			public static final Uri contentUri = PLAY_QUEUE.contentUri;
			public static final String dirMimeType = PLAY_QUEUE.dirMimeType;
			public static final String itemMimeType = PLAY_QUEUE.itemMimeType;
		}
	}

	public static final String authorityParam = "authority";

	/**
	 * Static, so it is shared across provider instances; registerUris adds its entries when
	 * onCreate runs.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private VideoCacheDatabaseHelper databaseHelper;

	private static final String tag = VideoCacheContentProvider.class.getSimpleName();

	@Override
	public boolean onCreate() {
		databaseHelper = new VideoCacheDatabaseHelper(getContext(), "playmusic.sqlite", null);
		registerUris();
		return true;
	}

	/**
	 * Registers a table pattern and a "/#" row pattern for each of the six constants under the
	 * package-name authority. "#" matches digits only, so "videos/abc" yields NO_MATCH and is
	 * rejected by validateUri.
	 */
	private void registerUris() {
		final String authority = getPackageAuthority(getContext());
		uriMatcher.addURI(authority, VideoCacheUris.VIDEO_CACHES.tableName, VideoCacheUris.VIDEO_CACHES.baseCode);
		uriMatcher.addURI(authority, VideoCacheUris.VIDEO_CACHES.tableName + "/#", VideoCacheUris.VIDEO_CACHES.itemCode);
		uriMatcher.addURI(authority, VideoCacheUris.PLAYLISTS.tableName, VideoCacheUris.PLAYLISTS.baseCode);
		uriMatcher.addURI(authority, VideoCacheUris.PLAYLISTS.tableName + "/#", VideoCacheUris.PLAYLISTS.itemCode);
		uriMatcher.addURI(authority, VideoCacheUris.PLAYLISTS_MEMBERS.tableName, VideoCacheUris.PLAYLISTS_MEMBERS.baseCode);
		uriMatcher.addURI(authority, VideoCacheUris.PLAYLISTS_MEMBERS.tableName + "/#", VideoCacheUris.PLAYLISTS_MEMBERS.itemCode);
		uriMatcher.addURI(authority, VideoCacheUris.PLAY_HISTORIES.tableName, VideoCacheUris.PLAY_HISTORIES.baseCode);
		uriMatcher.addURI(authority, VideoCacheUris.PLAY_HISTORIES.tableName + "/#", VideoCacheUris.PLAY_HISTORIES.itemCode);
		uriMatcher.addURI(authority, VideoCacheUris.VIDEOS.tableName, VideoCacheUris.VIDEOS.baseCode);
		uriMatcher.addURI(authority, VideoCacheUris.VIDEOS.tableName + "/#", VideoCacheUris.VIDEOS.itemCode);
		uriMatcher.addURI(authority, VideoCacheUris.PLAY_QUEUE.tableName, VideoCacheUris.PLAY_QUEUE.baseCode);
		uriMatcher.addURI(authority, VideoCacheUris.PLAY_QUEUE.tableName + "/#", VideoCacheUris.PLAY_QUEUE.itemCode);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insertOrThrow raises SQLException on a failed insert, so no URI is returned and no
		// notification is sent. The table comes from the first path segment.
		validateUri(uri);
		long id = databaseHelper.getWritableDatabase().insertOrThrow(uri.getPathSegments().get(0),
		        null, values);
		uri = ContentUris.withAppendedId(uri, id);
		notifyRelatedUris(uri);
		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		validateUri(uri);
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		final String table = uri.getPathSegments().get(0);
		final Cursor c;
		// "video_caches".endsWith(table) is true here only for the video_caches table, since
		// validateUri admits no other table name ending that way. When a playlist_id query
		// parameter is present, this branch ignores projection, selection, selectionArgs,
		// sortOrder and any row id in the path.
		if (VideoCacheUris.VIDEO_CACHES.tableName.endsWith(table) && uri.getQueryParameter("playlist_id") != null) {
			// Returns the member's own _id renamed to playlists_member_id, so it does not clash
			// with video_caches._id in the result. Rows are ordered by the member's play_order,
			// and the playlist id is bound as the only argument.
			c = db.rawQuery(
					"SELECT playlists_members._id AS playlists_member_id, playlists_members.play_order, video_caches.* FROM playlists_members INNER JOIN video_caches ON playlists_members.video_cache_id = video_caches._id WHERE playlists_members.playlist_id = ? ORDER BY playlists_members.play_order;",
					new String[] { uri.getQueryParameter("playlist_id") });
		} else if (VideoCacheUris.PlaylistsUri.PlaylistMemberContract.tableName.equals(table)) {
			// The subquery is aliased back to "playlists_members", so caller selections can mix
			// stored columns with the aliases. A row URI's "_id = ?" still filters on
			// playlists_members._id. The inner joins drop members whose cache row or playlist row
			// is missing.
			qb.setTables("(SELECT playlists_members.*, video_caches.video_id, video_caches.title AS video_cache_title, video_caches.author_name AS video_cache_author_name, video_caches.filesize AS video_cache_filesize, video_caches.video_width AS video_cache_width, video_caches.video_height AS video_cache_height, video_caches.video_duration AS video_cache_duration, video_caches.thumbnail_uri AS video_cache_thumbnail_uri, playlists.name AS playlist_name, video_caches.destination_uri AS video_cache_destination_uri, video_caches.status AS video_cache_status, playlists.thumbnail_uri AS playlist_thumbnail_uri, playlists.video_count AS playlist_video_count FROM playlists_members INNER JOIN video_caches ON playlists_members.video_cache_id = video_caches._id INNER JOIN playlists ON playlists_members.playlist_id = playlists._id) playlists_members");
			c = qb.query(db, projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
		} else if (VideoCacheUris.VideosUri.tableName.equals(table)) {
			// The inner join drops histories whose video row is missing. The left outer join keeps
			// videos that have no cache, and COALESCE then reports statusNone (0) for their
			// status. The alias "play_histories" keeps selections and row ids working as on the
			// plain table.
			qb.setTables("(SELECT play_histories.*, videos.uid AS video_uid, videos.published AS video_published, videos.updated AS video_updated, videos.title AS video_title, videos.summary AS video_summary, videos.author_name AS video_author_name, videos.view_count AS video_view_count, videos.favorite_count AS video_favorite_count, videos.rate_allowed AS video_rate_allowed, videos.num_likes AS video_num_likes, videos.num_dislikes AS video_num_dislikes, videos.thumbnail_uri AS video_thumbnail_uri, videos.duration AS video_duration, videos.related_link_url AS video_related_link_url, videos.uploader_link_url AS video_uploader_link_url, videos.uploader_video_link_url AS video_uploader_video_link_url, COALESCE(video_caches.status, "
					+ VideoCacheUris.VideoCacheTable.statusNone
					+ ") AS video_cache_status FROM play_histories INNER JOIN videos ON play_histories.video_id = videos._id LEFT OUTER JOIN video_caches ON videos.uid = video_caches.video_id) play_histories");
			c = qb.query(db, projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
		} else {
			// Every other table is queried directly. The same id filter is added when the URI
			// carries a row id.
			c = db.query(table, projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null,
			        null, sortOrder);
		}
		// setNotificationUri also watches descendant URIs, so a change notified on videos/5
		// refreshes a cursor opened on videos.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// A row URI limits the update to that _id. Notifications are sent even when no row
		// changed.
		validateUri(uri);
		int ret = databaseHelper.getWritableDatabase().update(uri.getPathSegments().get(0), values,
				buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
		notifyRelatedUris(uri);
		return ret;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Like update, a row URI adds the _id filter. Without one, a null selection deletes every
		// row of the table.
		validateUri(uri);
		int ret = databaseHelper.getWritableDatabase().delete(uri.getPathSegments().get(0), buildSelection(uri, selection),
				buildSelectionArgs(uri, selectionArgs));
		notifyRelatedUris(uri);
		return ret;
	}

	/**
	 * Always notifies the given URI. For example, a write to video_caches also notifies
	 * play_histories and playlists_members, because both joined views read cache columns. A write
	 * to videos notifies play_histories, and a write to playlists notifies playlists_members.
	 */
	private void notifyRelatedUris(Uri uri) {
		final ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(uri, null);
		final String table = uri.getPathSegments().get(0);
		if (VideoCacheUris.VideoTable.tableName.equals(table) || VideoCacheUris.VideoCacheTable.tableName.equals(table)) {
			resolver.notifyChange(toAuthorityUri(VideoCacheUris.VideosUri.contentUri), null);
		}
		if (VideoCacheUris.PlaylistsUri.tableName.equals(table) || VideoCacheUris.VideoCacheTable.tableName.equals(table)) {
			resolver.notifyChange(toAuthorityUri(VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri), null);
		}
	}

	/**
	 * Scans the constants for the matched code. NO_MATCH (-1) equals no code, so unknown URIs fall
	 * through to the exception rather than returning null.
	 */
	@Override
	public String getType(Uri uri) {
		final int match = uriMatcher.match(uri);
		final VideoCacheUris[] values = VideoCacheUris.values();
		for (final VideoCacheUris matchUri : values) {
			if (match == matchUri.baseCode) {
				return matchUri.dirMimeType;
			} else if (match == matchUri.itemCode) {
				return matchUri.itemMimeType;
			}
		}
		throw new IllegalArgumentException("unknown uri : " + uri);
	}

	/**
	 * Accepts only URIs that registerUris matched, and throws IllegalArgumentException for
	 * anything else. This runs before the path segments are used as table names and row ids.
	 */
	private void validateUri(Uri uri) {
		final int match = uriMatcher.match(uri);
		for (VideoCacheUris uris : VideoCacheUris.values()) {
			if (match == uris.baseCode || match == uris.itemCode) {
				return;
			}
		}
		throw new IllegalArgumentException("unknown uri : " + uri);
	}

	/**
	 * A row URI becomes "_id = ?", and any caller selection is wrapped in parentheses after AND.
	 * For example, "videos/5" with "num_likes > ?" gives "_id = ? AND (num_likes > ?)". A URI with
	 * only a table segment keeps the caller's selection unchanged.
	 */
	private String buildSelection(Uri uri, String selection) {
		if (uri.getPathSegments().size() != 1) {
			StringBuilder sb = new StringBuilder();
			sb.append(BaseColumns._ID).append(" = ?");
			if (selection == null) {
				sb.append("");
			} else {
				sb.append(" AND (").append(selection).append(")");
			}
			return sb.toString();
		} else {
			return selection;
		}
	}

	/**
	 * The row id goes first because "_id = ?" precedes the caller's placeholders. For example,
	 * "videos/5" with ["10"] gives ["5", "10"]. Null or empty caller arguments give just ["5"].
	 */
	private String[] buildSelectionArgs(Uri uri, String[] selectionArgs) {
		final List<String> segs = uri.getPathSegments();
		if (segs.size() != 1) {
			if (selectionArgs == null || selectionArgs.length == 0) {
				selectionArgs = new String[] { segs.get(1) };
			} else {
				final String[] values = new String[selectionArgs.length + 1];
				values[0] = segs.get(1);
				System.arraycopy(selectionArgs, 0, values, 1, selectionArgs.length);
				selectionArgs = values;
			}
		}
		return selectionArgs;
	}

	private String getAuthority() {
		return getPackageAuthority(getContext());
	}

	/**
	 * registerUris and buildAuthorityUri both use this value, so matcher entries and notification
	 * URIs share one authority.
	 */
	public static String getPackageAuthority(Context context) {
		return context.getPackageName();
	}

	private Uri toAuthorityUri(Uri uri) {
		return buildAuthorityUri(getContext(), uri);
	}

	public static Uri buildAuthorityUri(Context context, Uri uri) {
		return uri.buildUpon().authority(getPackageAuthority(context)).build();
	}
}
