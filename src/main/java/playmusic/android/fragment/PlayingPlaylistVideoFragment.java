/*
 * Shows the videos of the playlist that is currently playing, marks the playing entry, and lets
 * the user drive the hosting VideoPlayActivity with previous, next, finish and row clicks. A
 * cursor loader fetches the playlist's members into the adapter. When the data arrives, the stored
 * position is applied again, so the check mark, title and button states match the data. Buttons
 * and row clicks only ask the activity to skip through skipBy or skipTo; the title and button
 * states change only through the public updateSelection. The fragment must be attached to a
 * VideoPlayActivity and created through newInstance, so its arguments hold the playlist id and the
 * starting position.
 */
package playmusic.android.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import common.image.RequestQueues;

import info.fountainpig.stplay.mv.R;

import playmusic.android.AppConstants;
import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.provider.VideoCacheContentProvider;
import playmusic.android.widget.PlayingPlaylistVideoAdapter;

public class PlayingPlaylistVideoFragment extends TrackedFragment {
    
    private static final String TAG = PlayingPlaylistVideoFragment.class.getSimpleName();
    
    /**
     * Set in onAttach and used by the click listeners to request skips and to stop playback.
     */
    private VideoPlayActivity activity;
    
    private ListView listView;
    
    private PlayingPlaylistVideoAdapter adapter;
    
    private ImageButton previousButton;
    
    private ImageButton nextButton;
    
    private Button finishButton;
    
    /**
     * Latest cursor from the loader, read by updateSelection for the title and the row count. It
     * is null until the first load and again after a loader reset.
     */
    private Cursor cursor;
    
    /**
     * Index of the selected entry. It starts from the PLAYLIST_POSITION argument and is
     * overwritten by each updateSelection call that gets past the view check, so a later cursor
     * load can apply it again.
     */
    private int position;
    
    private TextView titleView;
    
    private ImageLoader imageLoader;
    
    public static final String PLAYLIST_ID = "playlistId";
    
    public static final String PLAYLIST_POSITION = "playlistPosition";
    
    public static PlayingPlaylistVideoFragment newInstance(long playlistId, int position) {
        PlayingPlaylistVideoFragment fragment = new PlayingPlaylistVideoFragment();
        Bundle args = new Bundle();
        args.putLong(PLAYLIST_ID, playlistId);
        args.putInt(PLAYLIST_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }
    
    public PlayingPlaylistVideoFragment() {
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host makes attachment fail with ClassCastException, so the activity field
        // never holds a different type.
        if (activity instanceof VideoPlayActivity) {
            this.activity = (VideoPlayActivity)activity;
        } else {
            throw new ClassCastException("activityがVideoPlayActivityではありません");
        }
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the arguments set by newInstance; without them getArguments() returns null.
        position = getArguments().getInt(PLAYLIST_POSITION);
        imageLoader = RequestQueues.newImageLoader(getActivity(), AppConstants.CACHE_SIZE);
        adapter = new PlayingPlaylistVideoAdapter(getActivity(), null, imageLoader);
        
        View view = inflater.inflate(R.layout.fragment_playing_playlist_video, container, false);
        previousButton = (ImageButton)view.findViewById(R.id.button_previous);
        previousButton.setOnClickListener(buttonClickListener);
        nextButton = (ImageButton)view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(buttonClickListener);
        finishButton = (Button)view.findViewById(R.id.button_finish);
        // The finish button starts hidden; its branch in buttonClickListener calls
        // activity.stop().
        finishButton.setVisibility(View.GONE);
        finishButton.setOnClickListener(buttonClickListener);
        titleView = (TextView)view.findViewById(R.id.text_title);
        
        listView = (ListView)view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // Single choice lets setItemChecked in updateSelection mark exactly one row as the playing
        // one.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(itemClickListener);
        
        // The fragment's own arguments are passed as the loader arguments, so onCreateLoader can
        // read PLAYLIST_ID from them.
        getLoaderManager().initLoader(1, getArguments(), cursorLoaderCallbacks);
        
        return view;
    }
    
    private LoaderCallbacks<Cursor> cursorLoaderCallbacks = new LoaderCallbacks<Cursor>() {
        
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            updateCursor(loader, cursor);
        }
        
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            
            Uri uri = VideoCacheContentProvider.buildAuthorityUri(getActivity(), VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri);
            
            String condition = "playlist_id = ?";
            String[] selectionArgs = {
                String.valueOf(args.getLong(PLAYLIST_ID)),
            };
            // Sorting by play_order keeps cursor positions equal to the indexes used by skipBy and
            // skipTo.
            return new CursorLoader(getActivity(), uri, null, condition, selectionArgs, "play_order");
            
        }
        
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The cursor field is cleared as well, so updateSelection falls back to disabled
            // buttons and an empty title.
            adapter.swapCursor(null);
            cursor = null;
        }
        
        public void updateCursor(Loader<Cursor> loader, Cursor newCursor) {
            adapter.swapCursor(newCursor);
            cursor = newCursor;
            // Applies the stored position again once data exists, because before the load the list
            // had no rows to check.
            updateSelection(position);
        }
        
    };
    
    /**
     * Returns early before onCreateView has run, and in that case the index is not stored in
     * position either.
     */
    public void updateSelection(int index) {
        if (listView == null) {
            return;
        }
        
        position = index;
        
        listView.setItemChecked(index, true);
        listView.setSelection(index);
        
        if (cursor != null) {
            String text = null;
            boolean nextState;
            boolean prevState;
            // moveToPosition fails for an index outside the cursor, which leaves the title null.
            if (cursor.moveToPosition(index)) {
                text = cursor.getString(cursor.getColumnIndex("video_cache_title"));
            }
            titleView.setText(text);
            
            int count = cursor.getCount();
            // With 5 rows, index 0 disables previous and index 4 disables next. With an empty
            // cursor, both 0 > 0 and 0 < -1 are false, so both buttons are disabled.
            prevState = index > 0;
            nextState = index < count - 1;
            
            previousButton.setEnabled(prevState);
            nextButton.setEnabled(nextState);
        } else {
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            titleView.setText(null);
        }
        
    }
    
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the activity is told to skip; the list's single choice mode checks the clicked
            // row on its own.
            if (activity != null && activity.skipTo(position)) {
            }
        }
    };
    
    private OnClickListener buttonClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            boolean skipped = false;
            int offset = 0;
            // Previous maps to an offset of -1 and next to +1. Any other view leaves skipped
            // false, so only the finish branch can still run.
            if (v == previousButton) {
                skipped = true;
                offset = -1;
            } else if (v == nextButton) {
                skipped = true;
                offset = 1;
            }
            if (skipped && activity != null) {
                if (activity.skipBy(offset)) {
                    
                }
            } else if (v == finishButton && activity != null) {
                Log.w(TAG, "mButtonOnClickListener");
                activity.stop();
            }
        }
    };
    
}
