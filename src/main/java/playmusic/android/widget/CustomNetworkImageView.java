/*
 * Extends Volley's NetworkImageView so that an optional TextView, attached with setTextView, turns
 * visible once a bitmap is set and invisible when the bitmap is null.
 */
package playmusic.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A thumbnail that shows its label (the duration) once its image has loaded.
 */
public class CustomNetworkImageView extends NetworkImageView {

  private TextView textView;

  public CustomNetworkImageView(Context context) {
    super(context);
  }

  public CustomNetworkImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setTextView(TextView textView) {
    this.textView = textView;
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    if (textView != null) {
      // INVISIBLE rather than GONE keeps the label's space in the layout while no image shows;
      // before setTextView the bitmap is set alone.
      textView.setVisibility(bm != null ? View.VISIBLE : View.INVISIBLE);
    }
  }
}
