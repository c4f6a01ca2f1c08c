/*
 * Looks up resources by name at run time, in the app's package or in the system "android" package.
 * An unknown name gives 0 or null instead of throwing.
 */
package common.awssnspush.dispatch;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtils {
    public static String getStringResource(Context context, String id) {
        String ret = null;
        int resId = getResourceId(context, "string", id);
        // getIdentifier gives 0 for an unknown name, which leaves the result null.
        if (resId > 0) {
            ret = context.getString(resId);
        }
        return ret;
    }

    public static int getResourceId(Context context, String type, String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, type, context.getPackageName());
    }

    public static int getSystemResourceId(String type, String  name) {
        return Resources.getSystem().getIdentifier(name, type, "android");
    }

    public static int getDimensionPixels(Context context, String id) {
        int ret = 0;
        int resId = ResourceUtils.getResourceId(context, "dimen", id);
        // getIdentifier returns 0 when the name is unknown, which gives 0 here.
        if (resId != 0) {
            // Converts the dimension to whole pixels for the current display density.
            ret = context.getResources().getDimensionPixelSize(resId);
        }
        return ret;
    }
}
