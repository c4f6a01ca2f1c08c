/*
 * Keeps this device registered as an SNS endpoint and subscribed to one topic. It fetches the GCM
 * token, then creates the endpoint on first run, or updates it when the token changed or a day has
 * passed. It moves the topic subscription when the topic or the endpoint changed, and saves the
 * results in PushPreferences. Outcomes are posted to the given Handler, which calls the local
 * broadcaster and then each listener in PushListeners. The token and SNS calls run on the caller's
 * thread.
 */
package common.awssnspush.dispatch;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import common.awssnspush.RegistrationListener;
import common.awssnspush.gcm.GcmSchedulerFactory;
import common.awssnspush.sns.AwsClientFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class RegistrationManager {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private long REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1000;
    private PushPreferences preferences;
    private PushScheduler tokenProvider;
    private SnsApi snsApi;
    private Handler handler;
    private RegistrationListener broadcaster;
    private String topicArn;

    /**
     * コンストラクタ。
     * @param context コンテクスト
     * @param handler ハンドラ
     * @param topicArn トピックサービスリソース名
     */
    public RegistrationManager(@NonNull Context context, @NonNull Handler handler, @NonNull String topicArn) {
        this.preferences = new PushPreferences(context);
        this.broadcaster = new BroadcastRegistrationListener(context);
        this.snsApi = AwsClientFactory.createClient(context);
        this.tokenProvider = GcmSchedulerFactory.create(context);
        this.handler = handler;
        this.topicArn = topicArn;
    }

    /**
     * Takes every collaborator directly, so other implementations can be passed in.
     */
    public RegistrationManager(@NonNull PushPreferences preferences, @NonNull RegistrationListener broadcaster, @NonNull SnsApi snsApi, @NonNull PushScheduler tokenProvider, @NonNull Handler handler, @NonNull String topicArn) {
        this.preferences = preferences;
        this.broadcaster = broadcaster;
        this.snsApi = snsApi;
        this.tokenProvider = tokenProvider;
        this.handler = handler;
        this.topicArn = topicArn;
    }

    /**
     * 登録をリセット。
     */
    public void reset() {
        // With token and endpoint cleared, the next registration creates a new endpoint instead of
        // updating the stored one.
        preferences.setGcmToken(null);
        preferences.setSnsEndpoint(null);
        register();
    }

    /**
     * 登録。
     */
    public void register() {
        // Any failure, including a runtime one from the SNS client, reaches listeners through the
        // handler instead of being thrown.
        try {
            registerEndpoint();
        } catch (Exception ex) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFailure(ex);
                }
            });
        }
    }

    /**
     * エンドポイントを登録。
     *
     * @throws JSONException エンドポイント登録用のJSONデータの作成に失敗した場合
     * @throws IOException デバイストークンの取得に失敗した場合
     */
    public void registerEndpoint() throws JSONException, IOException {
        // インストールリファラーを引数に設定
        Map<String, String> customData = new HashMap<>();
        // The referrer may be null when none was saved.
        customData.put("referrer", preferences.getInstallReferrer());

        // Fetched on every call, so a changed token is detected here.
        final String token = tokenProvider.getToken();
        String endpoint = preferences.getSnsEndpoint();
        if (TextUtils.isEmpty(endpoint)) {
            // 初回起動なら登録
            endpoint = snsApi.createEndpoint(token, customData);
            preferences.setEndpointLastUpdated(System.currentTimeMillis());
        } else {
            // 2回目以降はデバイストークンが変わった時か、以前の接続から24時間以上たっていたら更新
            final String tokenOld = preferences.getGcmToken();
            final long updatedOld = preferences.getEndpointLastUpdated();
            final long now = System.currentTimeMillis();
            // For example, a last update 25 hours ago gives 90,000,000 ms, which is over
            // 86,400,000, so the endpoint is updated even with an unchanged token.
            if (!TextUtils.equals(token, tokenOld) || now - updatedOld > REFRESH_INTERVAL_MS) {
                endpoint = snsApi.updateEndpoint(endpoint, token, customData);
                preferences.setEndpointLastUpdated(System.currentTimeMillis());
            }
        }
        // Must run before the endpoint is saved, because it compares the new endpoint with the
        // stored one to detect a change. Token and endpoint are stored only after every call
        // succeeds, so a failure keeps the old values and the next call retries.
        updateTopicSubscription(endpoint);
        preferences.setGcmToken(token);
        preferences.setSnsEndpoint(endpoint);

        final String registeredEndpoint = endpoint;
        // Success is reported only after both values are saved.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifySuccess(token, registeredEndpoint);
            }
        });
    }

    public void updateTopicSubscription(String endpoint) {
        final String topicArnOld = preferences.getTopicArn();
        // Does nothing while the stored topic equals the configured one and the endpoint is the
        // stored one; otherwise unsubscribes from the old topic, then subscribes to the new one.
        if (topicArnOld == null || !topicArnOld.equals(this.topicArn) || !TextUtils.equals(endpoint, preferences.getSnsEndpoint())) {
            if (!TextUtils.isEmpty(topicArnOld)) {
                String subscriptionArnOld = preferences.getSubscriptionArn();
                // Unsubscribes with the stored subscription ARN, then clears the stored topic, so
                // a failed subscribe below leaves no stale record.
                snsApi.unsubscribe(subscriptionArnOld);
                preferences.setTopicArn(null);
                preferences.setSubscriptionArn(null);
            }
            // An empty configured topic ends with no subscription at all.
            if (!TextUtils.isEmpty(this.topicArn)) {
                String newSubscriptionArn = snsApi.subscribe(this.topicArn, endpoint);
                preferences.setTopicArn(topicArn);
                preferences.setSubscriptionArn(newSubscriptionArn);
            }
        }
    }

    /**
     * The broadcaster is told first, then each listener in list order.
     */
    private void notifySuccess(String token, String endpoint) {
        this.broadcaster.onRegistered(token, endpoint);
        for (RegistrationListener listener : PushListeners.getInstance().registrationListeners) {
            listener.onRegistered(token, endpoint);
        }
    }

    private void notifyFailure(Exception ex) {
        this.broadcaster.onRegistrationError(ex);
        for (RegistrationListener listener : PushListeners.getInstance().registrationListeners) {
            listener.onRegistrationError(ex);
        }
    }
}
