package common.widget;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An adapter over a list of items; subclasses make the views.
 */
public abstract class BaseItemAdapter<T> extends BaseAdapter {

  private final List<T> items = new ArrayList<T>();

  @Override
  public int getCount() {
    return items.size();
  }

  /**
   * A position outside the list gives null.
   */
  @Override
  public T getItem(int position) {
    return (position >= 0 && position < items.size()) ? items.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions. Items are only appended or all cleared, so an id holds until clear.
    return position;
  }

  public void add(T item) {
    items.add(item);
    // Every change notifies at once, so call these from the main thread.
    notifyDataSetChanged();
  }

  public void addAll(Collection<? extends T> newItems) {
    // Notifies once for the whole batch.
    items.addAll(newItems);
    notifyDataSetChanged();
  }

  public void clear() {
    items.clear();
    notifyDataSetChanged();
  }
}
