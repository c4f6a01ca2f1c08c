package playmusic.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

import playmusic.android.database.VideoCacheDatabaseHelper;

/**
 * Shared insert, query, update and delete for providers whose first path segment names the table
 * and whose optional second segment is a row _id. Subclasses register matcher entries and decide
 * which match codes and MIME types are valid.
 */
public abstract class BaseContentProvider extends ContentProvider {

	public static final String authorityParam = "authority";

	protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	protected VideoCacheDatabaseHelper databaseHelper;

	private static final String tag = BaseContentProvider.class.getSimpleName();

	@Override
	public boolean onCreate() {
		databaseHelper = new VideoCacheDatabaseHelper(getContext(), "playmusic.sqlite", null);
		// Matcher entries must exist before any call reaches checkUri, or every URI is rejected.
		// The entries depend on getPackageAuthority, which needs the context.
		initUriMatcher();
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		int ret = databaseHelper.getWritableDatabase().delete(uri.getPathSegments().get(0),
				buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
		notifyChange(uri);
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		String mimeType = getMimeType(uriMatcher.match(uri));
		if (mimeType == null) {
			throw new IllegalArgumentException("unknown uri : " + uri);
		} else {
			return mimeType;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		long id = databaseHelper
		    .getWritableDatabase()
		    .insertOrThrow(uri.getPathSegments().get(0),
		        null, values);
		// The returned and notified URI carries the new row id. For example, .../search_keywords
		// becomes .../search_keywords/12. insertOrThrow raises SQLException rather than returning
		// -1.
		uri = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		Cursor c = queryDatabase(databaseHelper.getReadableDatabase(), uri,
				uri.getPathSegments().get(0), projection, selection,
				selectionArgs, sortOrder);
		// Observers of this URI get a requery when insert, update or delete notify it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Provider clients can override this method to return a different
	 * {@link Cursor} instance. For example, to return a cursor with joined
	 * values.
	 * 
	 * @param database
	 *            the {@link SQLiteDatabase} instance to use.
	 * @param uri
	 *            the original {@link Uri} passed to this
	 *            {@link ContentProvider}
	 * @param table
	 *            the table name of the query.
	 * @param projection
	 *            the projection array in
	 *            {@link ContentProvider#query(Uri, String[], String, String[], String)}
	 * @param selection
	 *            the selection in
	 *            {@link ContentProvider#query(Uri, String[], String, String[], String)}
	 * @param selectionArgs
	 *            the selection args in
	 *            {@link ContentProvider#query(Uri, String[], String, String[], String)}
	 * @param sortOrder
	 *            the sort order in
	 *            {@link ContentProvider#query(Uri, String[], String, String[], String)}
	 * 
	 * @return the {@link Cursor} returned by the query
	 */
	protected Cursor queryDatabase(SQLiteDatabase database, Uri uri,
			String table, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return database.query(table, projection, selection, selectionArgs, null,
				null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		checkUri(uri);
		int ret = databaseHelper.getWritableDatabase().update(
				uri.getPathSegments().get(0), values,
				buildSelection(uri, selection),
				buildSelectionArgs(uri, selectionArgs));
		notifyChange(uri);
		return ret;
	}

	/**
	 * Runs before any database access, so an unmatched URI never has its first path segment used
	 * as a table name.
	 */
	protected void checkUri(Uri uri) {
		if (!isKnownMatchCode(uriMatcher.match(uri))) {
			throw new IllegalArgumentException("unknown uri : " + uri);
		}
	}

	protected void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * For an item URI, the caller's clause is restricted to that _id. It is parenthesised so an OR
	 * inside it cannot widen the match. buildSelectionArgs must put the id first to line up with
	 * the leading placeholder.
	 */
	protected String buildSelection(Uri uri, String selection) {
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
	 * For example, .../search_keywords/7 with args {"foo"} gives {"7", "foo"}, matching "_id = ?
	 * AND (keyword = ?)". With null or empty args the result is just {"7"}.
	 */
	protected String[] buildSelectionArgs(Uri uri, String[] selectionArgs) {
		final List<String> segs = uri.getPathSegments();
		if (segs.size() != 1) {
			if (selectionArgs == null || selectionArgs.length == 0) {
				selectionArgs = new String[] { segs.get(1) };
			} else {
				final String[] values = new String[selectionArgs.length + 1];
				values[0] = segs.get(1);
				System.arraycopy(selectionArgs, 0, values, 1,
						selectionArgs.length);
				selectionArgs = values;
			}
		}
		return selectionArgs;
	}

	protected abstract void initUriMatcher();

	protected abstract boolean isKnownMatchCode(int match);

	protected abstract String getMimeType(int match);

	protected String getPackageAuthority() {
		return getContext().getPackageName();
	}

	/**
	 * Rewrites the authority to this provider's, so a contract URI can be matched and notified.
	 */
	protected Uri toAuthorityUri(Uri uri) {
		return uri.buildUpon().authority(getPackageAuthority()).build();
	}

}
