/*
 * Binds playlist member rows from a cursor into drag-sortable, checkable list items, and switches
 * them between a normal mode and a selection mode. In normal mode each row shows the
 * add-to-playlist and menu buttons when their listeners are set; in selection mode the checkbox
 * and drag handle appear, the menu button is hidden and add-to-playlist is dimmed and disabled.
 * Identifiers are stored as view tags on the row and on each button, so shared click listeners can
 * recover which member, video and playlist were pressed.
 */
package playmusic.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.mobeta.android.dslv.DragSortCursorAdapter;

import info.fountainpig.stplay.mv.R;

import common.widget.ViewFinder;
import playmusic.android.format.DurationFormat;
import playmusic.android.format.SizeFormat;
import playmusic.android.helper.ImageHelper;

public class PlaylistVideoAdapter extends DragSortCursorAdapter {

  String logTag = "PlaylistVideoAdapter";

  /**
   * Pairs the playlist member row id with the cached video id; one instance is made per bind and
   * attached to both the row and its menu button.
   */
  public static class PlaylistMemberInfo {
    public long playlistMemberId;
    public long videoCacheId;
  }

  private LayoutInflater inflater;
  private ImageLoader imageLoader;

  private View.OnClickListener menuListener;
  private View.OnClickListener addToPlaylistListener;

  /**
   * Read on every bind; setSelectionMode changes it and triggers a rebind of visible rows.
   */
  private boolean selectionMode;

  public PlaylistVideoAdapter(Context context, Cursor c, ImageLoader imageLoader) {
    // True enables automatic requery on content changes.
    super(context, c, true);

    inflater = LayoutInflater.from(context);
    this.imageLoader = imageLoader;
  }

  @TargetApi(11)
  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    Log.w(logTag, "bindView");

    // The cursor position at bind time is the row's list position and is tagged on both buttons.
    int position = cursor.getPosition();
    String videoId =
        cursor.getString(cursor.getColumnIndex("video_id"));
    long videoCacheId =
        cursor.getLong(cursor.getColumnIndex("video_cache_id"));
    long playlistId =
        cursor.getLong(cursor.getColumnIndex("playlist_id"));
    long playlistMemberId =
        cursor.getInt(cursor.getColumnIndex("_id"));

    String videoThumbnailUri =
        cursor.getString(cursor.getColumnIndex("video_cache_thumbnail_uri"));
    String videoTitle =
        cursor.getString(cursor.getColumnIndex("video_cache_title"));
    String authorName =
        cursor.getString(cursor.getColumnIndex("video_cache_author_name"));
    long filesize =
        cursor.getLong(cursor.getColumnIndex("video_cache_filesize"));
    int resolution =
        cursor.getInt(cursor.getColumnIndex("video_cache_height"));
    int duration =
        cursor.getInt(cursor.getColumnIndex("video_cache_duration"));

    NetworkImageView imageThumbnail = (NetworkImageView) ViewFinder.find(view, R.id.image_thumbnail);
    ImageHelper.loadImage(imageLoader, imageThumbnail, videoThumbnailUri);

    TextView textVideoTitle = (TextView) ViewFinder.find(view, R.id.text_video_title);
    // A null or empty title falls back to the unknown-video string.
    if (!TextUtils.isEmpty(videoTitle)) {
      textVideoTitle.setText(videoTitle);
    }
    else {
      textVideoTitle.setText(R.string.unknown_video);
    }

    TextView textAuthorName = (TextView) ViewFinder.find(view, R.id.text_author_name);
    textAuthorName.setText(authorName);

    TextView textCacheSize = (TextView) ViewFinder.find(view, R.id.text_cache_size);
    // A zero or negative value drops its part, so a height of 720 with no size gives " (720p)",
    // and both missing give a single space.
    final String size = filesize > 0 ? SizeFormat.formatBytes(filesize) : "";
    final String res = resolution > 0 ? "(" + resolution + "p)" : "";
    textCacheSize.setText(size + " " + res);

    view.setTag(R.id.TAG_PLAYLIST_ID, playlistId);
    view.setTag(R.id.TAG_VIDEO_ID, videoId);

    PlaylistMemberInfo info = new PlaylistMemberInfo();
    info.playlistMemberId = playlistMemberId;
    info.videoCacheId = videoCacheId;
    view.setTag(R.id.TAG_PLAYLIST_MEMBER_INFO, info);

    TextView textDuration = (TextView) ViewFinder.find(view, R.id.text_duration);
    textDuration.setText(DurationFormat.formatDuration(duration));

    // Hand the duration label to the thumbnail view.
    if (imageThumbnail instanceof CustomNetworkImageView) {
      ((CustomNetworkImageView) imageThumbnail).setTextView(textDuration);
    }

    Button buttonAddToPlaylist =
        (Button) ViewFinder.find(view, R.id.button_add_to_playlist);
    // The button is optional in the layout; without a listener it is removed from the layout
    // entirely.
    if (buttonAddToPlaylist != null) {
      if (addToPlaylistListener != null) {
        buttonAddToPlaylist.setVisibility(View.VISIBLE);
        buttonAddToPlaylist.setOnClickListener(addToPlaylistListener);
        buttonAddToPlaylist.setTag(R.id.TAG_VIDEO_CACHE_ID, videoCacheId);
        buttonAddToPlaylist.setTag(R.id.TAG_VIDEO_ID, videoId);
        buttonAddToPlaylist.setTag(R.id.TAG_PLAYLIST_ID, playlistId);
        buttonAddToPlaylist.setTag(R.id.TAG_PLAYLIST_POSITION, position);
        buttonAddToPlaylist.setEnabled(!selectionMode);
        // setAlpha exists only from API 11, so older devices get the disabled state without
        // dimming.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          buttonAddToPlaylist.setAlpha(selectionMode ? .3f : 1f);
        }
      }
      else {
        buttonAddToPlaylist.setVisibility(View.GONE);
      }
    }

    Button buttonMenu = (Button) ViewFinder.find(view, R.id.button_menu);
    if (buttonMenu != null) {
      if (menuListener != null) {
        // In selection mode the menu button is hidden rather than disabled, unlike
        // add-to-playlist.
        buttonMenu.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        buttonMenu.setOnClickListener(menuListener);
        buttonMenu.setTag(R.id.TAG_VIDEO_ID, videoId);
        buttonMenu.setTag(R.id.TAG_PLAYLIST_ID, playlistId);
        buttonMenu.setTag(R.id.TAG_PLAYLIST_POSITION, position);
        buttonMenu.setTag(R.id.TAG_PLAYLIST_MEMBER_INFO, info);
      }
      else {
        buttonMenu.setVisibility(View.GONE);
      }
    }

    CheckBox checkBox = (CheckBox) ViewFinder.find(view, R.id.checkbox);
    // The checkbox must exist in the layout, while the drag handle is optional.
    checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

    ImageView imageDrag = (ImageView) ViewFinder.find(view, R.id.image_drag);
    if (imageDrag != null) {
      imageDrag.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return new CheckableItemView(
        context, R.layout.element_playlist_video_item, R.id.checkbox);
  }

  /**
   * Set before binding; rows already bound keep their old button state until the next rebind.
   */
  public void setAddToPlaylistListener(View.OnClickListener listener) {
    addToPlaylistListener = listener;
  }

  public void setMenuListener(View.OnClickListener listener) {
    menuListener = listener;
  }

  public void setSelectionMode(boolean mode) {
    // Notifying only on a real change avoids needless rebinds when the same mode is set again.
    if (selectionMode != mode) {
      selectionMode = mode;
      notifyDataSetChanged();
    }
  }

}
