package playmusic.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

/**
 * A list row that holds an item layout and hands the list's checked state to the layout's check
 * box.
 */
public class CheckableItemView extends FrameLayout implements Checkable {

  /**
   * This is null when the layout has no view with checkBoxId; setChecked then only keeps the flag.
   */
  private final CompoundButton checkBox;
  /**
   * This flag is the state the list reads, and the check box only mirrors it.
   */
  private boolean checked;

  public CheckableItemView(Context context, int layoutRes, int checkBoxId) {
    super(context);
    // attachToRoot is true, so the item layout becomes this frame's child.
    LayoutInflater.from(context).inflate(layoutRes, this, true);
    checkBox = (CompoundButton) findViewById(checkBoxId);
  }

  @Override
  public void setChecked(boolean checked) {
    this.checked = checked;
    if (checkBox != null) {
      checkBox.setChecked(checked);
    }
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public void toggle() {
    setChecked(!checked);
  }
}
