/*
 * Key and label pair, shown by its label and compared by its key alone.
 */
package playmusic.android.model;

public class KeyLabel {
	public String key;
	public String label;
	public KeyLabel(String key, String label) {
		super();
		this.key = key;
		this.label = label;
	}
	@Override
	public String toString() {
		return label;
	}
	@Override
	public boolean equals(Object o) {
		if(o instanceof KeyLabel) {
			KeyLabel keyLabel = (KeyLabel)o;
			// The label is ignored; a null key on the other object gives false even when this key
			// is null.
			return (keyLabel.key != null) ? keyLabel.key.equals(this.key) : false;
		} else {
			return false;
		}
	}
}
