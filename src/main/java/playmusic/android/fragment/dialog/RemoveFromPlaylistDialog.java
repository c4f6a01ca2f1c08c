/*
 * Asks the user to confirm removing some playlist members and deletes them on confirmation. The
 * member ids come from the arguments set by newInstance. onCreateDialog looks up their video
 * titles to list them in the message. The Remove button's listener reads the same ids again and
 * deletes them through VideoCachePlaylists, while Cancel only dismisses the dialog.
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

/**
 * Dialog for removing videos from a playlist.
 */
public class RemoveFromPlaylistDialog extends SherlockDialogFragment {
	public static final String ARG_PLAYLISTS_MEMBER_IDS = "playlistsMemberIds";
	
	private static final String TAG = RemoveFromPlaylistDialog.class.getSimpleName();
	
	/**
	 * 
	 * @param playlistsMemberIds ids of playlists members to remove from the playlist.
	 * @return the dialog.
	 */
	public static RemoveFromPlaylistDialog newInstance(long[] playlistsMemberIds) {
		RemoveFromPlaylistDialog instance = new RemoveFromPlaylistDialog();
		Bundle arguments = new Bundle();
		arguments.putLongArray(ARG_PLAYLISTS_MEMBER_IDS, playlistsMemberIds);
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		
		//get the playlists member ids
		long[] playlistsMemberIds = getArguments().getLongArray(ARG_PLAYLISTS_MEMBER_IDS);
		
		// With no ids there is nothing to show, and the method returns null instead of a dialog.
		if (playlistsMemberIds != null && playlistsMemberIds.length != 0) {
			//prepare the selection and selection args
			String[] selectMark = new String[playlistsMemberIds.length];
			String[] selectionArgs = new String[playlistsMemberIds.length];
			
			// One "?" placeholder per id keeps the ids as bound arguments; for ids {4, 9} the
			// selection becomes "_id IN (?,?)" with arguments {"4", "9"}.
			for (int cx = 0; cx < playlistsMemberIds.length; cx++) {
				selectMark[cx] = "?";
				selectionArgs[cx] = String.valueOf(playlistsMemberIds[cx]);
			}
			
			//get cursor on playlists members
			Uri uri = VideoCacheContentProvider.buildAuthorityUri(getActivity(), VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.PlaylistMemberContract.contentUri);
			String[] projection = {"video_cache_title"};
			String selection = "_id IN (" + TextUtils.join(",", selectMark) + ")";
			// Rows come back in _id order, so the titles are listed in that order, not in the
			// order of the id array.
			Cursor cursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, "_id");
			
			//collect the video titles
			List<String> titles = new ArrayList<String>();
			try {
				while (cursor.moveToNext()) {
					titles.add(cursor.getString(cursor.getColumnIndex("video_cache_title")));
				}
			} finally {
				// Runs even if reading a title throws, so the cursor is closed on every path.
				if (cursor != null) {
					cursor.close();
				}
			}
			
			//build dialog message
			StringBuilder messageBuilder = new StringBuilder(getString(R.string.remove_playlists_member_confirmation_message));
			// The message is the confirmation text, a blank line, then one title per line.
			messageBuilder.append("\n\n");
			messageBuilder.append(TextUtils.join("\n", titles));
			String message = messageBuilder.toString();
			
			//create the dialog
			dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.remove_confirmation)
				.setMessage(message)
				.setPositiveButton(R.string.remove, removeListener)
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(true)
				.create();
		}
		
		return dialog;
	}
	
	/**
	 * Listener for the remove button.
	 */
	private DialogInterface.OnClickListener removeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String message = null;
			// The ids are read from the arguments again rather than from onCreateDialog's local,
			// so these are the same ids whose titles were shown.
			long[] playlistsMemberIds = getArguments().getLongArray(ARG_PLAYLISTS_MEMBER_IDS);
			try {
				//delete playlists members
				VideoCachePlaylists.deletePlaylistMembers(getActivity(), playlistsMemberIds);
				
				//show message
				message = getString(R.string.videos_removed_from_playlist);
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				// Any exception from the delete is reported with a toast and not rethrown.
				message = getString(R.string.error_remove_videos_from_playlist);
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
