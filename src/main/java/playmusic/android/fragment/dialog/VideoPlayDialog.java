package playmusic.android.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import info.fountainpig.stplay.mv.R;

import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.helper.VideoCacheHelper;
import playmusic.android.helper.VideoCachePlaylists;
import playmusic.android.model.VideoInfo;

/**
 * The dialog presented before playing a video.
 */
public class VideoPlayDialog extends AdDialogFragment implements View.OnClickListener {
	/**
	 * Dialog shown before playback, with an embedded ad borrowed from a host. It plays either a
	 * single video or a playlist starting at a position.
	 */
	private static final String ARG_VIDEO = "video";
	private static final String ARG_PLAYLIST_ID = "playlistId";
	private static final String ARG_PLAYLIST_POSITION = "playlistPosition";
	private static final String ARG_ADD_TO_PLAYLIST = "addToPlaylist";
	
	public static final String TAG = VideoPlayDialog.class.getSimpleName();
	
	/**
	 * Create an instance of the video play dialog that plays a playlist.
	 * @param playlistId The id of the playlist to play.
	 * @param playlistPos The position of the video that starts playing.
	 */
	public static VideoPlayDialog newPlaylistInstance(long playlistId, int playlistPos) {
		VideoPlayDialog instance = new VideoPlayDialog();
		Bundle arguments = new Bundle();
		arguments.putLong(ARG_PLAYLIST_ID, playlistId);
		arguments.putInt(ARG_PLAYLIST_POSITION, playlistPos);
		// Playlist playback never shows the add to playlist button.
		arguments.putBoolean(ARG_ADD_TO_PLAYLIST, false);
		instance.setArguments(arguments);
		return instance;
	}
	
	/**
	 * Create an instance of the video play dialog that plays a single video.
	 * @param video The object representing the video to play.
	 * @param addToPlaylist True to show the add to playlist button.
	 * @return the instance.
	 */
	public static VideoPlayDialog newVideoInstance(VideoInfo video, boolean addToPlaylist) {
		VideoPlayDialog instance = new VideoPlayDialog();
		Bundle arguments = new Bundle();
		arguments.putParcelable(ARG_VIDEO, video);
		arguments.putBoolean(ARG_ADD_TO_PLAYLIST, addToPlaylist);
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.w(TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.dialog_video_play, container, false);
		
		//close button
		closeButton = (Button)view.findViewById(R.id.button_close);
		closeButton.setOnClickListener(this);
		
		//add to playlist button
		addToPlaylistButton = (Button) view.findViewById(R.id.button_add_to_playlist);
		addToPlaylistButton.setOnClickListener(this);
		
		//play button
		playButton = (Button)view.findViewById(R.id.button_play);
		playButton.setOnClickListener(this);
		
		//determine visibility of add to playlist button
		boolean addToPlaylist = getArguments().getBoolean(ARG_ADD_TO_PLAYLIST, false);
		int addToPlaylistVisibility = addToPlaylist ? View.VISIBLE : View.GONE;
		addToPlaylistButton.setVisibility(addToPlaylistVisibility);
		
		//set up the ad view
		setupAdView(view);
		
		return view;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// The title feature must be requested before the content is set, which happens after this
		// method returns.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Dialog dialog = getDialog();
		
		//layout params
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = (int) getResources().getDimension(R.dimen.video_play_dialog_width);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(params);
	}
	
	/**
	 * Close button.
	 */
	private Button closeButton;
	private Button addToPlaylistButton;
	
	/**
	 * Play button.
	 */
	private Button playButton;
	
	/**
	 * The ad view.
	 */
	private View adView;
	
	/**
	 * The container of the ad view.
	 */
	private ViewGroup adContainer;
	
	/**
	 * Callback to the ad hosting fragment.
	 */
	private AdHost adHost;

	@Override
	public void onClick(View view) {
		Log.w(TAG, "onClick");
		
		//close the dialog
		getDialog().dismiss();
		
		int viewId = view.getId();
		
		//get the arguments
		Bundle arguments = getArguments();
		
		//get the activity
		FragmentActivity activity = getActivity();
		
		if (activity != null) {
			VideoInfo video = arguments.getParcelable(ARG_VIDEO);
			// -1 means the argument is absent. A playlist is played only when both id and position
			// are zero or above.
			long playlistId = arguments.getLong(ARG_PLAYLIST_ID, -1);
			int playlistPos = arguments.getInt(ARG_PLAYLIST_POSITION, -1);
		
			if (viewId == R.id.button_close) {
				//do nothing
			} else if (viewId == R.id.button_play) {
				//play video or playlist
				if (video != null) {
					VideoPlayActivity.startWithVideo(activity, video);
				} else if (playlistId >= 0 && playlistPos >= 0) {
					VideoPlayActivity.startWithPlaylistAt(activity, playlistId, playlistPos);
				}
			} else if (viewId == R.id.button_add_to_playlist) {
				if (video != null) {
					// The video is stored as a video cache first, so its new id can be passed to
					// the playlist dialog.
					long[] videoCacheIds = VideoCacheHelper.ensureCacheIds(activity, new VideoInfo[]{video});
					VideoCachePlaylists.showAddToPlaylistDialog(getFragmentManager(), videoCacheIds);
				}
			}
		
			//notify the host fragment
			if (adHost != null) {
				adHost.onVideoPlayClosed();
			}
		}
	}
	
	/**
	 * Setup the advertisement view.
	 */
	private void setupAdView(View view) {
		//get the container for ads.
		adContainer = (ViewGroup)view.findViewById(R.id.container_adview);
		
		//do not proceed if the container view can't be found.
		if (adContainer != null) {
			//determine the host to get the ad view from
			Fragment parentFragment = getParentFragment();
			FragmentActivity activity = getActivity();
			// The parent fragment is preferred over the activity as the ad host.
			if (parentFragment instanceof AdHost) {
				adHost = (AdHost) parentFragment;
			} else if (activity instanceof AdHost) {
				adHost = (AdHost) activity;
			}
			
			//if null, no ad host is present, so hide the ad container.
			if (adHost == null) {
				adContainer.setVisibility(View.GONE);
			} else {
				//get the ad view from the host
				adView = adHost.getAdView();
				
				//if the ad view is null, hide the ad container
				if (adView == null) {
					adContainer.setVisibility(View.GONE);
				} else {
					//remove the ad view from its parent
					ViewParent oldAdParent = adView.getParent();
					if (oldAdParent != null) {
						ViewGroup oldAdParentView = (ViewGroup) oldAdParent;
						oldAdParentView.removeView(adView);
					}
					
					//show add in the ad container
					adContainer.addView(adView);
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		//remove ad view
		if (adContainer != null) {
			// Detaching the ad view releases it, so the host can reuse it elsewhere.
			adContainer.removeAllViews();
		}
		
		//release references
		closeButton = null;
		playButton = null;
		adView = null;
		adContainer = null;
		adHost = null;
		
		super.onDestroy();
	}

	/**
	 * The callback interface for handing over the ad view to this dialog.
	 */
	public interface AdHost {
		/**
		 * Get the ad view for embedding in this fragment.
		 * @return the ad view
		 */
		public View getAdView();
		
		/**
		 * Notifies the host the video play dialog has been closed.
		 */
		public void onVideoPlayClosed();
	}
}
