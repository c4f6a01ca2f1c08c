/*
 * Lets the user change the title of one cached video. onCreateDialog loads the current title for
 * the id in the arguments, puts it into an edit field and keeps that field in titleEditText. The
 * Rename button's listener reads the text back from that field and saves it through
 * VideoCacheHelper.updateTitle, so it depends on onCreateDialog having set the field first.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import info.fountainpig.stplay.mv.R;

import playmusic.android.helper.VideoCacheHelper;
import playmusic.android.provider.VideoCacheContentProvider;

public class RenameVideoCacheDialog extends SherlockDialogFragment {
	private static final String ARG_VIDEO_CACHE_ID = "videoCacheId";
	
	private static final String TAG = RenameVideoCacheDialog.class.getSimpleName();
	
	/**
	 * Create a dialog for renaming a video cache.
	 */
	public static RenameVideoCacheDialog newInstance(long videoCacheId) {
		RenameVideoCacheDialog instance = new RenameVideoCacheDialog();
		Bundle arguments = new Bundle();
		arguments.putLong(ARG_VIDEO_CACHE_ID, videoCacheId);
		instance.setArguments(arguments);
		return instance;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//get id of video cache
		long videoCacheId = getArguments().getLong(ARG_VIDEO_CACHE_ID);
		
		//get title of video cache
		Uri uri = ContentUris.withAppendedId(VideoCacheContentProvider.buildAuthorityUri(getActivity(),
				VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.contentUri), videoCacheId);
		// The row is picked both by the id appended to the URI and by this _id selection.
		String selection = "_id = ?";
		String[] selectionArgs = {String.valueOf(videoCacheId)};
		Cursor cursor = getActivity().getContentResolver().query(uri, null, selection, selectionArgs, null);
		String title = null;
		try {
			// A missing cursor or row (the cache was deleted) leaves the title empty.
			if (cursor != null && cursor.moveToFirst()) {
				title = cursor.getString(cursor.getColumnIndex("title"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		//populate the content view
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with no parent because the AlertDialog places the view through setView.
		View view = inflater.inflate(R.layout.dialog_video_cache_rename, null);
		titleEditText = (EditText)view.findViewById(R.id.edit_title);
		// A null title leaves the edit field blank.
		titleEditText.setText(title);
		
		//create the dialog
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.enter_title)
			.setView(view)
			.setPositiveButton(R.string.rename, renameListener)
			.setNegativeButton(R.string.cancel, null)
			.setCancelable(true)
			.create();
		
		return dialog;
	}
	
	/**
	 * Listener for the rename button.
	 */
	private DialogInterface.OnClickListener renameListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			long videoCacheId = getArguments().getLong(ARG_VIDEO_CACHE_ID);
			String title = titleEditText.getText().toString();
			// An empty entry is never saved: the field gets the enter-title error and the dialog
			// is cancelled.
			if (TextUtils.isEmpty(title)) {
				titleEditText.setError(getString(R.string.enter_title));
				dialog.cancel();
			} else {
				// A failed update is reported with a toast instead of being thrown.
				try {
					VideoCacheHelper.updateTitle(getActivity(), videoCacheId, title);
					Toast.makeText(getActivity(), R.string.video_cache_renamed, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(getActivity(), R.string.error_rename_video_cache, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * The title edit text view.
	 */
	private EditText titleEditText;
}
