package com.solvefen.checker.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

class StringResolver {
    private Context context;

    StringResolver(Context context) {
        this.context = context;
    }

    private int resourceId(String resId) {
        Resources r = context.getResources();
        return r.getIdentifier(resourceName(resId), "string", context.getPackageName());
    }

    private String resourceName(String resId) {
        return "UpdateChecker_" + resId;
    }

    protected String getString(String resId) {
        return getStringOrDefault(resId, resourceName(resId));
    }

    protected String getStringOrDefault(String resId, String defaultValue) {
        String s;
        try {
            s = context.getString(resourceId(resId));
        } catch (Resources.NotFoundException e) {
            s = defaultValue;
        } catch (Exception e) {
            Log.w("UpdateChecker", e);
            s = defaultValue;
        }
        return s;
    }
}
