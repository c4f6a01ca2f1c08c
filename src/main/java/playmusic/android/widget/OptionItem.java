/*
 * Pairs a display title with a stored value, builds arrays of such pairs from two parallel
 * string-array resources, and wraps them in a spinner adapter, which shows each item by its title
 * through toString.
 */
package playmusic.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

public class OptionItem {

  public String title;
  public String value;

  public OptionItem(String title, String value) {
    this.title = title;
    this.value = value;
  }

  @Override
  public String toString() {
    return title;
  }

  @Override
  public boolean equals(Object o) {
    // Equality looks only at value, null-safely, so two items with different titles but the same
    // value are equal, and two null values match.
    if (o instanceof OptionItem) {
      return TextUtils.equals(value, ((OptionItem) o).value);
    }
    else {
      return false;
    }
  }

  public static OptionItem[] fromResources(
      Context context, int textArrayId, int valueArrayId) {
    Resources res = context.getResources();
    String[] titles = res.getStringArray(textArrayId);
    String[] values = res.getStringArray(valueArrayId);

    // Titles set the length; a shorter values array throws at the first missing index, and extra
    // values are ignored.
    OptionItem[] items = new OptionItem[titles.length];
    for (int i = 0; i < items.length; i ++) {
      items[i] = new OptionItem(titles[i], values[i]);
    }

    return items;
  }

  public static ArrayAdapter<OptionItem> createSpinnerAdapter(
      Context context, int textArrayId, int valueArrayId) {
    OptionItem[] items = fromResources(context, textArrayId, valueArrayId);
    ArrayAdapter<OptionItem> adapter = new ArrayAdapter<OptionItem>(context,
        android.R.layout.simple_spinner_item, items);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    return adapter;
  }

}
