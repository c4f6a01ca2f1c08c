/*
 * Collects an icon resource id, a name and the intent to launch, which build() puts as extras on
 * an INSTALL_SHORTCUT broadcast for the caller to send.
 */
package com.solvefen.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the broadcast that asks the home screen to place a shortcut.
 */
public class ShortcutIntentBuilder {

    public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private Context context;
    /**
     * Stays 0 until setIcon is called.
     */
    private int iconResId;
    private String name;
    private Intent intent;

    public ShortcutIntentBuilder(Context context) {
        this.context = context;
    }

    public ShortcutIntentBuilder setIcon(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public ShortcutIntentBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ShortcutIntentBuilder setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public Intent build() {
        // Each call makes a new intent from the current fields, so an unset name or intent goes in
        // as a null extra.
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // fromContext turns the id into the context's package and resource name.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconResId));
        return shortcut;
    }
}
