/*
 * Ties update checking to the app by owning a configuration, a CheckHistory for throttling and a
 * ListenerFactory. Each runCheck asks the factory for a fresh listener and starts a new
 * UpdateChecker with the stored config. The factory made by the callback-based create methods also
 * stores the callback on the manager at that moment, so the callback stays null until the first
 * check. The listener then calls showUpdate, which builds an UpdateDialog whose buttons go through
 * the callback before opening links with a view intent.
 */
package com.solvefen.checker.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jaldalor.UpdateChecker;
import com.jaldalor.UpdateConfig;
import com.jaldalor.UpdateInfo;
import com.jaldalor.UpdateListener;

public class UpdateManager {
    /**
     * Tells shouldOpenLink which button was pressed. DirectDownload is passed for the update
     * button whatever URI it carries, and Detail for the detail button.
     */
    public enum LinkType {
        DirectDownload,
        Detail,
    }

    public interface ListenerFactory {
        UpdateListener createListener(UpdateManager manager);
    }

    /**
     * Approves every dialog and every link and ignores Later, so a subclass can override only the
     * hooks it needs.
     */
    public static class CallbackAdapter implements UpdateManager.Callback {
        @Override
        public boolean shouldShowUpdate(UpdateManager manager, UpdateInfo updateInfo) {
            return true;
        }
        @Override
        public boolean shouldOpenLink(UpdateManager manager, Uri uri, LinkType type) {
            return true;
        }
        @Override
        public void onLater(UpdateManager manager) {
        }
    }

    public interface Callback {
        boolean shouldShowUpdate(UpdateManager manager, UpdateInfo updateInfo);
        boolean shouldOpenLink(UpdateManager manager, Uri uri, LinkType type);
        void onLater(UpdateManager manager);
    }

    public interface ExtendedCallback extends UpdateManager.Callback {
        void onNoUpdate(UpdateManager manager);
        void onCheckError(UpdateManager manager);
    }

    public static class SilentCallback extends CallbackAdapter implements ExtendedCallback {
        @Override
        public void onNoUpdate(UpdateManager manager) {
        }
        @Override
        public void onCheckError(UpdateManager manager) {
        }
    }

    /**
     * Wraps the callback in a factory that produces DefaultUpdateListener; a null callback means
     * every available update is shown.
     */
    public static UpdateManager create(Context context, UpdateConfig config, Callback callback) {
        final Callback defaultCallback = callback;
        return create(context, config, new ListenerFactory() {
            @Override
            public UpdateListener createListener(UpdateManager manager) {
                manager.callback = defaultCallback;
                return new DefaultUpdateListener(manager);
            }
        });
    }

    public static UpdateManager create(Context context, Callback callback) {
        return create(context, null, null, callback);
    }

    /**
     * The cast selects the plain Callback overloads, since a bare null would match both the
     * Callback and ExtendedCallback versions.
     */
    public static UpdateManager create(Context context, String packageName, String company) {
        return create(context, packageName, company, (Callback)null);
    }

    public static UpdateManager create(Context context, String packageName, String company, Callback callback) {
        return create(context, buildConfig(packageName, company), callback);
    }

    public static UpdateManager create(Context context) {
        return create(context, (Callback)null);
    }

    public static UpdateManager create(Context context, UpdateConfig config, ListenerFactory listenerFactory) {
        return new UpdateManager(context, config, listenerFactory);
    }

    /**
     * Same wiring as the Callback version, but it produces ExtendedUpdateListener and stores an
     * ExtendedCallback.
     */
    public static UpdateManager create(Context context, UpdateConfig config, ExtendedCallback callback) {
        final ExtendedCallback defaultCallback = callback;
        return create(context, config, new ListenerFactory() {
            @Override
            public UpdateListener createListener(UpdateManager manager) {
                manager.callback = defaultCallback;
                return new ExtendedUpdateListener(manager);
            }
        });
    }

    public static UpdateManager create(Context context, ExtendedCallback callback) {
        return create(context, null, null, callback);
    }

    public static UpdateManager create(Context context, String packageName, String company, ExtendedCallback callback) {
        return create(context, buildConfig(packageName, company), callback);
    }

    /**
     * Passes a null ExtendedCallback, so no callback is set on the manager.
     */
    public static UpdateManager createSilent(Context context, String packageName, String company) {
        return create(context, packageName, company, (ExtendedCallback)null);
    }

    public static UpdateManager createSilent(Context context) {
        return create(context, (ExtendedCallback)null);
    }

    /**
     * Null arguments are allowed: UpdateChecker later fills the package name from the context and
     * derives the company from it.
     */
    private static UpdateConfig buildConfig(String packageName, String company) {
        return new UpdateConfig()
                .setCompany(company)
                .setPackageName(packageName);
    }

    private UpdateManager() {
    }

    private UpdateManager(Context context, UpdateConfig config, ListenerFactory listenerFactory) {
        this.context = context;
        this.history = new CheckHistory(context);
        // The config is copied so later changes to the caller's object do not reach this manager;
        // a null config means all defaults.
        this.config = config==null ? new UpdateConfig() : new UpdateConfig(config);
        this.listenerFactory = listenerFactory;
    }

    private Callback callback;
    private Context context;
    private UpdateConfig config;
    private ListenerFactory listenerFactory;
    private CheckHistory history;

    public Context getContext() {
        return context;
    }

    public CheckHistory getHistory() {
        return history;
    }

    Callback getCallback() {
        return callback;
    }

    /**
     * Returns true whenever the history says a check is due and one was requested, even if the
     * checker then declined to start because of the network state.
     */
    public boolean checkIfDue() {
        boolean started;
        if (history.isCheckDue()) {
            runCheck();
            started = true;
        } else {
            started = false;
        }
        return started;
    }

    /**
     * A new checker per call means an earlier unfinished check does not block this one.
     * checkWithConfig can still throw IllegalStateException when no host can be resolved from the
     * config and package name.
     */
    public void runCheck() {
        UpdateListener listener = listenerFactory.createListener(this);
        UpdateChecker checker = new UpdateChecker(context, listener);
        checker.checkWithConfig(config);
    }

    public void showUpdate(UpdateInfo updateInfo) {
        showUpdate(context, updateInfo);
    }

    public void showUpdate(Context context, UpdateInfo updateInfo) {
        showDialog(context, UpdateDialog.UpdateSource.MarketApp, updateInfo);
    }

    /**
     * The callback is read when a button is pressed, not when the dialog is built.
     */
    public Dialog createDialog(final Context context, UpdateDialog.UpdateSource source, UpdateInfo updateInfo) {
        final UpdateManager manager = this;

        UpdateDialog dialog = new UpdateDialog(context);
        Dialog actualDialog = dialog.createDialogFor(source, updateInfo, new UpdateDialog.DialogListener() {
            @Override
            public void onLater() {
                if (callback != null) {
                    callback.onLater(manager);
                }
            }

            @Override
            public void onUpdateClicked(Uri uri) {
                openLink(context, uri, LinkType.DirectDownload);
            }

            @Override
            public void onDetailClicked(Uri uri) {
                openLink(context, uri, LinkType.Detail);
            }
        });
        return actualDialog;
    }

    public void showDialog(Context context, UpdateDialog.UpdateSource source, UpdateInfo updateInfo) {
        createDialog(context, source, updateInfo).show();
    }

    private void openLink(Context context, Uri uri, LinkType type) {
        // A null callback opens the link unconditionally; otherwise shouldOpenLink can veto it.
        if (callback == null || callback.shouldOpenLink(this, uri, type)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }
}
