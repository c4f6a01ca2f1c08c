/*
 * Shows the play history from the video cache content provider in a list, loaded by a CursorLoader
 * and bound by VideoCursorAdapter. A tap on a row reads the VideoInfo stored in the row view's
 * tag, then opens either a play dialog or the player activity. The options menu entry starts an
 * action mode. The mode switches the list to multiple choice and drops the tap listener until it
 * ends. Its remove action hands the checked row ids to the remove-history dialog.
 */
package playmusic.android.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import common.image.RequestQueues;

import info.fountainpig.stplay.mv.R;

import playmusic.android.AppConstants;
import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.fragment.dialog.VideoPlayDialog;
import playmusic.android.helper.VideoCachePlayHelper;
import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider;
import playmusic.android.widget.VideoCursorAdapter;

/**
 * Lists the played videos, newest first; a tap plays the video, an action mode removes the chosen
 * entries through RemoveHistoryDialog.
 */
public class PlayHistoryFragment extends TrackedFragment {
    
    /**
     * Argument key; when true, the fragment sets the action bar title to the play history string.
     */
    public static final String ARG_SET_TITLE = "setTitle";
    
    private ListView listView;
    
    /**
     * Made with no cursor in onCreateView; the loader callbacks swap a cursor in and out.
     */
    private VideoCursorAdapter adapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the multi-edit entry never appears.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new VideoCursorAdapter(getActivity(), null, RequestQueues.newImageLoader(getActivity(), AppConstants.CACHE_SIZE));
        
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        listView = (ListView)view.findViewById(R.id.listview);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        
        // The arguments Bundle must exist, because getBoolean is called on it directly.
        if (getArguments().getBoolean(ARG_SET_TITLE, false)) {
            getSherlockActivity().getSupportActionBar().setTitle(R.string.menu_play_history);
        }
        
        // Loader id 0 with no args; on a recreated view, initLoader reuses the existing loader and
        // delivers its last cursor again.
        getLoaderManager().initLoader(0, null, cursorLoaderCallbacks);
        
        return view;
    }
    
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            // Relies on the adapter storing the row's VideoInfo under TAG_VIDEO when it binds the
            // view.
            VideoInfo video = (VideoInfo)view.getTag(R.id.TAG_VIDEO);
            // A non-empty preplay_id string resource picks the dialog; an empty one starts
            // VideoPlayActivity directly.
            if (!TextUtils.isEmpty(getString(R.string.preplay_id))) {
                VideoPlayDialog.newVideoInstance(video, true).show(getFragmentManager(), VideoPlayDialog.TAG);
            } else {
                VideoPlayActivity.startWithVideo(getActivity(), video);
            }
        };
    };
    
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.fragment_play_history_action_mode, menu);
            // Adapter selection mode and CHOICE_MODE_MULTIPLE are switched on together, and the
            // tap listener is removed so a tap only toggles a check.
            adapter.setSelectionMode(true);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(null);
            return true;
        }
        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after it is created, so no update is reported.
            return false;
        }
        
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes each change made in onCreateActionMode, which brings back tap-to-play.
            adapter.setSelectionMode(false);
            listView.clearChoices();
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            listView.setOnItemClickListener(itemClickListener);
        }
        
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_remove) {
                // The checked ids are the adapter's item ids; with nothing checked, the mode stays
                // open.
                long[] ids = listView.getCheckedItemIds();
                if (ids.length > 0) {
                    VideoCachePlayHelper.showRemoveHistoryDialog(getActivity(), getFragmentManager(), ids);
                    mode.finish();
                }
            } else if (id == R.id.menu_select_all) {
                // Checks every row the list counts, not only the visible ones.
                for (int i = 0; i < listView.getCount(); i++) {
                    listView.setItemChecked(i, true);
                }
            } else {
                return false;
            }
            return true;
        }
    };
    
    private LoaderCallbacks<Cursor> cursorLoaderCallbacks = new LoaderCallbacks<Cursor>() {
        
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri uri = VideoCacheContentProvider.buildAuthorityUri(getActivity(), VideoCacheContentProvider.VideoCacheUris.VideosUri.contentUri);
            // Newest play first.
            return new CursorLoader(getActivity(), uri, null, null, null, "updated DESC, _id DESC");
        }
        
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            adapter.swapCursor(cursor);
        }
        
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor reference when the loader resets, so the adapter no longer reads
            // it.
            adapter.swapCursor(null);
        }
    };
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_playlist_video, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_multi_edit_mode) {
            // actionModeCallback then sets up the multi-choice list.
            getSherlockActivity().startActionMode(actionModeCallback);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public String getScreenName() {
        return "PlayHistory";
    }
}
