/*
 * Lets the user pick one of the stored playlists and puts a set of cached videos into it, for one
 * of three actions: add, move or copy. A factory packs the action and two id arrays into the
 * fragment's arguments. onCreateDialog queries the playlists into the cursor field and lists them
 * by name, and the row listener reads the tapped row back from that same cursor. Every action adds
 * the video cache ids to the chosen playlist, and a move then deletes the old playlist member
 * rows. The cursor stays open while the dialog lives and is closed in onDestroy.
 */
package playmusic.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import info.fountainpig.stplay.mv.R;

import playmusic.android.helper.VideoCachePlaylists;
import playmusic.android.provider.VideoCacheContentProvider;

public class AddToPlaylistDialog extends SherlockDialogFragment {
	/**
	 * Action codes stored under ARG_ACTION; they decide whether old members are deleted and which
	 * result message is shown.
	 */
	public static final int ACTION_ADD = 1;
	public static final int ACTION_MOVE = 2;
	public static final int ACTION_COPY = 3;
	
	public static final String ARG_ACTION = "action";
	public static final String ARG_VIDEO_CACHE_IDS = "videoCacheIds";
	public static final String ARG_PLAYLISTS_MEMBER_IDS = "playlistsMemberIds";
	
	private static final String TAG = AddToPlaylistDialog.class.getSimpleName();
	/**
	 * Playlists cursor shared by onCreateDialog, which fills it, the row listener, which reads it,
	 * and onDestroy, which closes it.
	 */
	private Cursor cursor;
	
	/**
	 * Create an add dialog.
	 * @param videoCacheIds ids of video caches to add to the selected playlist.
	 */
	public static AddToPlaylistDialog createAddDialog(long[] videoCacheIds) {
		// An add has no existing playlist members to remove, so the member id array is null.
		return createDialog(ACTION_ADD, videoCacheIds, null);
	}
	
	/**
	 * Create a dialog.
	 * @param action The action.
	 * @param playlistsMemberIds ids of playlists members to move/copy to the selected playlist.
	 */
	public static AddToPlaylistDialog createDialog(int action, long[] videoCacheIds, long[] playlistsMemberIds) {
		Bundle arguments = new Bundle();
		arguments.putInt(ARG_ACTION, action);
		arguments.putLongArray(ARG_VIDEO_CACHE_IDS, videoCacheIds);
		arguments.putLongArray(ARG_PLAYLISTS_MEMBER_IDS, playlistsMemberIds);
		AddToPlaylistDialog instance = new AddToPlaylistDialog();
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//load playlists
		Uri uri = VideoCacheContentProvider.buildAuthorityUri(getActivity(), VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.contentUri);
		// Sorting by _id fixes the row order, so the list position the user taps is the same
		// position in this cursor.
		cursor = getActivity().getContentResolver().query(uri, null, null, null, "_id");
		
		//playlist selection dialog
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.title_select_playlist)
			.setNegativeButton(R.string.cancel, cancelListener)
			.setPositiveButton(R.string.new_playlist, newPlaylistListener)
			.setCursor(cursor, playlistClickListener, "name")
			.setCancelable(true)
			.create();
		return dialog;
	}
	
	/**
	 * Click listener for the Cancel button.
	 */
	private DialogInterface.OnClickListener cancelListener;
	
	/**
	 * Click listener for the New Playlist button.
	 */
	private DialogInterface.OnClickListener newPlaylistListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			//show the dialog
			CreatePlaylistDialog.newInstance(getArguments())
				.show(getFragmentManager(), "playlist");
		}
	};

	/**
	 * Click listener for playlists.
	 */
	private DialogInterface.OnClickListener playlistClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String message = null;
			// which is the tapped list position; the list rows come from this cursor, so moving to
			// it yields the chosen playlist's _id and name.
			if (cursor.moveToPosition(which)) {
				//get the action
				int action = getArguments().getInt(ARG_ACTION);
				
				//get the ids 
				long[] videoCacheIds = getArguments().getLongArray(ARG_VIDEO_CACHE_IDS);
				long[] playlistsMemberIds = getArguments().getLongArray(ARG_PLAYLISTS_MEMBER_IDS);
				
				long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
				String playlistName = cursor.getString(cursor.getColumnIndex("name"));
				try {
					//add to playlist
					VideoCachePlaylists.addVideosToPlaylist(getActivity(), playlistId, videoCacheIds);
					
					//for move, delete playlists members
					if (action == ACTION_MOVE) {
						// Runs only after the add returned without throwing, so members are
						// removed only once the videos are in the target playlist; a copy keeps
						// them.
						VideoCachePlaylists.deletePlaylistMembers(getActivity(), playlistsMemberIds);
					}
					
					//show message
					switch (action) {
					case ACTION_ADD:
						message = getString(R.string.videos_added_to_playlist, playlistName);
						break;
					case ACTION_MOVE:
						message = getString(R.string.videos_moved_to_playlist, playlistName);
						break;
					case ACTION_COPY:
						message = getString(R.string.videos_copied_to_playlist, playlistName);
						break;
					}
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					//print error message
					switch (action) {
					// Any exception from the add or the delete ends here and shows the error for
					// the current action instead of the success message.
					case ACTION_ADD:
						message = getString(R.string.error_add_to_playlist);
						break;
					case ACTION_MOVE:
						message = getString(R.string.error_move_to_playlist);
						break;
					case ACTION_COPY:
						message = getString(R.string.error_copy_to_playlist);
						break;
					}
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
