/*
 * Builds the alert shown for an available update. Up to three buttons are collected in fixed slots
 * and then mapped to the negative, positive and neutral dialog buttons. Each button forwards to
 * the caller's DialogListener with the URI it was built for, and the source type decides which
 * URIs from the UpdateInfo back those buttons.
 */
package com.solvefen.checker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.jaldalor.UpdateInfo;

public class UpdateDialog {
    public enum UpdateSource {
        MarketApp,
        NoraApp,
    }

    public interface DialogListener {
        void onUpdateClicked(Uri uri);
        void onDetailClicked(Uri uri);
        void onLater();
    }

    private static class DialogButton {
        CharSequence label;
        DialogInterface.OnClickListener listener;

        private DialogButton(CharSequence label, DialogInterface.OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }
    }

    private Context context;
    private StringResolver resources;

    private UpdateDialog() {
    }

    public UpdateDialog(Context context) {
        this.context = context;
        this.resources = new StringResolver(context);
    }

    /**
     * Uses MarketApp, so the update button opens the detail URI and no separate detail button is
     * added.
     */
    public Dialog createDialog(UpdateInfo updateInfo, final DialogListener listener) {
        return createDialogFor(UpdateSource.MarketApp, updateInfo, listener);
    }

    public Dialog createDialogFor(UpdateSource source, UpdateInfo updateInfo, final DialogListener listener) {
        // Slot 0 is always Later. Slots 1 and 2 take the update and detail buttons in that order,
        // skipping any whose URI is null.
        final DialogButton[] buttons = new DialogButton[3];
        buttons[0] = new DialogButton(resources.getStringOrDefault("button_later", "Later"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onLater();
            }
        });

        Uri linkUri = null;
        Uri detailUri = null;

        // MarketApp uses the detail URI as the update link. NoraApp uses the download URI for the
        // update button and the detail URI for a second button.
        switch (source) {
            case MarketApp:
                linkUri = updateInfo.getDetailUri();
                break;

            case NoraApp:
                linkUri = updateInfo.getDownloadUri();
                detailUri = updateInfo.getDetailUri();
                break;

            default:
                assert false;
                break;
        }

        // Filling starts after the fixed Later slot. With NoraApp and no download URI, the detail
        // button lands in slot 1 and becomes the positive button.
        int i = 1;

        if (linkUri != null) {
            // update button
            final Uri uri = linkUri;
            buttons[i++] = new DialogButton(resources.getStringOrDefault("button_update", "Update"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onUpdateClicked(uri);
                }
            });
        }

        if (detailUri != null) {
            // Detail button
            final Uri uri = detailUri;
            buttons[i++] = new DialogButton(resources.getStringOrDefault("button_detail", "Detail"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onDetailClicked(uri);
                }
            });
        }

        CharSequence message = updateInfo.getLocalizedMessage();
        // Falls back to a template filled with the version name, using the configuration locale;
        // for version "2.1" the default text reads "Version 2.1 is available!".
        if (TextUtils.isEmpty(message)) {
            message = String.format(context.getResources().getConfiguration().locale, resources.getStringOrDefault("available", "Version %s is available!"), updateInfo.getVersionName());
        }

        // Because it is not cancelable, the back key and outside touches do not close the dialog;
        // only its buttons do.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context)
                .setCancelable(false)
                .setMessage(message);

        // The slot index, not the order of insertion, decides each button's dialog role; empty
        // slots are skipped.
        for (i = 0; i < buttons.length; ++i) {
            DialogButton b = buttons[i];
            if (b != null) {
                if (i == 0) {
                    builder.setNegativeButton(b.label, b.listener);
                } else if (i == 1) {
                    builder.setPositiveButton(b.label, b.listener);
                } else if (i == 2) {
                    builder.setNeutralButton(b.label, b.listener);
                }
            }
        }

        return builder.create();
    }
}
