/*
 * Extends the menu popup helper so that, after the helper handles a row click, an optional
 * listener also receives the menu item at the clicked position, looked up in the menu given to the
 * constructor.
 */
package playmusic.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.MenuItem;

public class MenuPopup extends MenuPopupHelper {

  public interface MenuItemListener {
    public void onItemSelected(MenuItem item);
  }

  private MenuItemListener listener;
  private MenuBuilder menuBuilder;

  public MenuPopup(Context context, MenuBuilder menu, View anchorView) {
    super(context, menu, anchorView);
    menuBuilder = menu;

  }

  public void setItemClickListener(MenuItemListener listener) {
    this.listener = listener;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    super.onItemClick(parent, view, position, id);

    if (listener != null) {
      // Position indexes the kept menu directly; a click on the third row yields getItem(2).
      listener.onItemSelected(menuBuilder.getItem(position));
    }
  }

}
