/*
 * Builds an alert dialog from an arguments bundle, so the content survives fragment recreation. OK
 * starts the optional click intent. The negative button is either a do-nothing "Block" or a
 * "Cancel" that notifies the host. The host is notified through DialogCallback, which onAttach
 * resolves from the activity. Both Cancel and onDestroyView call it, so teardown always reaches
 * the host.
 */
package common.awssnspush.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import common.awssnspush.dispatch.Logger;

public class PushDialogFragment extends DialogFragment {

    public interface DialogCallback {
        void onDismissed();
    }

    private static final String ARG_TITLE       = "title";
    private static final String ARG_BODY        = "body";
    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_SHOW_BLOCK_BUTTON = "showBlockButton";
    private static final String ARG_ON_CLICK_INTENT = "onClickIntent";

    public static PushDialogFragment newInstance(String title, String body, String messageId,
                                                 boolean showBlockButton, Intent onClickIntent) {
        // Arguments are stored in the bundle rather than in fields, because the framework
        // recreates fragments through the empty constructor and restores only the arguments.
        PushDialogFragment f = new PushDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_BODY, body);
        args.putString(ARG_MESSAGE_ID, messageId);
        args.putBoolean(ARG_SHOW_BLOCK_BUTTON, showBlockButton);
        args.putParcelable(ARG_ON_CLICK_INTENT, onClickIntent);
        f.setArguments(args);

        return f;
    }

    /**
     * Never null once attached: it is the activity when that activity implements DialogCallback,
     * otherwise a no-op, so later calls need no null check.
     */
    private DialogCallback callback;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);

        if (act instanceof DialogCallback) {
            callback = (DialogCallback)act;
        }
        else {
            callback = new DialogCallback() {
                @Override
                public void onDismissed() {
                    // ignore
                }
            };
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Declared final because the click listener below captures it.
        final Bundle arguments = getArguments();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(arguments.getString(ARG_TITLE))
               .setMessage(arguments.getString(ARG_BODY))

               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Read at click time; a null intent means OK just dismisses the dialog.
                       Intent onClickIntent = arguments.getParcelable(ARG_ON_CLICK_INTENT);
                       if (onClickIntent != null) {
                           // Without this catch, an intent that no activity can handle would crash
                           // the app; here the click simply ends with the dialog dismissed.
                           try {
                               startActivity(onClickIntent);
                           }
                           catch (ActivityNotFoundException e) {
                               // bunk activity - do nothing here
                           }
                       }
                   }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                       // ignore
                   }
               });

        // The flag defaults to false, so bundles lacking it get the Cancel button.
        if (arguments.getBoolean(ARG_SHOW_BLOCK_BUTTON, false)) {
            // Clicking Block only performs AlertDialog's default dismissal.
            builder.setNegativeButton("Block", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });
        }
        else {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The host learns of dismissal here and again in onDestroyView; a second
                    // finish call has no further effect.
                    callback.onDismissed();
                }
            });
        }

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        Logger.debug("dialog=%s", dialog);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Runs before the superclass teardown whenever the view is destroyed, so the host is told
        // even when the dialog closes by OK, Block or back press.
        callback.onDismissed();

        super.onDestroyView();
    }

}
