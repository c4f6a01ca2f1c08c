/*
 * Builds a new GcmScheduler on each call, reading the sender ID from the app's push__sender_id
 * string resource.
 */
package common.awssnspush.gcm;

import android.content.Context;

import info.fountainpig.stplay.mv.R;

/**
 * GCMスケジューラのファクトリクラス。
 */
public class GcmSchedulerFactory {
    /**
     * Gcmスケジューラを生成。
     * @param context コンテクスト
     * @return GCMスケジューラ
     */
    public static GcmScheduler create(Context context) {
        return new GcmScheduler(context, context.getString(R.string.push__sender_id));
    }
}
