/*
 * Lets the user rename one playlist. onCreateDialog loads the playlist's current name from the
 * provider and prefills an edit field, and the positive button writes a non-empty new name through
 * VideoCachePlaylists and reports the outcome in a toast.
 */
package playmusic.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import info.fountainpig.stplay.mv.R;

import playmusic.android.helper.VideoCachePlaylists;
import playmusic.android.provider.VideoCacheContentProvider;

public class RenamePlaylistDialog extends SherlockDialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = RenamePlaylistDialog.class.getSimpleName();
    
    /**
     * Private, so callers set the id only through newInstance.
     */
    private static final String ARG_PLAYLIST_ID = "playlistId";
    
    /**
     * Assigned in onCreateDialog and read by renameListener when the button is pressed.
     */
    private EditText titleInput;
    
    public static RenamePlaylistDialog newInstance(long playlistId) {
        RenamePlaylistDialog frag = new RenamePlaylistDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        long playlistId = getArguments().getLong(ARG_PLAYLIST_ID);
        
        // The id appears twice, in the item URI and in the _id = ? selection below.
        Uri uri = ContentUris.withAppendedId(VideoCacheContentProvider.buildAuthorityUri(getActivity(),
                VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.contentUri), playlistId);
        
        final String SELECTION = "_id = ?";
        final String[] selectionArgs = {String.valueOf(playlistId)};
        
        Cursor cursor = getActivity().getContentResolver().query(uri, null, SELECTION, selectionArgs, null);
        
        String title = null;
        try {
            // Reads the first row only; a single id is expected to match one row.
            cursor.moveToFirst();
            title = cursor.getString(cursor.getColumnIndex("name"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_playlist_rename, null);
        titleInput = (EditText) view.findViewById(R.id.edit_title);
        // Prefills the field with the current name.
        titleInput.setText(title);
        
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.enter_title)
            .setView(view)
            .setPositiveButton(R.string.rename, renameListener)
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(true)
            .create();
    }
    
    private DialogInterface.OnClickListener renameListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            long playlistId = getArguments().getLong(ARG_PLAYLIST_ID);
            
            String title = titleInput.getText().toString();
            // An empty title cancels the dialog instead of renaming; unlike CreatePlaylistDialog,
            // no toast is shown.
            if (TextUtils.isEmpty(title)) {
                titleInput.setError(getString(R.string.enter_title));
                dialog.cancel();
            } else {
                try {
                    // The title is passed exactly as typed, without trimming.
                    VideoCachePlaylists.renamePlaylist(getActivity(), playlistId, title);
                    Toast.makeText(getActivity(), R.string.playlist_renamed, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.error_rename_playlist, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
