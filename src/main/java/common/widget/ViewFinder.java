package common.widget;

import android.view.View;

/**
 * Looks up a child view of a row.
 */
public class ViewFinder {

  public static View find(View view, int id) {
    // Searches view and its descendants; null when no view has that id.
    return view.findViewById(id);
  }
}
