/*
 * Keeps items and their display labels in two parallel lists, so a dialog can show getLabels() and
 * map a clicked position back through get().
 */
package common.share;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for constructing share content choice dialogs.
 */
public class ChoiceList<T> {
	private List<T> items = new ArrayList<T>();
	private List<CharSequence> labels = new ArrayList<CharSequence>();
	
	public int size() {
		return items.size();
	}
	
	public int add(T item, CharSequence label) {
		items.add(item);
		labels.add(label);
		assert(items.size() == labels.size());
		// The returned index is this entry's position in getLabels(), because both lists grow
		// together.
		return items.size() - 1;
	}
	
	public T get(int index) {
		return items.get(index);
	}
	
	public CharSequence[] getLabels() {
		CharSequence[] labelsArray = new CharSequence[size()];
		labels.toArray(labelsArray);
		return labelsArray;
	}
}
