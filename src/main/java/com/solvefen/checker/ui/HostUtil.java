/*
 * Turns a package name into the host name that UpdateChecker uses when no company is configured.
 */
package com.solvefen.checker.ui;

import android.content.Context;

import java.util.regex.Pattern;

public class HostUtil {
    private static String DOT_REGEX = Pattern.quote(".");

    /**
     * "com.example.app" gives "example.com", and so does "test.com.example.app" once the prefix is
     * cut. A name with fewer than three components, such as "com.example", gives null.
     */
    public static String toHostName(String packageName) {
        if (packageName.startsWith("test.")) {
            packageName = packageName.substring(5);
        }

        // the first two package components, reversed, form the host name
        String[] components = packageName.split(DOT_REGEX, 3);
        String hostName;
        if (components.length > 2) {
            hostName = components[1] + "." + components[0];
        } else {
            hostName = null;
        }
        return hostName;
    }

    public static String getHost(Context context) {
        return toHostName(context.getPackageName());
    }
}
