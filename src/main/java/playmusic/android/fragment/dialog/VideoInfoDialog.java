/*
 * Shows the details of one video, namely its title, author, published date, view, like and dislike
 * counts and description, either as a dialog or as an embedded view. The VideoInfo object travels
 * in the arguments, and createInfoView builds the whole view from it. That builder is called from
 * onCreateView when the fragment is embedded, or from onCreateDialog when it is shown as a dialog.
 */
package playmusic.android.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import info.fountainpig.stplay.mv.R;

import playmusic.android.model.VideoInfo;

public class VideoInfoDialog extends SherlockDialogFragment {
	private static final String ARG_VIDEO = "video";
	
	private static final String TAG = VideoInfoDialog.class.getSimpleName();
	
	/**
	 * These fields are reassigned by each createInfoView call and point into the most recently
	 * built view.
	 */
	private TextView titleView;
	private TextView authorView;
	private TextView dateView;
	private TextView viewCountView;
	private TextView likesView;
	private TextView dislikesView;
	private TextView summaryView;
	
	/**
	 * Create a dialog showing information about a video.
	 * @return the instance 
	 */
	public static VideoInfoDialog newInstance(VideoInfo video) {
		VideoInfoDialog instance = new VideoInfoDialog();
		Bundle arguments = new Bundle();
		arguments.putParcelable(ARG_VIDEO, video);
		instance.setArguments(arguments);
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Embedded (the player's info page) the fragment shows the info itself; as a dialog,
		// onCreateDialog puts it in the dialog.
		if (!getShowsDialog()) {
			return createInfoView();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = createInfoView();

		//create the dialog
		Dialog info = new Dialog(getActivity());
		// A plain Dialog with no buttons; being cancelable lets the back key dismiss it.
		info.setTitle(R.string.item_video_info);
		info.setContentView(view);
		info.setCancelable(true);
		
		return info;
	}

	private View createInfoView() {
		//get video object
		Bundle arguments = getArguments();
		// The video must be present, since every field below dereferences it; newInstance stores
		// it.
		VideoInfo video = arguments.getParcelable(ARG_VIDEO);
		
		//inflate layout
		LayoutInflater inflator = LayoutInflater.from(getActivity());
		// Inflated without a parent; the caller returns it as the fragment view or sets it as the
		// dialog content.
		View view = inflator.inflate(R.layout.fragment_video_info, null, false);
		
		//title
		titleView = (TextView) view.findViewById(R.id.text_title);
		titleView.setText(video.title);
		
		//author
		authorView = (TextView) view.findViewById(R.id.text_author_name);
		authorView.setText(video.author);
		
		//published date
		dateView = (TextView) view.findViewById(R.id.text_date);
		CharSequence date = "";
		// A missing published date shows as empty text instead of a formatted date.
		if (video.publishedDate != null) {
			date = DateFormat.format("yyyy/MM/dd", video.publishedDate);
		}
		dateView.setText(date);
		
		//views
		viewCountView = (TextView) view.findViewById(R.id.text_view_count);
		// Each count is passed into its string resource as the format argument.
		viewCountView.setText(getString(R.string.view_count, video.viewCount));
		
		//likes
		likesView = (TextView) view.findViewById(R.id.text_num_likes);
		likesView.setText(getString(R.string.num_likes, video.likeCount));
		
		//dislikes
		dislikesView = (TextView) view.findViewById(R.id.text_num_dislikes);
		dislikesView.setText(getString(R.string.num_dislikes, video.dislikeCount));
		
		//summary
		summaryView = (TextView) view.findViewById(R.id.text_summary);
		summaryView.setText(video.description);

		return view;
	}
}
