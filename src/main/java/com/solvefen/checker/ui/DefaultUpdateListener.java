/*
 * This is the listener UpdateManager uses by default. It allows a check only on a connected
 * network and records each outcome in the manager's CheckHistory, so the next due time follows the
 * result. When a newer version exists, it asks the manager to show the dialog.
 */
package com.solvefen.checker.ui;

import android.content.Context;
import android.net.NetworkInfo;

import com.jaldalor.UpdateChecker;
import com.jaldalor.UpdateInfo;
import com.jaldalor.UpdateListener;

class DefaultUpdateListener implements UpdateListener {
    private UpdateManager manager;
    private CheckHistory history;

    private DefaultUpdateListener() {
    }

    public DefaultUpdateListener(UpdateManager manager) {
        this.manager = manager;
        this.history = manager.getHistory();
    }

    protected CheckHistory getHistory() {
        return manager.getHistory();
    }

    protected Context getContext() {
        return manager.getContext();
    }

    protected UpdateManager getManager() {
        return manager;
    }

    protected UpdateManager.Callback getCallback() {
        return manager.getCallback();
    }

    @Override
    public boolean isCheckAllowed(UpdateChecker checker, NetworkInfo info) {
        return info.isConnected();
    }

    @Override
    public void onCheckStarted(UpdateChecker checker) {
    }

    @Override
    public void onCheckSucceeded(UpdateChecker checker, UpdateInfo response) {
        if (response.isUpdateAvailable()) {
            handleUpdate(response);
        } else {
            handleNoUpdate();
        }
    }

    @Override
    public void onCheckFailed(UpdateChecker checker, int status) {
        // A failed check is recorded as STATUS_MEDIUM, so with the default intervals the next
        // check is due after one day.
        if (history != null) {
            history.recordStatus(CheckHistory.STATUS_MEDIUM);
        }
    }

    /**
     * Records STATUS_LONG (seven days by default) before showing anything; a null callback means
     * the dialog is always shown.
     */
    protected void handleUpdate(UpdateInfo response) {
        if (history != null) {
            history.recordStatus(CheckHistory.STATUS_LONG);
        }
        UpdateManager.Callback callback = getCallback();
        if (callback == null || callback.shouldShowUpdate(manager, response)) {
            manager.showUpdate(response);
        }
    }

    /**
     * STATUS_SHORT keeps the default one-day interval before the next check.
     */
    protected void handleNoUpdate() {
        if (history != null) {
            history.recordStatus(CheckHistory.STATUS_SHORT);
        }
    }
}
