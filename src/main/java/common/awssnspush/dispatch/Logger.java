package common.awssnspush.dispatch;

import android.util.Log;

import java.util.Locale;

/**
 * Wraps android.util.Log with static methods. Each entry is tagged with the caller's fully
 * qualified class name, and its text starts with the calling method and source line, both read
 * from a new stack trace.
 */
public class Logger {
    /**
     * msg always goes through String.format, so a literal percent sign must be written as %%.
     */
    public static void debug(String msg, Object... args) {
        StackTraceElement caller = callerElement();
        String tag = callerClassName(caller);
        String text = formatMessage(caller, msg, args);
        Log.d(tag, text);
    }

    public static void warn(String msg, Object... args) {
        StackTraceElement caller = callerElement();
        String tag = callerClassName(caller);
        String text = formatMessage(caller, msg, args);
        Log.w(tag, text);
    }

    public static void warn(Throwable tr, String msg, Object... args) {
        StackTraceElement caller = callerElement();
        String tag = callerClassName(caller);
        String text = formatMessage(caller, msg, args);
        Log.w(tag, text, tr);
    }

    public static void error(String msg, Object... args) {
        StackTraceElement caller = callerElement();
        String tag = callerClassName(caller);
        String text = formatMessage(caller, msg, args);
        Log.e(tag, text);
    }

    public static void error(Throwable tr, String msg, Object... args) {
        StackTraceElement caller = callerElement();
        String tag = callerClassName(caller);
        String text = formatMessage(caller, msg, args);
        Log.e(tag, text, tr);
    }

    private static String formatMessage(StackTraceElement caller, String msg, Object... args) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        String base = String.format(Locale.ENGLISH, "%s(%d):", caller.getMethodName(), caller.getLineNumber());
        String text = String.format(Locale.ENGLISH, msg, args);
        return base + text;
    }

    private static StackTraceElement callerElement() {
        StackTraceElement[] elements = new Throwable().getStackTrace();
        // Index 0 is this method and index 1 the public log method, so index 2 is its caller. This
        // holds only while each public method calls this one directly.
        return elements[2];
    }

    private static String callerClassName(StackTraceElement caller) {
        return caller.getClassName();
    }

}
