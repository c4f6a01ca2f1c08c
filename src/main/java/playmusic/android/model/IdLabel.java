/*
 * Numeric id with an optional name; toString falls back to the id, e.g. 7 gives "7".
 */
package playmusic.android.model;

public class IdLabel {
	public int id;
	public String name;
	@Override
	public String toString() {
		return (name != null) ? name : String.valueOf(id);
	}
}
