/*
 * Label and value pair whose text form is the label.
 */
package playmusic.android.model;

public class Option {
	public String label;
	public String value;

	public Option() {
	}

	public Option(String label, String value) {
		super();
		this.label = label;
		this.value = value;
	}
	@Override
	public String toString(){
		return this.label;
	}
}
