/*
 * Hosts a push message dialog in a task of its own. createIntent packs the title, body, message
 * id, block-button flag and optional click intent into extras. onCreate turns those extras into a
 * PushDialogFragment, and the activity finishes once the fragment reports dismissal.
 */
package common.awssnspush.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import common.awssnspush.dialog.PushDialogFragment;
import common.awssnspush.dispatch.Logger;

public class PushDialogActivity extends FragmentActivity implements PushDialogFragment.DialogCallback {

    public static Intent createIntent(Context context, String title, String body, String messageId,
                                      boolean showBlockButton, Intent onClickIntent) {
        Intent intent = new Intent(context, PushDialogActivity.class);
        // NEW_TASK allows launching from a non-activity context such as a service, and adding
        // MULTIPLE_TASK starts a fresh task on every launch, so several dialogs can exist at once.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_BODY, body);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(EXTRA_SHOW_BLOCK_BUTTON, showBlockButton);

        // When omitted, the fragment later reads null and the OK button starts nothing.
        if (onClickIntent != null) {
            intent.putExtra(EXTRA_ON_CLICK_INTENT, onClickIntent);
        }

        return intent;
    }

    public static final String EXTRA_TITLE       = "title";
    public static final String EXTRA_BODY        = "body";
    public static final String EXTRA_MESSAGE_ID   = "message_id";
    public static final String EXTRA_SHOW_BLOCK_BUTTON   = "show_block_button";
    public static final String EXTRA_ON_CLICK_INTENT = "onClickIntent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras is non-null only for intents carrying extras; createIntent always adds them.
        Bundle extras = getIntent().getExtras();
        // The fragment is built on every create, but only the first one is shown.
        PushDialogFragment f = PushDialogFragment.newInstance(extras.getString(EXTRA_TITLE),
                extras.getString(EXTRA_BODY),
                extras.getString(EXTRA_MESSAGE_ID),
                extras.getBoolean(EXTRA_SHOW_BLOCK_BUTTON, false),
                extras.getParcelable(EXTRA_ON_CLICK_INTENT));
        Logger.debug("f=%s", f);

        // After a configuration change the restored fragment already shows the dialog.
        if (savedInstanceState == null) {
            f.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Reached from the fragment's Cancel button and from its onDestroyView, so every dismissal
     * path ends the activity.
     */
    @Override
    public void onDismissed() {
        finish();
    }
}
