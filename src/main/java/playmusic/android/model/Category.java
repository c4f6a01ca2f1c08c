/*
 * Category with an id and a name; its text form is the name, and equality goes by id.
 */
package playmusic.android.model;

import android.text.TextUtils;

public class Category {
	public String id;
	public String name;
	@Override
	public String toString(){
		return name;
	}
	@Override
	public boolean equals(Object o) {
		if(o != null && o instanceof Category) {
			Category f = (Category) o;
			// TextUtils.equals treats two null ids as equal.
			return TextUtils.equals(id, f.id);
		} else {
			return false;
		}
	}
}
