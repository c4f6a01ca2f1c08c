/*
 * Asks for a new playlist name, creates the playlist and, depending on the action argument, then
 * adds, moves or copies the given videos into it. The factories fill the argument Bundle: no ids
 * means create only, a long array of cache ids means add, and a prepared Bundle can request move
 * or copy together with the member ids to remove. The positive button's listener reads those
 * arguments back, calls VideoCachePlaylists, and reports success or failure for each action in a
 * toast.
 */
package playmusic.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import info.fountainpig.stplay.mv.R;

import playmusic.android.helper.VideoCachePlaylists;

/**
 * 新規プレイリスト作成ダイアログ
 */
public class CreatePlaylistDialog extends SherlockDialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = CreatePlaylistDialog.class.getSimpleName();
    
    /**
     * Video cache ids to put into the new playlist; read for every action except create.
     */
    public static final String ARG_VIDEO_CACHE_IDS = "videoCacheIds";
    /**
     * Playlist member row ids deleted after the add, used only for ACTION_MOVE.
     */
    public static final String ARG_PLAYLISTS_MEMBER_IDS = "playlistsMemberIds";
    /**
     * プレイリストにアイテムを追加するかどうか (または新規作成のみ)
     */
    public static final String ARG_ACTION = "action";
    
    /**
     * Values stored under ARG_ACTION; move and copy are reachable only through
     * newInstance(Bundle).
     */
    public static final int ACTION_CREATE = 0;
    public static final int ACTION_ADD = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_COPY = 3;
    
    /**
     * Set in onCreateDialog and read by the positive-button listener when it is clicked.
     */
    private EditText nameInput;
    
    public static CreatePlaylistDialog newInstance() {
        CreatePlaylistDialog frag = new CreatePlaylistDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ACTION, ACTION_CREATE);
        frag.setArguments(args);
        return frag;
    }
    
    public static CreatePlaylistDialog newInstance(long[] videoCacheIds) {
        CreatePlaylistDialog frag = new CreatePlaylistDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ACTION, ACTION_ADD);
        args.putLongArray(ARG_VIDEO_CACHE_IDS, videoCacheIds);
        frag.setArguments(args);
        return frag;
    }
    
    /**
     * Callers must put ARG_ACTION and the matching id arrays themselves; a missing action reads as
     * 0, which is ACTION_CREATE.
     */
    public static CreatePlaylistDialog newInstance(Bundle args) {
        CreatePlaylistDialog frag = new CreatePlaylistDialog();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog hosts the view.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_playlist_create, null);
        nameInput = (EditText)view.findViewById(R.id.edit_playlist_name);
        
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.new_playlist)
            .setPositiveButton(R.string.create, listener)
            .setNegativeButton(R.string.cancel, null)
            .setView(view)
            .setCancelable(true)
            .create();
    }
    
    /**
     * Field initializers run at construction, so the listener exists before onCreateDialog passes
     * it to the positive button.
     */
    private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String name = nameInput.getText().toString();
            // An empty name marks the field and, as the button has already closed the dialog, is
            // reported in a toast.
            if (TextUtils.isEmpty(name)) {
                nameInput.setError(getString(R.string.enter_playlist_name));
                Toast.makeText(getActivity(), R.string.enter_playlist_name, Toast.LENGTH_SHORT).show();
                return;
            }
            
            int action = getArguments().getInt(ARG_ACTION);
            long[] videoCacheIds = getArguments().getLongArray(ARG_VIDEO_CACHE_IDS);
            long[] playlistsMemberIds = getArguments().getLongArray(ARG_PLAYLISTS_MEMBER_IDS);
            try {
                long playlistId = VideoCachePlaylists.createPlaylist(getActivity(), name);
                if (action == ACTION_CREATE) {
                    Toast.makeText(getActivity(), R.string.playlist_created, Toast.LENGTH_SHORT).show();
                } else {
                    // For ACTION_COPY and ACTION_ADD this add is the whole job; a move also
                    // removes the source members next.
                    VideoCachePlaylists.addVideosToPlaylist(getActivity(), playlistId, videoCacheIds);
                    
                    if (action == ACTION_MOVE) {
                        VideoCachePlaylists.deletePlaylistMembers(getActivity(), playlistsMemberIds);
                    }
                    
                    // An action value outside 1 to 3 leaves message null.
                    String message = null;
                    switch (action) {
                        case ACTION_ADD:
                            message = getString(R.string.videos_added_to_playlist, name);
                            break;
                        case ACTION_MOVE:
                            message = getString(R.string.videos_moved_to_playlist, name);
                            break;
                        case ACTION_COPY:
                            message = getString(R.string.videos_copied_to_playlist, name);
                            break;
                    }
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                String errorMessage = null;
                switch (action) {
                    case ACTION_CREATE:
                        errorMessage = getString(R.string.error_create_playlist);
                        break;
                    case ACTION_ADD:
                        errorMessage = getString(R.string.error_add_to_playlist);
                        break;
                    case ACTION_MOVE:
                        errorMessage = getString(R.string.error_move_to_playlist);
                        break;
                    case ACTION_COPY:
                        errorMessage = getString(R.string.error_copy_to_playlist);
                        break;
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
