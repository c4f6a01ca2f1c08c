/*
 * Serves one search_keywords table through BaseContentProvider, whose CRUD methods treat the first
 * path segment as the table name. The Contract enum derives the table name, matcher codes,
 * placeholder content URI and MIME types. This class registers them under the package name plus
 * ".search-keyword" and answers the base class's match-code checks.
 */
package playmusic.android.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Locale;

public class SearchKeywordContentProvider extends BaseContentProvider {

	public static enum Contract {
		SEARCH_KEYWORDS;

		private final String tableName;
		private final int dirCode;
		private final int itemCode;
		public final Uri contentUri;
		public final String itemMimeType;
		public final String dirMimeType;

		/**
		 * With ordinal 0 the table is "search_keywords", the directory code is 0 and the item code
		 * is 1, all distinct from UriMatcher.NO_MATCH (-1). contentUri keeps the literal authority
		 * "authority" until withSearchKeywordAuthority replaces it.
		 */
		private Contract() {
			tableName = name().toLowerCase(Locale.ENGLISH);
			dirCode = ordinal() * 10;
			itemCode = dirCode + 1;
			contentUri = Uri.parse("content://authority/" + tableName);
			itemMimeType = "vnd.android.cursor.item/vnd.playmusic." + tableName;
			dirMimeType = "vnd.android.cursor.dir/vnd.playmusic." + tableName;
		}

		public static interface SearchKeywordColumns {
			public static final String KEY_ID = BaseColumns._ID;
			public static final String KEY_CREATED = "created";
			public static final String KEY_UPDATED = "updated";
			public static final String KEY_KEYWORD = "keyword";
		}

		public static class HistoryTable implements SearchKeywordColumns {
			public static final String tableName = SEARCH_KEYWORDS.tableName;
			public static final Uri contentUri = SEARCH_KEYWORDS.contentUri;
			public static final String dirMimeType = SEARCH_KEYWORDS.dirMimeType;
			public static final String itemMimeType = SEARCH_KEYWORDS.itemMimeType;
		}
	}

	private static final String authoritySuffix = ".search-keyword";

	private static final String tag = SearchKeywordContentProvider.class.getSimpleName();

	@Override
	protected void initUriMatcher() {
		// Entries go into the static matcher declared in BaseContentProvider, under the suffixed
		// authority. "search_keywords/7" matches code 1, but "search_keywords/x" matches nothing
		// because "#" accepts digits only.
		final String authority = getPackageAuthority();
		uriMatcher.addURI(authority, Contract.SEARCH_KEYWORDS.tableName, Contract.SEARCH_KEYWORDS.dirCode);
		uriMatcher.addURI(authority, Contract.SEARCH_KEYWORDS.tableName + "/#", Contract.SEARCH_KEYWORDS.itemCode);
	}

	@Override
	protected boolean isKnownMatchCode(int match) {
		for (Contract uris : Contract.values()) {
			if (match == uris.dirCode || match == uris.itemCode) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String getMimeType(int code) {
		// Only the first Contract constant is consulted: a code equal to its dirCode gets the
		// directory type, and any other code gets the item type.
		final Contract[] list = Contract.values();
		if (0 < list.length) {
			final Contract uri = list[0];
			if (code == uri.dirCode) {
				return uri.dirMimeType;
			} else {
				return uri.itemMimeType;
			}
		} else {
			return null;
		}
	}

	@Override
	protected String getPackageAuthority() {
		// package name followed by ".search-keyword"
		return super.getPackageAuthority() + authoritySuffix;
	}

	public static Uri withSearchKeywordAuthority(Context context, Uri baseUri) {
		return baseUri.buildUpon().authority(getSearchKeywordAuthority(context)).build();
	}

	private static String getSearchKeywordAuthority(Context context) {
		return context.getPackageName() + authoritySuffix;
	}
}
