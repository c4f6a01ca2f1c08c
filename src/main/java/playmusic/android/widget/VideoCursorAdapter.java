/*
 * Turns each cursor row of stored video data into a VideoInfo, tags the row view with it for later
 * click handling, and fills a checkable list row with thumbnail, duration, title, view count, like
 * rate and author. The checkbox shows only in selection mode, which setSelectionMode toggles and
 * redraws.
 */
package playmusic.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import info.fountainpig.stplay.mv.R;

import common.widget.ViewFinder;
import playmusic.android.format.DurationFormat;
import playmusic.android.helper.ImageHelper;
import playmusic.android.model.VideoInfo;

public class VideoCursorAdapter extends CursorAdapter {

  /**
   * Read on every bind to show or hide each row's checkbox.
   */
  private boolean selectionMode;

  private Context context;
  private ImageLoader imageLoader;

  public VideoCursorAdapter(Context context, Cursor c, ImageLoader imageLoader) {
    // False turns off automatic requery when the cursor's content changes.
    super(context, c, false);

    this.context = context;
    this.imageLoader = imageLoader;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // A fresh VideoInfo is built per bind, so the tag on a recycled row always matches the row's
    // current cursor data.
    VideoInfo video = new VideoInfo();
    video.videoId = cursor.getString(cursor.getColumnIndex("video_uid"));
    video.thumbnailUrl =
        cursor.getString(cursor.getColumnIndex("video_thumbnail_uri"));
    video.title = cursor.getString(cursor.getColumnIndex("video_title"));
    video.viewCount =
        cursor.getInt(cursor.getColumnIndex("video_view_count"));
    // Only a stored 1 counts as allowed; 0 or any other number disables the rate.
    video.rateAllowed =
        cursor.getInt(cursor.getColumnIndex("video_rate_allowed")) == 1;
    video.likeCount =
        cursor.getInt(cursor.getColumnIndex("video_num_likes"));
    video.dislikeCount =
        cursor.getInt(cursor.getColumnIndex("video_num_dislikes"));
    video.author =
        cursor.getString(cursor.getColumnIndex("video_author_name"));
    video.durationSeconds =
        cursor.getInt(cursor.getColumnIndex("video_duration"));
    video.relatedLinkUrl =
        cursor.getString(cursor.getColumnIndex("video_related_link_url"));
    video.uploaderLinkUrl =
        cursor.getString(cursor.getColumnIndex("video_uploader_link_url"));
    video.uploaderVideoLinkUrl =
        cursor.getString(cursor.getColumnIndex("video_uploader_video_link_url"));

    // Map the stored cache status onto the item's display status.
    int cacheStatus =
        cursor.getInt(cursor.getColumnIndex("video_cache_status"));
    // Codes 1, 2 and 3 collapse into status 1, and any value outside 0 to 4, such as a negative
    // one, falls to status 3.
    switch (cacheStatus) {
      case 0:
        video.status = 0;
        break;
      case 1:
      case 2:
      case 3:
        video.status = 1;
        break;
      case 4:
        video.status = 2;
        break;
      default:
        video.status = 3;
        break;
    }

    view.setTag(R.id.TAG_VIDEO, video);

    NetworkImageView imageThumbnail =
        (NetworkImageView) ViewFinder.find(view, R.id.image_thumbnail);
    ImageHelper.loadImage(imageLoader, imageThumbnail, video.thumbnailUrl);

    TextView textDuration = (TextView) ViewFinder.find(view, R.id.text_duration);
    textDuration.setText(DurationFormat.formatDuration(video.durationSeconds));

    // Hand the duration label to the thumbnail view.
    if (imageThumbnail instanceof CustomNetworkImageView) {
      ((CustomNetworkImageView) imageThumbnail).setTextView(textDuration);
    }

    TextView textVideoTitle = (TextView) ViewFinder.find(view, R.id.text_video_title);
    textVideoTitle.setText(video.title);

    TextView textViewCount = (TextView) ViewFinder.find(view, R.id.text_view_count);
    // Uses the context kept from the constructor rather than the bind parameter.
    textViewCount.setText(this.context.getString(R.string.view_count, video.viewCount));

    TextView textGoodRate = (TextView) ViewFinder.find(view, R.id.text_good_rate);
    if (video.rateAllowed) {
      // A zero total skips the division, which would otherwise throw, and shows 0 instead.
      if (video.likeCount + video.dislikeCount > 0) {
        // Integer division truncates: 7 likes and 3 dislikes give 700 / 10 = 70, while 2 and 1
        // give 200 / 3 = 66.
        int goodRate = video.likeCount * 100 / (video.likeCount + video.dislikeCount);
        textGoodRate.setText(this.context.getString(R.string.good_rate, goodRate));
      }
      else {
        textGoodRate.setText(this.context.getString(R.string.good_rate, "0"));
      }
    }
    else {
      // Clearing the text matters on recycled rows, which could still show an earlier video's
      // rate.
      textGoodRate.setText("");
    }

    TextView textAuthorName = (TextView) ViewFinder.find(view, R.id.text_author_name);
    textAuthorName.setText(video.author);

    // Looked up directly rather than through ViewFinder; the checkbox must exist in the layout or
    // this throws.
    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
    checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return new CheckableItemView(
        context, R.layout.element_video_item, R.id.checkbox);
  }

  public void setSelectionMode(boolean selectionMode) {
    // Only a real change triggers a rebind of visible rows.
    if (this.selectionMode != selectionMode) {
      this.selectionMode = selectionMode;
      notifyDataSetChanged();
    }
  }

}
