/*
 * Gathers the message, title, message id, block-button flag and tap intent from a push payload,
 * then opens PushDialogActivity with them.
 */
package common.awssnspush.dispatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import common.awssnspush.activity.PushDialogActivity;

public class DialogPushHandler extends BasePushHandler {
    public DialogPushHandler(@NonNull Context context) {
        super(context);
    }
    /**
     * Starts an activity from a non-activity context; a push with no title shows the dialog without
     * one.
     */
    public void showDialog(Bundle data) {
        String message = data.getString(BODY);
        CharSequence title = getTitle(data);
        String messageId = data.getString(MESSAGE_ID);
        // Only the exact string "true" shows the block button; "TRUE", "1" or a missing key hide
        // it.
        boolean showBlock = "true".equals(data.getString(SHOW_BLOCK_BUTTON));
        Intent contentIntent = getContentIntent(data);
        Intent intent = PushDialogActivity.createIntent(context, title == null ? null : title.toString(), message, messageId, showBlock, contentIntent);
        context.startActivity(intent);
    }

}
