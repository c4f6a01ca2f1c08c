/*
 * Binds playlist rows from a cursor into inflated list items showing thumbnail, name and a
 * localized video count. It also tags each row with its playlist name and each menu button with
 * its playlist id, so one shared click listener can tell which playlist's menu was pressed.
 */
package playmusic.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import info.fountainpig.stplay.mv.R;

import common.widget.ViewFinder;
import playmusic.android.helper.ImageHelper;

public class PlaylistAdapter extends CursorAdapter {

  private static final String logTag = PlaylistAdapter.class.getSimpleName();

  private ImageLoader imageLoader;
  private View.OnClickListener menuClickListener;

  public PlaylistAdapter(Context context, Cursor c, ImageLoader imageLoader) {
    // True enables automatic requery when the cursor's content changes.
    super(context, c, true);

    this.imageLoader = imageLoader;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
    String thumbnailUri =
        cursor.getString(cursor.getColumnIndex("thumbnail_uri"));
    String name = cursor.getString(cursor.getColumnIndex("name"));
    int videoCount =
        cursor.getInt(cursor.getColumnIndex("video_count"));

    view.setTag(R.id.TAG_PLAYLIST_NAME, name);

    NetworkImageView imageThumbnail =
        (NetworkImageView) ViewFinder.find(view, R.id.image_thumbnail);
    ImageHelper.loadImage(imageLoader, imageThumbnail, thumbnailUri);

    TextView textTitle = (TextView) ViewFinder.find(view, R.id.text_title);
    textTitle.setText(name);

    TextView textVideoCount = (TextView) ViewFinder.find(view, R.id.text_video_count);
    // The count fills a format string resource; mContext is the context the adapter was built
    // with.
    textVideoCount.setText(mContext.getString(R.string.video_count, videoCount));

    Button buttonMenu = (Button) ViewFinder.find(view, R.id.button_menu);
    buttonMenu.setTag(R.id.TAG_PLAYLIST_ID, playlistId);
    // The listener is read at bind time, so one set later through setMenuClickListener reaches
    // only rows bound after that; a null listener leaves the button with no handler.
    buttonMenu.setOnClickListener(menuClickListener);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return LayoutInflater.from(context).inflate(R.layout.element_playlist_item, parent, false);
  }

  public void setMenuClickListener(View.OnClickListener listener) {
    menuClickListener = listener;
  }

}
