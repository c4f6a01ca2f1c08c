/*
 * Shows a title-less dialog telling the user no account is registered, with a close button and two
 * choices: open account settings or open the sign-up web page. onCreateDialog supplies the bare
 * Dialog window and onCreateView fills it from the layout. All three buttons route to the one
 * onClick, which dismisses the dialog, starts the chosen screen and, when the host is
 * VideoPlayActivity, finishes that activity.
 */
package playmusic.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import info.fountainpig.stplay.mv.R;

import playmusic.android.activity.SettingsActivity;
import playmusic.android.activity.VideoPlayActivity;

/**
 * ニコニコアカウント未登録ダイアログ
 */
public class NoAccountDialog extends DialogFragment implements View.OnClickListener {
    
    public static final String TAG = NoAccountDialog.class.getSimpleName();
    
    /**
     * Kept as fields so onClick can tell the buttons apart by identity.
     */
    private Button closeButton;
    private Button positiveButton;
    private Button negativeButton;
    
    public static NoAccountDialog newInstance() {
        NoAccountDialog frag = new NoAccountDialog();
        Bundle args = new Bundle();
        // The Bundle stays empty; the dialog reads no arguments.
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_nicovideo_no_account, container, false);
        
        closeButton = (Button)view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(this);
        
        positiveButton = (Button)view.findViewById(R.id.button_positive);
        positiveButton.setOnClickListener(this);
        
        negativeButton = (Button)view.findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(this);
        
        return view;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // タイトルバーを表示しない
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelling with the back key skips onClick, so the host activity is not finished on that
        // path.
        dialog.setCancelable(true);
        
        return dialog;
    }
    
    @Override
    public void onClick(View view) {
        // ダイアログを終了
        getDialog().dismiss();
        
        // アカウント認証画面遷移 / ニコニコ動画アカウント登録ページを開く / ダイアログの選択で、終わる
        Activity activity = getActivity();
        if (activity != null) {
            // The close button matches neither branch, so it only dismisses and, in the player,
            // finishes.
            if (view == positiveButton) {
                SettingsActivity.startAccountSettings(activity);
            } else if (view == negativeButton) {
                // The sign-up address comes from a string resource; ACTION_VIEW lets the system
                // choose an app to open it.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.nicovideo_sign_up_url))));
            }
            // Any of the three buttons finishes a VideoPlayActivity host; other hosts stay open.
            if (activity instanceof VideoPlayActivity) {
                activity.finish();
            }
        }
    }
}
