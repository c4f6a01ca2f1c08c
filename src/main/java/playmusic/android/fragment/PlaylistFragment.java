/*
 * Lists every playlist from the content provider, ordered by id, and lets the user open, play,
 * rename, remove or create playlists. A cursor loader started in onCreateView feeds the
 * PlaylistAdapter, and each finished load hides the activity's indeterminate progress spinner. A
 * row click opens that playlist's videos in PlaylistVideoActivity. Each row's menu button opens a
 * popup whose choices go to VideoPlayActivity or to VideoCachePlaylists dialogs. The options menu
 * adds a create-playlist action, and the action bar title is changed only when the ARG_SET_TITLE
 * argument asks for it.
 */
package playmusic.android.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;

import common.image.RequestQueues;

import info.fountainpig.stplay.mv.R;

import playmusic.android.AppConstants;
import playmusic.android.activity.PlaylistVideoActivity;
import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.fragment.dialog.CreatePlaylistDialog;
import playmusic.android.helper.VideoCachePlaylists;
import playmusic.android.provider.VideoCacheContentProvider;
import playmusic.android.widget.MenuPopup;
import playmusic.android.widget.MenuPopup.MenuItemListener;
import playmusic.android.widget.PlaylistAdapter;

public class PlaylistFragment extends TrackedFragment {
    
    private static final String TAG = PlaylistFragment.class.getSimpleName();
    
    private ListView listView;
    
    private PlaylistAdapter adapter;
    
    private ImageLoader imageLoader;
    
    private ViewGroup container;
    
    /**
     * When true in the arguments, the action bar title becomes the playlist menu label; the
     * default is false.
     */
    public static final String ARG_SET_TITLE = "setTitle";
    
    public static final String ARG_USE_FRAGMENT = "useFragment";
    
    public PlaylistFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageLoader = RequestQueues.newImageLoader(getActivity(), AppConstants.CACHE_SIZE);
        adapter = new PlaylistAdapter(getActivity(), null, imageLoader);
        // Each row's menu button uses this listener. The adapter starts with no cursor until the
        // loader delivers one.
        adapter.setMenuClickListener(itemMenuListener);
        
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        
        listView = (ListView)view.findViewById(R.id.listview);
        setupViews();
        
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        
        updateActionBarTitle();
        
        // Uses loader id 1 with an empty Bundle, because the playlist query needs no arguments.
        getLoaderManager().initLoader(1, new Bundle(), cursorLoaderCallbacks);
        
        return view;
    }
    
    private void setupViews() {
        
    }
    
    /**
     * The fragment must be given an arguments Bundle, since getArguments() is read without a null
     * check. Without a Sherlock activity the title is left alone.
     */
    private void updateActionBarTitle() {
        ActionBar actionBar = null;
        if (getSherlockActivity() != null) {
            actionBar = getSherlockActivity().getSupportActionBar();
        }
        
        boolean setTitle = getArguments().getBoolean(ARG_SET_TITLE, false);
        if (setTitle && actionBar != null) {
            actionBar.setTitle(R.string.menu_playlist);
        }
    }
    
    private OnClickListener itemMenuListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The clicked view must carry a Long under TAG_PLAYLIST_ID; a missing tag makes the
            // unboxing throw NullPointerException.
            final long playlistId = (Long)v.getTag(R.id.TAG_PLAYLIST_ID);
            
            // A fresh menu is built on each click, and MenuPopup anchors it to the clicked view.
            MenuBuilder menuBuilder = new MenuBuilder(getActivity());
            MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
            inflater.inflate(R.menu.element_playlist, menuBuilder);
            MenuPopup menuHelper = new MenuPopup(getActivity(), menuBuilder, v);
            
            menuHelper.setItemClickListener(new MenuItemListener() {
                
                @Override
                public void onItemSelected(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.menu_play) {
                        VideoPlayActivity.startWithPlaylist(getActivity(), playlistId);
                    } else if (id == R.id.menu_rename) {
                        VideoCachePlaylists.showRenamePlaylistDialog(getActivity(), getFragmentManager(), playlistId);
                    } else if (id == R.id.menu_remove) {
                        // The remove dialog takes an array of ids, so the single playlist is
                        // wrapped in a one-element array.
                        VideoCachePlaylists.showRemovePlaylistsDialog(getActivity(), getFragmentManager(), new long[] {
                            playlistId
                        });
                    }
                }
            });
            menuHelper.show();
        }
    };
    
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            Log.w(TAG, "onItemClick: id=" + id);
            // The row view's tag supplies the name, while the id reported by the adapter is used
            // as the playlist id.
            String playlistName = (String)view.getTag(R.id.TAG_PLAYLIST_NAME);
            PlaylistVideoActivity.openPlaylist(getActivity(), id, playlistName);
        };
    };
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    private LoaderCallbacks<Cursor> cursorLoaderCallbacks = new LoaderCallbacks<Cursor>() {
        
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            updateCursor(loader, cursor);
        }
        
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri uri = VideoCacheContentProvider.buildAuthorityUri(getActivity(), VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.contentUri);
            // There is no selection, so every playlist is returned, sorted by the _id column.
            return new CursorLoader(getActivity(), uri, null, null, null, BaseColumns._ID);
        }
        
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Guarded because a reset may arrive when the adapter was never created. swapCursor
            // leaves the old cursor open instead of closing it.
            if (adapter != null) {
                adapter.swapCursor(null);
            }
        }
        
        public void updateCursor(Loader<Cursor> loader, Cursor newCursor) {
            // changeCursor closes the previous cursor after the new one is swapped in.
            adapter.changeCursor(newCursor);
            // getSherlockActivity() is dereferenced here, so this callback assumes the fragment is
            // still attached.
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            
        }
        
    };
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_playlist, menu);
        // The title is applied again each time the options menu is built.
        updateActionBarTitle();
    }
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_add) {
            DialogFragment dialog = CreatePlaylistDialog.newInstance();
            // The dialog is shown under the tag "playlist" in the fragment manager.
            dialog.show(getFragmentManager(), "playlist");
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        
    }
    
    @Override
    public String getScreenName() {
        // Screen name reported through TrackedFragment.
        return "Playlist";
    }
    
}
