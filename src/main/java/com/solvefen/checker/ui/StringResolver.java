/*
 * Looks up the library's optional string resources in the app's own package, under names prefixed
 * with "UpdateChecker_", and falls back to a supplied default.
 */
package com.solvefen.checker.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

class StringResolver {
    private Context context;

    StringResolver(Context context) {
        this.context = context;
    }

    private int resourceId(String key) {
        Resources r = context.getResources();
        return r.getIdentifier(resourceName(key), "string", context.getPackageName());
    }

    private String resourceName(String key) {
        return "UpdateChecker_" + key;
    }

    /**
     * The default is the full resource name, for example "UpdateChecker_available", so a missing
     * string shows its key.
     */
    protected String getString(String key) {
        return getStringOrDefault(key, resourceName(key));
    }

    /**
     * getIdentifier returns 0 when no such resource exists, and getString(0) then throws
     * Resources.NotFoundException, so a missing override quietly yields the default. Other
     * failures are logged first.
     */
    protected String getStringOrDefault(String key, String defaultValue) {
        String s;
        try {
            s = context.getString(resourceId(key));
        } catch (Resources.NotFoundException e) {
            s = defaultValue;
        } catch (Exception e) {
            Log.w("UpdateChecker", e);
            s = defaultValue;
        }
        return s;
    }
}
