// Stand-in for the InMobi SDK's InMobiSdk (the ad SDK is not rebuilt): nothing to set up.
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {

    public enum LogLevel {
        DEBUG
    }

    public static void setLogLevel(LogLevel level) {
    }

    /**
     * This is empty, unlike the SDK's init, which sets the SDK up.
     */
    public static void init(Context context, String accountId) {
    }
}
