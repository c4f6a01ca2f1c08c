/*
 * Shows VideoInfo items in a list and, when ads are enabled, puts a native ad row after each run
 * of five videos. List positions map to item indexes by subtracting the ad rows before them, and
 * the two row kinds use separate view types so recycled views are never mixed. Video rows tolerate
 * layouts that lack some text views, and openAdLink starts a view intent for the stored click URL.
 */
package playmusic.android.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.inmobi.ads.InMobiNative;

import info.fountainpig.stplay.mv.R;

import common.widget.BaseItemAdapter;
import common.widget.ViewFinder;
import playmusic.android.format.DurationFormat;
import playmusic.android.helper.ImageHelper;
import playmusic.android.model.VideoInfo;

public class VideoListAdapter extends BaseItemAdapter<VideoInfo> {

  private static final String logTag = VideoListAdapter.class.getSimpleName();

  private Context context;
  private ImageLoader imageLoader;
  private LayoutInflater inflater;
  /**
   * Layout for video rows, chosen by the caller; the ad row always uses its own layout.
   */
  private int itemLayoutRes;

  // Native Ad
  private InMobiNative nativeAd;
  private String nativeAdTitle;
  private String nativeAdSummary;
  private String nativeAdDescription;
  private Uri clickUrl;
  private Uri iconUri;
  private Uri nativeAdLink;
  /**
   * Ad rows fill every (adInterval + 1)th slot; with 5, positions 5, 11, 17 and so on are ads.
   */
  private int adInterval = 5;
  private boolean adsEnabled;

  public VideoListAdapter(Context context, ImageLoader imageLoader, int itemLayoutRes) {
    this.context = context;
    this.imageLoader = imageLoader;
    this.inflater = LayoutInflater.from(context);
    this.itemLayoutRes = itemLayoutRes;
  }

  @Override
  public int getViewTypeCount() {
    // Two types, 0 for videos and 1 for ads, let ListView hand each row a convertView of its own
    // kind.
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    int count = super.getCount();
    // Ads appear only when enabled and the item count is at least adInterval; with 5, position 11
    // gives 11 % 6 = 5, an ad row.
    return (adsEnabled && count >= adInterval && position % (adInterval + 1) == adInterval)
        ? 1 : 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (getItemViewType(position) == 1) {
      convertView = createNativeAdView(position, convertView, parent);
    }
    else {
      // Position 7 has 7 / 6 = 1 ad before it, so it shows item 6; position 4 shows item 4.
      int videoPos = position - countAdsBefore(position);
      VideoInfo item = getItem(videoPos);

      if (convertView == null) {
        convertView = inflater.inflate(itemLayoutRes, null);
      }

      // TAG
      convertView.setTag(R.id.TAG_VIDEO, item);

      if (item == null) {
        // A null item hides the row instead of showing stale content from a recycled view.
        convertView.setVisibility(View.GONE);
      }
      else {
        convertView.setVisibility(View.VISIBLE);

        NetworkImageView imageThumbnail =
            (NetworkImageView) ViewFinder.find(convertView, R.id.image_thumbnail);
        ImageHelper.loadImage(imageLoader, imageThumbnail, item.thumbnailUrl);

        TextView textDuration = (TextView) ViewFinder.find(convertView, R.id.text_duration);
        textDuration.setText(DurationFormat.formatDuration(item.durationSeconds));

        // Hand the duration label to the thumbnail view.
        if (imageThumbnail instanceof CustomNetworkImageView) {
          ((CustomNetworkImageView) imageThumbnail).setTextView(textDuration);
        }

        TextView textVideoTitle = (TextView) ViewFinder.find(convertView, R.id.text_video_title);
        // These views are optional, so the same code serves any caller-supplied layout.
        if (textVideoTitle != null) {
          textVideoTitle.setText(item.title);
        }

        TextView textVideoSummary = (TextView) ViewFinder.find(convertView, R.id.text_video_summary);
        if (textVideoSummary != null) {
          textVideoSummary.setText(item.description);
        }

        TextView textViewCount = (TextView) ViewFinder.find(convertView, R.id.text_view_count);
        if (textViewCount != null) {
          textViewCount.setText(context.getString(R.string.view_count, item.viewCount));
        }

        TextView textGoodRate = (TextView) ViewFinder.find(convertView, R.id.text_good_rate);
        if (textGoodRate != null) {
          if (item.rateAllowed) {
            // Two likes and one dislike give 200 / 3 = 66 after truncation; a zero total shows 0
            // without dividing.
            if (item.likeCount + item.dislikeCount > 0) {
              int goodRate = item.likeCount * 100 / (item.likeCount + item.dislikeCount);
              textGoodRate.setText(context.getString(R.string.good_rate, goodRate));
            }
            else {
              textGoodRate.setText(context.getString(R.string.good_rate, "0"));
            }
          }
          else {
            textGoodRate.setText("");
          }
        }

        TextView textAuthorName = (TextView) ViewFinder.find(convertView, R.id.text_author_name);
        if (textAuthorName != null) {
          textAuthorName.setText(item.author);
        }
      }
    }

    return convertView;
  }

  // Number of ad rows placed before the given list position.
  private int countAdsBefore(int position) {
    int count = getCount();

    // Uses the same enable and count test as getItemViewType, then counts full ad slots as
    // position / (adInterval + 1).
    return (adsEnabled && count >= adInterval)
        ? position / (adInterval + 1) : 0;
  }

  private View createNativeAdView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView =
          inflater.inflate(R.layout.element_video_native_ad_item, parent, false);
    }

    TextView textNativeAdTitle = (TextView) ViewFinder.find(convertView, R.id.text_native_ad_title);
    // A null ad field leaves the view's current text, so a recycled ad row keeps what it showed
    // before.
    if (nativeAdTitle != null) {
      textNativeAdTitle.setText(nativeAdTitle);
    }

    TextView textNativeAdDescription =
        (TextView) ViewFinder.find(convertView, R.id.text_native_ad_description);
    if (nativeAdDescription != null) {
      textNativeAdDescription.setText(nativeAdDescription);
    }

    NetworkImageView imageNativeAdIcon =
        (NetworkImageView) ViewFinder.find(convertView, R.id.image_native_ad_icon);
    if (iconUri != null) {
      imageNativeAdIcon.setImageUrl(iconUri.toString(), imageLoader);
    }

    return convertView;
  }

  public void openAdLink() {
    if (nativeAd != null) {
    }

    // Without a click URL the method does nothing.
    if (clickUrl != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW, clickUrl);
      context.startActivity(intent);
    }
  }

}
