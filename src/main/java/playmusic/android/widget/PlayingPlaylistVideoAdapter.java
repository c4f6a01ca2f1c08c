/*
 * Binds cursor rows of cached videos, read by column name, into checkable list rows showing title,
 * thumbnail, formatted duration and file size. Each new row is a CheckableItemView built from the
 * playing-playlist item layout with the checkbox id, and bindView rewrites every field on each
 * bind, so a recycled row shows nothing from its previous position.
 */
package playmusic.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import info.fountainpig.stplay.mv.R;

import common.widget.ViewFinder;
import playmusic.android.format.DurationFormat;
import playmusic.android.format.SizeFormat;
import playmusic.android.helper.ImageHelper;

public class PlayingPlaylistVideoAdapter extends CursorAdapter {

  private ImageLoader imageLoader;

  public PlayingPlaylistVideoAdapter(Context context, Cursor c, ImageLoader imageLoader) {
    // False turns off automatic requery, so the adapter does not reload the cursor by itself when
    // the underlying data changes.
    super(context, c, false);

    this.imageLoader = imageLoader;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    String videoTitle = cursor
        .getString(cursor.getColumnIndex("video_cache_title"));
    String videoThumbnailUri = cursor
        .getString(cursor.getColumnIndex("video_cache_thumbnail_uri"));
    int videoDuration = cursor
        .getInt(cursor.getColumnIndex("video_cache_duration"));
    int videoFilesize = cursor
        .getInt(cursor.getColumnIndex("video_cache_filesize"));

    TextView textTitle = (TextView) ViewFinder.find(view, R.id.text_title);
    textTitle.setText(videoTitle);

    NetworkImageView imageThumbnail =
        (NetworkImageView) ViewFinder.find(view, R.id.image_thumbnail);
    // Only the thumbnail is null-checked; the title, duration and size views must exist in the
    // layout or binding throws.
    if (imageThumbnail != null) {
      ImageHelper.loadImage(imageLoader, imageThumbnail, videoThumbnailUri);
    }

    TextView textDuration = (TextView) ViewFinder.find(view, R.id.text_duration);
    textDuration.setText(DurationFormat.formatDuration(videoDuration));

    // Hand the duration label to the thumbnail view.
    if (imageThumbnail instanceof CustomNetworkImageView) {
      ((CustomNetworkImageView) imageThumbnail).setTextView(textDuration);
    }

    TextView textFilesize = (TextView) ViewFinder.find(view, R.id.text_filesize);
    textFilesize.setText(SizeFormat.formatBytes(videoFilesize));
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return new CheckableItemView(
        context, R.layout.element_playing_playlist_video_item, R.id.checkbox);
  }

}
