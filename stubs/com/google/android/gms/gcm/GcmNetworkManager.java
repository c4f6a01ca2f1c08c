// Stand-in for Google Play Services' GcmNetworkManager (not served): keeps each scheduled task in
// memory on the main looper and, when the task's window has passed, starts the task's service with
// the task's tag and extras, as Play Services does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;

    static final String ACTION_TASK_READY = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(OneoffTask task) {
        final Intent intent = new Intent(ACTION_TASK_READY).setClass(context, task.service)
                .putExtra(EXTRA_TAG, task.tag).putExtra(EXTRA_EXTRAS, task.extras);
        // The task runs at the window's end and never sooner, unlike Play Services.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                context.startService(intent);
            }
        }, task.windowEndSeconds * 1000);
    }
}
