/*
 * Saves one more keyword than the limit SettingsPrefs reports, then a padded copy of the newest,
 * and reads history back ordered by _id, oldest first. With a limit of 3: k0 to k3 leave k1, k2
 * and k3, and " k3 " is trimmed to a keyword already kept, so the count stays 3.
 * clearSearchKeywords must then empty the table.
 */
package playmusic.android.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playmusic.android.provider.SearchKeywordContentProvider;

/** Search history as the search screen saves, lists and clears it. */
@RunWith(RobolectricTestRunner.class)
public class SearchKeywordHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private List<String> keywords() {
		List<String> keywords = new ArrayList<String>();
		// Ordering by _id gives save order, which the first and last checks rely on.
		Cursor cursor = context.getContentResolver().query(SearchKeywordContentProvider.withSearchKeywordAuthority(
				context, SearchKeywordContentProvider.Contract.HistoryTable.contentUri), null, null, null, "_id");
		while (cursor.moveToNext()) {
			keywords.add(cursor.getString(cursor.getColumnIndex("keyword")));
		}
		cursor.close();
		return keywords;
	}

	@Test
	public void keywordsAreSavedOncePrunedToTheLimitAndCleared() {
		int max = SettingsPrefs.getMaxSearchKeywords(context);
		for (int i = 0; i <= max; i++) {
			SearchKeywordHelper.saveSearchKeyword(context, "k" + i);
		}
		SearchKeywordHelper.saveSearchKeyword(context, " k" + max + " ");
		List<String> kept = keywords();
		assertEquals(max, kept.size());
		assertEquals("k1", kept.get(0));
		assertEquals("k" + max, kept.get(max - 1));

		SearchKeywordHelper.clearSearchKeywords(context);
		assertEquals(0, keywords().size());
	}
}
