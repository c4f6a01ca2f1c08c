/*
 * Decides what one push payload does. It reads a bitmask display type and an optional display
 * time. A future-dated push goes to the GCM scheduler; otherwise it shows a notification, a dialog
 * and/or launches the app at once. It returns false only for a missing, unparsable or rejected
 * type, which lets PushDispatcher try its fallbacks.
 */
package common.awssnspush.dispatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import common.awssnspush.gcm.GcmScheduler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * プッシュメッセージをハンドルしてユーザーに通知するハンドラクラス。
 */
public class PushHandler implements PushKeys {
    private Context context;
    /**
     * Minute precision, parsed in the device's default time zone.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    private GcmScheduler scheduler;
    private NotificationPushHandler notificationHandler;
    private DialogPushHandler dialogHandler;

    /**
     * コンストラクタ。
     * @param context コンテクスト
     */
    public PushHandler(@NonNull Context context, @NonNull GcmScheduler gcmScheduler) {
        this.context = context;
        this.scheduler = gcmScheduler;
        notificationHandler = new NotificationPushHandler(context);
        dialogHandler = new DialogPushHandler(context);
    }

    /**
     * プッシュ通知ペイロードをハンドル。
     * @param pushSource 送信元
     * @param data プッシュ通知ペイロード
     */
    public boolean handle(String pushSource, Bundle data) {
        boolean handled = true;
        int displayType = getDisplayType(data);
        // Only -1 (missing or unparsable) and values of 16 or more are rejected. 0 is accepted but
        // shows nothing.
        if (displayType == -1 || displayType >= (0x0001 << 4)) {
            // 表示タイプの指定誤りは無処理
            handled = false;
        } else {
            long displayTime = getDisplayTime(data);
            // A past time, or no time at all, shows the push now. A scheduled push still returns
            // true.
            if (displayTime != -1 && System.currentTimeMillis() < displayTime) {
                // スケジュール起動
                scheduler.schedule(pushSource, data, displayTime);
            } else {
                // 通常起動
                if ((displayType & 1) > 0) {
                    // The bits act independently, in the order notification, dialog, launch. For
                    // example, 5 = 1 | 4 posts a notification and launches the app without a
                    // dialog.
                    notificationHandler.showNotification(data);
                }
                if ((displayType & 2) > 0) {
                    dialogHandler.showDialog(data);
                }
                if ((displayType & 4) > 0) {
                    launchApp(data);
                }
            }
        }
        return handled;
    }

    private void launchApp(Bundle data) {
        // Null when the package has no launchable activity, in which case nothing starts.
        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (appIntent != null) {
            context.startActivity(appIntent);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException, a RuntimeException, on text such as "abc" or
     * " 3", which leaves -1.
     */
    private int getDisplayType(Bundle data) {
        int displayType = -1;
        String s = data.getString(DISPLAY_TYPE);
        if (s != null) {
            try {
                displayType = Integer.parseInt(s);
            } catch (RuntimeException e) {
                // ignored
            }
        }
        return displayType;
    }

    /**
     * -1 when the key is absent or its text doesn't parse.
     */
    private long getDisplayTime(Bundle data) {
        long displayTime = -1;
        if (data.containsKey(DISPLAY_TIME)) {
            String dateString = data.getString(DISPLAY_TIME);
            try {
                displayTime = dateFormat.parse(dateString).getTime();
            } catch (ParseException e) {
                // ignored
            }
        }
        return displayTime;
    }
}
