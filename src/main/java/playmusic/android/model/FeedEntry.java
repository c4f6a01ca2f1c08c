/*
 * Base fields shared by feed items such as videos and channels, compared by id.
 */
package playmusic.android.model;

import java.util.Date;

public class FeedEntry {
	public String id;
	public String title;
	public String description;
	public String author;
	public Date updatedDate;
	public Date publishedDate;
	public String thumbnailUrl;

	@Override
	public boolean equals(Object o) {
		if(o != null && o instanceof FeedEntry) {
			FeedEntry v = (FeedEntry) o;
			// Returns false whenever the other id is null, even if this id is null too.
			return v.id != null && v.id.equals(this.id);
		}
		return false;
	}
}
