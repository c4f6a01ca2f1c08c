/*
 * Shows the video quality choices from an array resource and saves the position of the tapped
 * choice as the video quality setting.
 */
package playmusic.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import info.fountainpig.stplay.mv.R;

import playmusic.android.helper.SettingsPrefs;

public class VideoQualityDialog extends SherlockDialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//quality options
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(R.array.video_quality_list, new DialogInterface.OnClickListener() {
			// which is the index into video_quality_list and is stored as is; tapping an item also
			// closes the list.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//store quality option
				SettingsPrefs.setVideoQuality(getActivity(), which);
			}
		});
		
		return builder.create();
	}
}
