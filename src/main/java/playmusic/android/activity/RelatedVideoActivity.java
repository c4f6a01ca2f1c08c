/*
 * Opens the videos related to an artist, passing only the artist's label as the name that titles
 * the screen and is given to RelatedVideoFragment.
 */
package playmusic.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.RelatedVideoFragment;
import playmusic.android.model.Option;
import tin.app.activitys.BannerActivity;

/**
 * The videos related to an artist, in RelatedVideoFragment.
 */
public class RelatedVideoActivity extends BannerActivity {

	private static final String EXTRA_ARTIST_NAME = "artistName";

	public static void start(Context context, Option artist) {
		Intent intent = new Intent(context, RelatedVideoActivity.class);
		intent.putExtra(EXTRA_ARTIST_NAME, artist.label);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set on every creation, including recreation, because it is outside the
		// check for saved state.
		String artistName = getIntent().getStringExtra(EXTRA_ARTIST_NAME);
		setTitle(artistName);

		// The fragment is added only on the first creation; after recreation the FragmentManager
		// restores the one already there.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_content, RelatedVideoFragment.newArtistInstance(artistName)).commit();
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_ranking;
	}
}
