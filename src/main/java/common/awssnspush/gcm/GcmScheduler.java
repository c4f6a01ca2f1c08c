/*
 * Supplies the GCM instance-ID token for the configured sender ID. It defers a push by scheduling
 * a one-off GcmNetworkManager task whose extras carry the payload plus its source under
 * PUSH_FROM_KEY, and getPushSource reads that source back.
 */
package common.awssnspush.gcm;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.iid.InstanceID;

import common.awssnspush.dispatch.PushScheduler;
import common.awssnspush.service.GcmMessageTaskService;

import java.io.IOException;
import java.util.Locale;

/**
 * GCMのスケジューラ。
 */
public class GcmScheduler implements PushScheduler {
    public static final String PUSH_FROM_KEY = "push__from";
    public static final String DATA_KEY = "data";
    private Context context;
    private String senderId;

    /**
     * コンストラクタ。
     * @param context コンテクスト
     * @param senderId センダーID
     */
    public GcmScheduler(@NonNull Context context, String senderId) {
        this.context = context;
        this.senderId = senderId;
    }

    /**
     * GCMに登録されたデバイストークンを取得。
     * @return デバイストークン
     * @throws IOException トークン取得時に発生した I/O エラー
     */
    @Override
    public String getToken() throws IOException {
        // The InstanceID token request blocks while it contacts the service, so callers should run
        // it off the main thread.
        final InstanceID instanceID = InstanceID.getInstance(context);
        return instanceID.getToken(getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
    }

    /**
     * センダーIDを取得。
     * @return センダーID
     */
    public String getSenderId() {
        return senderId;
    }

    /**
     * スケジュールを設定。
     * @param from プッシュ通知の送信元
     * @param data プッシュ通知で受信したデータ
     * @param trigger メッセージを表示する時刻
     */
    @Override
    public void schedule(String from, Bundle data, long trigger) {
        // Run GcmMessageTaskService within the given seconds after the trigger time
        final long RECALCULATE_INTERVAL_SECONDS = 10;
        long now = System.currentTimeMillis();
        // For example, a trigger 90,500 ms ahead gives 90 s, so the window runs from 90 to 100 s
        // from now. A past trigger clamps to 0, so the task may run at once.
        long delay = (trigger - now) / 1000;
        delay = Math.max(0, delay);
        // Any network state is accepted, so the task doesn't wait for connectivity.
        OneoffTask task = new OneoffTask.Builder()
                .setService(GcmMessageTaskService.class)
                .setTag(createTag(from, data, trigger))
                .setExecutionWindow(delay, delay + RECALCULATE_INTERVAL_SECONDS)
                .setRequiredNetwork(OneoffTask.NETWORK_STATE_ANY)
                .a(false)
                .b(true)
                .setExtras(withPushSource(from, data))
                .build();
        GcmNetworkManager.getInstance(context).schedule(task);
    }

    private String createTag(String from, Bundle data, long trigger) {
        // The tag comes from the trigger time alone; from and data don't enter it.
        return String.format(Locale.ENGLISH, "oneoff|%s", trigger);
    }

    private Bundle withPushSource(String from, Bundle data) {
        // Copies the Bundle so that adding the source key leaves the caller's payload unchanged.
        Bundle ret = new Bundle(data);
        ret.putString(PUSH_FROM_KEY, from);
        return ret;
    }

    /**
     * プッシュ通知の送信元を取得。
     * @param bundle プッシュ通知ペイロード
     * @return プッシュ通知の送信元
     */
    public static String getPushSource(Bundle bundle) {
        return bundle.getString(PUSH_FROM_KEY);
    }

    /**
     * プッシュ通知のペイロードを取得。
     * @param bundle プッシュ通知ペイロード
     * @return プッシュ通知のペイロード
     */
    public static Bundle toBundle(Bundle bundle) {
        // Returns its argument as it is.
        return bundle;
    }
}
