package common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A row of radio buttons drawn as joined segments.
 */
public class SegmentedControlView extends RadioGroup {

  public SegmentedControlView(Context context) {
    super(context);
  }

  /**
   * Lets the view be inflated from a layout XML.
   */
  public SegmentedControlView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
