/*
 * Records search keywords in the history table behind SearchKeywordContentProvider, and can clear
 * that table. Saving trims the keyword, then refreshes the updated time of a matching row or
 * inserts a new row. Finally it deletes history beyond the configured maximum.
 */
package playmusic.android.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import info.fountainpig.stplay.mv.R;

import playmusic.android.provider.SearchKeywordContentProvider;

public class SearchKeywordHelper {
    public static void saveSearchKeyword(Context context, String keyword) {
        String trimmedKeyword = keyword.trim();
        ContentValues values = new ContentValues();
        // Seconds since the epoch. The same value is used for updated and created, so a new row
        // gets equal times.
        long now = System.currentTimeMillis() / 1000;
        values.put("updated", now);

        Uri table = SearchKeywordContentProvider.withSearchKeywordAuthority(context,
                SearchKeywordContentProvider.Contract.HistoryTable.contentUri);
        ContentResolver resolver = context.getContentResolver();
        int updated = resolver.update(table, values,
                "keyword = ?",
                new String[] {
                    trimmedKeyword
                });
        // No row matched, so the keyword is new. A repeated search only refreshes its updated
        // time, and no duplicate row is added.
        if (updated == 0) {
            ContentValues values2 = new ContentValues();
            values2.put("created", now);
            values2.put("updated", now);
            values2.put("keyword", trimmedKeyword);
            resolver.insert(table, values2);
        }

        int maxKeywords = SettingsPrefs.getMaxSearchKeywords(context);
        // The delete selection comes from a string resource with the limit substituted into it. A
        // negative limit leaves the history untrimmed.
        if (maxKeywords >= 0) {
            resolver.delete(table, context.getString(R.string.sqls__delete_search_tables_where, maxKeywords),
                    new String[] {});
        }
    }

    public static void clearSearchKeywords(Context context) {
        Uri table = SearchKeywordContentProvider.withSearchKeywordAuthority(context,
                SearchKeywordContentProvider.Contract.HistoryTable.contentUri);
        // A null selection deletes every history row.
        context.getContentResolver().delete(table, null, null);
    }
}
