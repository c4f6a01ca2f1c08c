/*
 * Shows the current play queue as a single-choice list with the given position checked, reading it
 * through a CursorLoader from the provider's play-order table sorted by play_order. Taps are
 * passed by position to the host activity, which must implement OnPlaylistSelectedListener;
 * selectedPosition itself is not updated on tap. The host can move the check later through
 * setSelectedPosition, and the position survives recreation through the saved state.
 */
package playmusic.android.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.android.volley.toolbox.ImageLoader;

import info.fountainpig.stplay.mv.R;

import playmusic.android.AppConstants;
import playmusic.android.provider.VideoCacheContentProvider;
import playmusic.android.widget.PlayingPlaylistVideoAdapter;

import common.image.RequestQueues;

/**
 * 再生リスト選択ダイアログ (ポジションは選択アイテムを指すのみ)
 */
public class PlaylistChooserDialog extends SherlockDialogFragment
        implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    @SuppressWarnings("unused")
    private static final String TAG = PlaylistChooserDialog.class.getSimpleName();
    
    /**
     * Key shared by the arguments and the saved state.
     */
    private static final String ARG_POSITION = "position";
    
    private PlayingPlaylistVideoAdapter adapter;
    /**
     * Row to check: taken from the arguments on first creation, from the saved state afterwards,
     * or from setSelectedPosition.
     */
    private int selectedPosition;
    /**
     * Set only between onCreateDialog and onDestroyView; null outside that span.
     */
    private ListView listView;
    private ImageLoader imageLoader;
    
    /**
     * Receives the zero-based row index that was tapped, not a database id.
     */
    public interface OnPlaylistSelectedListener {
        void onPlaylistSelected(int position);
    }
    
    private OnPlaylistSelectedListener listener;

    public static PlaylistChooserDialog newInstance(int position) {
        PlaylistChooserDialog frag = new PlaylistChooserDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // ホストActivityはOnPlaylistSelectedListenerを実装している
        listener = (OnPlaylistSelectedListener) activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(ARG_POSITION);
        } else {
            selectedPosition = getArguments().getInt(ARG_POSITION);
        }
        
        // The adapter starts with a null cursor and gets rows once the loader delivers them.
        imageLoader = RequestQueues.newImageLoader(getActivity(), AppConstants.CACHE_SIZE);
        adapter = new PlayingPlaylistVideoAdapter(getActivity(), null, imageLoader);
        
        // Loader id 1 is local to this fragment's LoaderManager; initLoader reuses an existing
        // loader with that id.
        getLoaderManager().initLoader(1, null, this);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle aSavedInstanceState) {
        // The adapter may still be empty here; the check is applied again in updateCursor once
        // rows arrive.
        AlertDialog dialog =  new AlertDialog.Builder(getActivity())
            .setSingleChoiceItems(adapter, selectedPosition, this)
            .setTitle(R.string.menu_playlist)
            .setCancelable(true)
            .create();
        
        listView = dialog.getListView();
        
        return dialog;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current check so a recreated dialog restores it instead of the original
        // argument.
        outState.putInt(ARG_POSITION, selectedPosition);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row index and is forwarded unchanged.
        listener.onPlaylistSelected(which);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = getActivity().getApplicationContext();
        Uri uri = VideoCacheContentProvider.buildAuthorityUri(context, VideoCacheContentProvider.VideoCacheUris.PlayOrderUri.contentUri);
        // No projection or selection is given, so all columns and rows come back, ordered by
        // play_order.
        return new CursorLoader(context, uri, null, null, null, "play_order");
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        updateCursor(loader, data);
    }
    
    public void updateCursor(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // Checks the stored row again after the list is rebuilt from the new cursor; this needs
        // listView to be set, that is, the dialog must exist.
        listView.setItemChecked(selectedPosition, true);
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading from it.
        adapter.swapCursor(null);
    }
    
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Before the dialog is created or after its view is destroyed, only the stored value
        // changes, and it is applied when rows next load.
        if (listView != null) {
            listView.setItemChecked(selectedPosition, true);
        }
    }
}
