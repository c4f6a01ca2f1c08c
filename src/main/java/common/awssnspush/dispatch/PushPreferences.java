/*
 * Stores registration state in a private SharedPreferences file named "push": the GCM token, the
 * SNS endpoint, the subscribed topic and its subscription ARN, the install referrer, and when the
 * endpoint was last updated. Each getter returns null, or -1 for the timestamp, when nothing is
 * stored.
 */
package common.awssnspush.dispatch;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences {
    private static final String PREFS_NAME = "push";
    private static final String KEY_GCM_TOKEN = "gcmToken";
    private static final String KEY_SNS_ENDPOINT = "snsEndpoint";
    private static final String KEY_TOPIC_ARN = "snsSubscribeTopicArn";
    private static final String KEY_SUBSCRIPTION_ARN = "snsTopicSubscriptionArn";
    private static final String KEY_INSTALL_REFERRER = "installReferrer";
    private static final String KEY_ENDPOINT_UPDATED_AT = "snsEndpointLastUpdated";

    private SharedPreferences sharedPreferences;

    public PushPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getGcmToken() {
        return sharedPreferences.getString(KEY_GCM_TOKEN, null);
    }

    public void setGcmToken(String value) {
        // apply updates the in-memory value at once and writes to disk in the background, so the
        // next getter sees the new value. Putting null removes the key.
        sharedPreferences.edit().putString(KEY_GCM_TOKEN, value).apply();
    }

    public String getSnsEndpoint() {
        return sharedPreferences.getString(KEY_SNS_ENDPOINT, null);
    }

    public void setSnsEndpoint(String value) {
        sharedPreferences.edit().putString(KEY_SNS_ENDPOINT, value).apply();
    }

    public String getTopicArn() {
        return sharedPreferences.getString(KEY_TOPIC_ARN, null);
    }

    public void setTopicArn(String value) {
        sharedPreferences.edit().putString(KEY_TOPIC_ARN, value).apply();
    }

    public String getSubscriptionArn() {
        return sharedPreferences.getString(KEY_SUBSCRIPTION_ARN, null);
    }

    public void setSubscriptionArn(String value) {
        sharedPreferences.edit().putString(KEY_SUBSCRIPTION_ARN, value).apply();
    }

    public String getInstallReferrer() {
        return sharedPreferences.getString(KEY_INSTALL_REFERRER, null);
    }
    public void setInstallReferrer(String value) {
        sharedPreferences.edit().putString(KEY_INSTALL_REFERRER, value).apply();
    }

    public long getEndpointLastUpdated() {
        // -1 means never updated; RegistrationManager's age check then sees a very large gap and
        // refreshes.
        return sharedPreferences.getLong(KEY_ENDPOINT_UPDATED_AT, -1);
    }
    public void setEndpointLastUpdated(long value) {
        sharedPreferences.edit().putLong(KEY_ENDPOINT_UPDATED_AT, value).apply();
    }
}
