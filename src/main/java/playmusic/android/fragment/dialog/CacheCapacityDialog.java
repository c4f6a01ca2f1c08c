/*
 * Shows the cache capacity choices as a plain item list and stores the tapped choice in settings.
 * No buttons are added, so the only result is the stored index.
 */
package playmusic.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import info.fountainpig.stplay.mv.R;

import playmusic.android.helper.SettingsPrefs;

/**
 * キャッシュ容量設定のダイアログ (アイテム選択でダイアログを閉じる)
 */
public class CacheCapacityDialog extends SherlockDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setItems(R.array.cache_capacity_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the zero-based index into cache_capacity_list, so the stored value
                // depends on that array's order; for example, tapping the third entry stores 2.
                SettingsPrefs.setCacheCapacity(getActivity(), which);
            }
        });
        
        return builder.create();
    }
}
