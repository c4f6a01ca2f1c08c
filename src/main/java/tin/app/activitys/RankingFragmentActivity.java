/*
 * Shows a RankingFragment for the genre code passed in the intent, inside the activity_ranking
 * layout of a TabFragmentActivity. The action bar icon becomes a back button, and both the back
 * key and any menu item finish the activity.
 */
package tin.app.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import info.fountainpig.stplay.mv.R;

import playmusic.android.activity.TabFragmentActivity;
import playmusic.android.fragment.itunes.RankingFragment;

public class RankingFragmentActivity extends TabFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate sets the content view.
		this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setSupportProgressBarIndeterminateVisibility(false);
 
        super.onCreate(savedInstanceState);

        setupActionBar();
		
		Intent i = getIntent();
		// Falls back to 0 when the intent carries no genre code.
		int genreCode = i.getIntExtra("genreCode", 0);

        RankingFragment rankingFragment = new RankingFragment();
        Bundle arguments = new Bundle();
		arguments.putBoolean("useFragment", true);
		arguments.putBoolean("setTitle", true);
		arguments.putInt("type", 0);
		arguments.putInt("genreCode", genreCode);
		rankingFragment.setArguments(arguments);
		// Replaces whatever is in frame_content and records the change on the back stack.
		getSupportFragmentManager().beginTransaction()
			.addToBackStack(null)
			.replace(R.id.frame_content, rankingFragment).commit();
	}
	
	protected void setupActionBar()
	{
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        // The home button is clickable and shows the back drawable; tapping it reaches
        // onMenuItemSelected.
        actionBar.setIcon(getResources().getDrawable(R.drawable.back));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_ranking;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
            	// Finishes, then still passes the key on to the superclass.
            	this.finish();
                break;
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Any menu item, the home icon included, closes the screen.
		this.finish();
		return super.onMenuItemSelected(featureId, item);
	}
}
