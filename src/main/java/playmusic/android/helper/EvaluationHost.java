/*
 * Hosts the evaluation prompt for an Activity and runs follow-up actions after it on the
 * main-thread Handler. scheduleDelayed posts a check; when it fires, the action runs at once if
 * the controller is not active. Otherwise the action is parked in pendingAction until the prompt
 * calls onFinished. As the prompt's listener, the host also opens the rating page and supplies the
 * activity.
 */
package playmusic.android.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import info.fountainpig.stplay.mv.R;

public class EvaluationHost implements EvaluationPrompt.EvaluationListener {
    private Activity activity;
    private EvaluationController controller;
    private Handler handler = new Handler();
    /**
     * The single posted check; scheduling again replaces it, so only the latest action is pending.
     */
    private Runnable scheduledCheck;
    /**
     * The action waiting for onFinished; cleared before it runs so that it never runs twice.
     */
    private Runnable pendingAction;

    public EvaluationHost(Activity activity, boolean enabled) {
        this.activity = activity;
        this.controller = new EvaluationController(this, enabled);
    }

    public void showPrompt() {
        controller.show();
    }

    /**
     * Drops the cached ad and any check that has not fired yet, but does not clear a pendingAction
     * that was already parked.
     */
    public void cancelScheduled() {
        if (controller != null) {
            controller.dismiss();
        }

        if (scheduledCheck != null) {
            handler.removeCallbacks(scheduledCheck);
            scheduledCheck = null;
        }
    }

    public void scheduleNow(Runnable action) {
        scheduleDelayed(action, 0);
    }

    /**
     * A null action is allowed; the check still runs and the prompt's onFinished then finds
     * nothing to do.
     */
    public void scheduleDelayed(final Runnable action, long delayMillis) {
        if (scheduledCheck != null) {
            handler.removeCallbacks(scheduledCheck);
        }
        scheduledCheck = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a later cancelScheduled does not remove a Runnable that has
                // already run.
                scheduledCheck = null;
                pendingAction = action;
                // The action is stored before the check, so onFinished can pick it up while the
                // prompt is still showing.
                if (controller.isActive()) {
                    // wait for the onFinished() call
                } else {
                    pendingAction = null;
                    if (action != null) {
                        action.run();
                    }
                }
            }
        };
        handler.postDelayed(scheduledCheck, delayMillis);
    }

    @Override
    public void onRate() {
        // The rating URL comes from a string resource and is opened with a VIEW intent in the
        // browsable category.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.middleflip_app_evaluation_url)));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ignore
        }
    }

    @Override
    public void onFinished() {
        if (pendingAction != null) {
            // Copied and cleared before running, so an action that schedules again does not see or
            // re-run itself.
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}
