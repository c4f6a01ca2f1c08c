/*
 * Confirms deletion of the given playlists. It reads their names from the provider's playlists
 * table and shows them under a confirmation message, and the positive button deletes them through
 * VideoCachePlaylists with a toast for success or failure. With no ids it shows a toast asking the
 * user to pick a playlist and builds no dialog.
 */
package playmusic.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.List;

import playmusic.android.helper.VideoCachePlaylists;
import playmusic.android.provider.VideoCacheContentProvider;

public class RemovePlaylistDialog extends SherlockDialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = RemovePlaylistDialog.class.getSimpleName();
    
    public static final String ARG_PLAYLIST_IDS = "playlistIds";
    
    public static RemovePlaylistDialog newInstance(long[] playlistIds) {
        RemovePlaylistDialog frag = new RemovePlaylistDialog();
        Bundle args = new Bundle();
        args.putLongArray(ARG_PLAYLIST_IDS, playlistIds);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        AlertDialog dialog = null;
        
        long[] playlistIds = getArguments().getLongArray(ARG_PLAYLIST_IDS);
        
        // Null or empty ids yield a toast and a null return from onCreateDialog.
        if (playlistIds == null || playlistIds.length == 0) {
            Toast.makeText(getActivity(), R.string.select_playlist, Toast.LENGTH_SHORT).show();
        } else {
            Uri uri = VideoCacheContentProvider.buildAuthorityUri(getActivity(), VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.contentUri);

            final String SELECTION = "_id IN (%s)";
            final String ORDER = "_id";

            // Same placeholder pattern: three ids give "_id IN (?,?,?)" and three string
            // arguments.
            String[] placeHolders = new String[playlistIds.length];
            String[] selectionArgs = new String[playlistIds.length];
            for (int i = 0; i < playlistIds.length; i++) {
                placeHolders[i] = "?";
                selectionArgs[i] = String.valueOf(playlistIds[i]);
            }
            final String selection = String.format(SELECTION, TextUtils.join(",", placeHolders));

            // A null projection returns every column, but only name is read.
            Cursor cursor = getActivity().getContentResolver().query(uri, null, selection, selectionArgs, ORDER);

            List<String> names = new ArrayList<String>();
            try {
                // A fresh cursor starts before the first row, so moveToNext visits all rows.
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The names follow a blank line, one per line; for example, playlists A and B give the
            // message, an empty line, then A and B on separate lines.
            String message = getString(R.string.remove_playlist_confirmation_message) + "\n\n" + TextUtils.join("\n", names);

            dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.remove_confirmation)
                .setMessage(message)
                .setPositiveButton(R.string.remove, removeListener)
                .setNegativeButton(R.string.cancel, null)
                .create();
        }
        
        return dialog;
    }
    
    private DialogInterface.OnClickListener removeListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            long[] playlistIds = getArguments().getLongArray(ARG_PLAYLIST_IDS);
            try {
                // Deletes by the argument ids, including any whose name the query did not find.
                VideoCachePlaylists.deletePlaylists(getActivity(), playlistIds);
                Toast.makeText(getActivity(), R.string.playlists_removed, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.error_remove_playlists, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
