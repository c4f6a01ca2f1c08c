package com.app.android.notification;

import android.net.NetworkInfo;

/**
 * Callbacks of PullJob: a network gate, start, and then one of onResult or onError.
 */
public interface PullListener {
    /**
     * False makes execute() return false, with no further callback.
     */
    boolean isNetworkAllowed(PullJob job, NetworkInfo info);
    void onPullStarted(PullJob job);
    void onResult(PullJob job, PullResult result);
    void onError(PullJob job, int error);
}
