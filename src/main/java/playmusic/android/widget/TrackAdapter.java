/*
 * Shows a list of Subtitle items as ranked track rows with thumbnail, rank, title and artist,
 * relying on the base item adapter for item storage. Every row, bound or empty, comes from the
 * same layout, so a recycled view can be reused at any position.
 */
package playmusic.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import info.fountainpig.stplay.mv.R;

import common.widget.BaseItemAdapter;
import common.widget.ViewFinder;
import playmusic.android.helper.ImageHelper;
import playmusic.android.model.Subtitle;

public class TrackAdapter extends BaseItemAdapter<Subtitle> {

  private Context context;
  private ImageLoader imageLoader;
  private LayoutInflater inflater;

  public TrackAdapter(
      Context context, ImageLoader imageLoader) {
    this.context = context;
    this.imageLoader = imageLoader;
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Subtitle item = getItem(position);
    if (item == null) {
      // A null item gets an empty row, as ListView accepts no null view.
      convertView = inflater.inflate(R.layout.element_track_item, null);
    }
    else {
      if (convertView == null) {
        // Inflating with a null root ignores the layout root's own layout parameters.
        convertView = inflater.inflate(R.layout.element_track_item, null);
      }

      NetworkImageView imageThumbnail =
          (NetworkImageView) ViewFinder.find(convertView, R.id.image_thumbnail);
      ImageHelper.loadImage(imageLoader, imageThumbnail, item.imageUrl);

      TextView textRank = (TextView) ViewFinder.find(convertView, R.id.text_rank);
      // Rank is formatted through a string resource, so the text around the number comes from
      // localized resources.
      textRank.setText(context.getString(R.string.rank, item.rank));

      TextView textTitle = (TextView) ViewFinder.find(convertView, R.id.text_title);
      textTitle.setText(item.title);

      TextView textArtistName = (TextView) ViewFinder.find(convertView, R.id.text_artist_name);
      textArtistName.setText(item.artist);

    }

    return convertView;
  }

}
