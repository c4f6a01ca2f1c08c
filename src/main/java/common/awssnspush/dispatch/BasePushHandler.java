/*
 * Builds the title and tap target that the notification and dialog handlers share, reading a push
 * payload Bundle and the context given at construction.
 */
package common.awssnspush.dispatch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

public abstract class BasePushHandler implements PushKeys {
    protected Context context;

    public BasePushHandler(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Returns the app's label only when the flag is exactly "1"; any other value or a missing flag
     * falls back to the TITLE string, which may be null.
     */
    protected CharSequence getTitle(Bundle data) {
        CharSequence title;
        if ("1".equals(data.getString(DISPLAY_APP_NAME_FLAG))) {
            int titleResId = context.getApplicationInfo().labelRes;
            title = context.getText(titleResId);
        } else {
            title = data.getString(TITLE);
        }
        return title;
    }

    /**
     * Uses a view intent for a non-empty link URL, otherwise the app's launch intent, which is
     * null when the package has no launchable activity.
     */
    protected Intent getContentIntent(Bundle data) {
        Intent contentIntent;
        String url = data.getString(LINK_URL);
        if (!TextUtils.isEmpty(url)) {
            contentIntent = new Intent(Intent.ACTION_VIEW);
            contentIntent.setData(Uri.parse(url));
        } else {
            contentIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        return contentIntent;
    }
}
