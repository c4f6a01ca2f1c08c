package playmusic.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface the player service draws the video on; VideoPlayActivity hands its holder over.
 */
public class VideoView extends SurfaceView {
    public VideoView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor, so without it the view cannot be
     * declared in an XML layout.
     */
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
