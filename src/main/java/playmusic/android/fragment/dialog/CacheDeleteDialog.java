/*
 * Asks the user to confirm deleting cached videos and, on confirmation, hands the deletion to
 * VideoCacheIntentService as a DELETE_CACHE action; cancel just closes the dialog.
 */
package playmusic.android.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import info.fountainpig.stplay.mv.R;

import playmusic.android.service.VideoCacheIntentService;

/**
 * キャッシュデータ削除確認ダイアログ
 */
public class CacheDeleteDialog extends SherlockDialogFragment {
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Set the dialog message
        builder.setMessage(R.string.cache_delete_confirm_message);
        
        // Add the buttons
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons; only BUTTON_POSITIVE acts, so the negative
                // button only dismisses.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    Activity activity = getActivity();
                    // getActivity returns null once the fragment is detached, and then no service
                    // is started.
                    if (activity != null) {
                        Intent i = new Intent(CacheDeleteDialog.this.getActivity(), VideoCacheIntentService.class);
                        // The request is identified only by this action string; the intent carries
                        // no extras.
                        i.setAction("playmusic.action.DELETE_CACHE");
                        activity.startService(i);
                    }
                }
            }
        };
        builder.setPositiveButton(R.string.cache_delete, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        
        // Create the AlertDialog
        return builder.create();
    }
}
