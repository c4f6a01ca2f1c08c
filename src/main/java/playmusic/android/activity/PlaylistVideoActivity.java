/*
 * Shows one playlist's videos: openPlaylist puts its id and name into the intent, and onCreate
 * turns them into a PlaylistVideoFragment.
 */
package playmusic.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.PlaylistVideoFragment;
import tin.app.activitys.BannerActivity;

/**
 * Shows the videos of one playlist (PlaylistVideoFragment) in frame_content.
 */
public class PlaylistVideoActivity extends BannerActivity {

	/**
	 * The extra keys are PlaylistVideoFragment's own constants, so the sender and onCreate cannot
	 * disagree on them.
	 */
	public static void openPlaylist(Activity activity, long playlistId, String playlistName) {
		Intent intent = new Intent(activity, PlaylistVideoActivity.class);
		intent.putExtra(PlaylistVideoFragment.ARG_PLAYLIST_ID, playlistId);
		intent.putExtra(PlaylistVideoFragment.ARG_PLAYLIST_NAME, playlistName);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is created only on the first creation; after recreation the FragmentManager
		// restores it.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// A missing id extra gives 0, and a missing name gives null.
			PlaylistVideoFragment fragment = PlaylistVideoFragment.newInstance(
					intent.getLongExtra(PlaylistVideoFragment.ARG_PLAYLIST_ID, 0),
					intent.getStringExtra(PlaylistVideoFragment.ARG_PLAYLIST_NAME));
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_content, fragment).commit();
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_ranking;
	}
}
