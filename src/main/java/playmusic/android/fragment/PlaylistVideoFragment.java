/*
 * Shows the members of one playlist in a drag-sortable list. Dropping a dragged row saves its new
 * play order, and tapping a row starts playback from that position. A cursor loader selects the
 * members by playlist id in play_order order and feeds PlaylistVideoAdapter. The options menu can
 * switch into an action mode for multi-selection. There, row taps toggle checks instead of
 * playing, and the checked ids go to the remove, move or copy dialogs in VideoCachePlaylists. Each
 * row also has a popup menu to play from it, rename its cached video, open its page or remove it
 * from the playlist.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.mobeta.android.dslv.DragSortListView;

import common.image.RequestQueues;

import info.fountainpig.stplay.mv.R;

import playmusic.android.AppConstants;
import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.fragment.dialog.VideoPlayDialog;
import playmusic.android.helper.VideoCacheHelper;
import playmusic.android.helper.VideoCachePlaylists;
import playmusic.android.provider.VideoCacheContentProvider;
import playmusic.android.widget.MenuPopup;
import playmusic.android.widget.MenuPopup.MenuItemListener;
import playmusic.android.widget.PlaylistVideoAdapter;
import playmusic.android.widget.PlaylistVideoAdapter.PlaylistMemberInfo;

public class PlaylistVideoFragment extends TrackedFragment {
    
    private static final String TAG = PlaylistVideoFragment.class.getSimpleName();
    
    private DragSortListView listView;
    
    private PlaylistVideoAdapter adapter;
    
    private ImageLoader imageLoader;
    
    /**
     * Holds the running action mode. It is set when multi-edit starts and cleared in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;
    
    /**
     * Argument key for the playlist id; the same key is used in the loader's own Bundle.
     */
    public static final String ARG_PLAYLIST_ID = "platlistId";
    
    public static final String ARG_PLAYLIST_NAME = "playlistName";
    
    /**
     * Stores no name, so the action bar title is left unchanged for fragments built this way.
     */
    public static PlaylistVideoFragment newInstance(long playlistId) {
        PlaylistVideoFragment fragment = new PlaylistVideoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        fragment.setArguments(args);
        return fragment;
    }
    
    public static PlaylistVideoFragment newInstance(long playlistId, String playlistName) {
        PlaylistVideoFragment fragment = new PlaylistVideoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        args.putString(ARG_PLAYLIST_NAME, playlistName);
        fragment.setArguments(args);
        return fragment;
    }
    
    public PlaylistVideoFragment() {
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageLoader = RequestQueues.newImageLoader(getActivity(), AppConstants.CACHE_SIZE);
        adapter = new PlaylistVideoAdapter(getActivity(), null, imageLoader);
        adapter.setMenuListener(itemMenuListener);
        
        View view = inflater.inflate(R.layout.fragment_playlist_video, container, false);
        
        listView = (DragSortListView)view.findViewById(R.id.listview);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        // Drag, drop and remove events from the list go to dragListener.
        listView.setDragSortListener(dragListener);
        
        // Only the playlist id is copied into a new Bundle for the loader, and onCreateLoader
        // reads it back from there.
        Bundle cursorLoaderArgs = new Bundle();
        cursorLoaderArgs.putLong(ARG_PLAYLIST_ID, getArguments().getLong(ARG_PLAYLIST_ID));
        
        getLoaderManager().initLoader(0, cursorLoaderArgs, cursorLoaderCallbacks);
        
        String playlistName = getArguments().getString(ARG_PLAYLIST_NAME);
        // Only the two-argument newInstance stores a name, so the one-argument factory leaves the
        // title as it is.
        if (playlistName != null) {
            getSherlockActivity().getSupportActionBar().setTitle(getArguments().getString(ARG_PLAYLIST_NAME));
        }
        
        return view;
    }
    
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.fragment_playlist_video_action_mode, menu);
            
            // Turns on selection mode in the adapter and switches the list to multiple choice.
            // Removing the item click listener keeps a tap from starting playback while rows are
            // being checked.
            adapter.setSelectionMode(true);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(null);
            
            return true;
        }
        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }
        
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes each change from onCreateActionMode. Checks are cleared before the list
            // leaves multiple choice, and the playback click listener is restored.
            actionMode = null;
            adapter.setSelectionMode(false);
            listView.clearChoices();
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            listView.setOnItemClickListener(itemClickListener);
        }
        
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // ListView returns ids only when the adapter has stable ids; otherwise the array is
            // empty and the matching toast is shown instead of a dialog.
            long[] ids = listView.getCheckedItemIds();
            
            int id = item.getItemId();
            
            if (id == R.id.menu_remove) {
                if (ids != null && ids.length > 0) {
                    VideoCachePlaylists.showDeleteVideosDialog(getActivity(), getFragmentManager(), ids);
                    // Finishing the mode after opening the dialog clears the checks. In the empty
                    // case the mode stays open, so the user can still pick rows.
                    mode.finish();
                } else {
                    Toast.makeText(getActivity(), R.string.select_videos_remove_from_playlist, Toast.LENGTH_SHORT).show();
                }
                
            } else if (id == R.id.menu_move) {
                if (ids != null && ids.length > 0) {
                    VideoCachePlaylists.showMoveVideosDialog(getActivity(), getFragmentManager(), ids);
                    mode.finish();
                } else {
                    Toast.makeText(getActivity(), R.string.select_videos_move, Toast.LENGTH_SHORT).show();
                }
                
            } else if (id == R.id.menu_copy) {
                if (ids != null && ids.length > 0) {
                    VideoCachePlaylists.showCopyVideosDialog(getActivity(), getFragmentManager(), ids);
                    mode.finish();
                } else {
                    Toast.makeText(getActivity(), R.string.select_videos_copy, Toast.LENGTH_SHORT).show();
                }
                
            } else if (id == R.id.menu_select_all) {
                // Select all checks every row but keeps the mode open.
                int count = listView.getCount();
                for (int i = 0; i < count; i++) {
                    listView.setItemChecked(i, true);
                }
            } else {
                // Unknown items are not consumed, so other handlers may still process them.
                return false;
            }
            
            return true;
            
        }
        
    };
    
    private DragSortListView.DragSortListener dragListener = new DragSortListView.DragSortListener() {
        
        @Override
        public void remove(int position) {
            // Removal and drag previews change only the adapter; only drop writes the new order
            // through VideoCachePlaylists.
            adapter.remove(position);
        }
        
        @Override
        public void drag(int from, int to) {
            adapter.drag(from, to);
        }
        
        @Override
        public void drop(int from, int to) {
            // The id is read before drop, because after the local move the position from may
            // hold a different member.
            long id = adapter.getItemId(from);
            adapter.drop(from, to);
            if (from != to) {
                // Positions are passed shifted by one: dragging the first row to the third calls
                // changePlayOrder(id, 1, 3). Dropping a row where it started skips the write.
                VideoCachePlaylists.changePlayOrder(getActivity(), id, from + 1, to + 1);
            }
        }
    };
    
    private OnClickListener itemMenuListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The menu view must carry all four tags; a missing playlist id or position tag makes
            // the unboxing throw NullPointerException.
            final PlaylistMemberInfo playlistMemberInfo = (PlaylistMemberInfo)v.getTag(R.id.TAG_PLAYLIST_MEMBER_INFO);
            final String videoId = (String)v.getTag(R.id.TAG_VIDEO_ID);
            final long playlistId = (Long)v.getTag(R.id.TAG_PLAYLIST_ID);
            final int position = (Integer)v.getTag(R.id.TAG_PLAYLIST_POSITION);
            
            MenuBuilder menuBuilder = new MenuBuilder(getActivity());
            MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
            inflater.inflate(R.menu.element_playlist_video, menuBuilder);
            MenuPopup menuHelper = new MenuPopup(getActivity(), menuBuilder, v);
            
            menuHelper.setItemClickListener(new MenuItemListener() {
                
                @Override
                public void onItemSelected(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.menu_play) {
                        // Plays the whole playlist starting at this row's position.
                        VideoPlayActivity.startWithPlaylistAt(getActivity(), playlistId, position);
                    } else if (id == R.id.menu_rename) {
                        // Rename targets the row's video cache id, while remove below targets its
                        // playlist member id.
                        VideoCacheHelper.showRenameCacheDialog(getFragmentManager(), playlistMemberInfo.videoCacheId);
                    } else if (id == R.id.menu_open_page) {
                        VideoCacheHelper.openInBrowser(getActivity(), videoId);
                    } else if (id == R.id.menu_remove) {
                        // The single member id is wrapped in an array so the multi-select delete
                        // dialog can be reused.
                        VideoCachePlaylists.showDeleteVideosDialog(getActivity(), getFragmentManager(), new long[] {
                            playlistMemberInfo.playlistMemberId
                        });
                    }
                }
            });
            menuHelper.show();
        }
    };
    
    private void playVideo(String videoId) {
        VideoPlayActivity.startWithVideoId(getActivity(), videoId);
    }
    
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            // The adapter position is passed on as the starting index within the playlist.
            long playlistId = getArguments().getLong(ARG_PLAYLIST_ID);
            // When the preplay_id string resource is non-empty, a VideoPlayDialog is shown first;
            // otherwise playback starts right away.
            if (!TextUtils.isEmpty(getString(R.string.preplay_id))) {
                VideoPlayDialog.newPlaylistInstance(playlistId, position).show(getFragmentManager(), VideoPlayDialog.TAG);
            } else {
                VideoPlayActivity.startWithPlaylistAt(getActivity(), getArguments().getLong(ARG_PLAYLIST_ID), position);
            }
        };
    };
    
    private LoaderCallbacks<Cursor> cursorLoaderCallbacks = new LoaderCallbacks<Cursor>() {
        
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            updateCursor(loader, cursor);
        }
        
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            
            Uri uri = VideoCacheContentProvider.buildAuthorityUri(getActivity(), VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri);
            
            // The playlist id is bound as a parameter rather than written into the SQL text.
            // Sorting by play_order keeps list positions equal to the indexes passed to playback
            // and to the drop handler.
            String condition = "playlist_id = ?";
            String[] selectionArgs = {
                String.valueOf(args.getLong(ARG_PLAYLIST_ID)),
            };
            return new CursorLoader(getActivity(), uri, null, condition, selectionArgs, "play_order");
            
        }
        
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (adapter != null) {
                // The null check covers a reset that arrives before the adapter exists. swapCursor
                // does not close the old cursor.
                adapter.swapCursor(null);
            }
        }
        
        public void updateCursor(Loader<Cursor> loader, Cursor newCursor) {
            // changeCursor closes the previous cursor, and the activity's indeterminate progress
            // spinner is hidden once data arrives.
            adapter.changeCursor(newCursor);
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            
        }
        
    };
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_playlist_video, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        int id = item.getItemId();
        
        if (id == R.id.menu_multi_edit_mode) {
            
            // The returned mode is kept in actionMode until onDestroyActionMode clears it.
            actionMode = getSherlockActivity().startActionMode(actionModeCallback);
            
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        
    }
    
    @Override
    public String getScreenName() {
        // Screen name reported through TrackedFragment.
        return "PlaylistVideo";
    }
}
