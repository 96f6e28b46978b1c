/*
 * Static logging front end that prefixes every tag with "Filemanager " and sends debug, error,
 * info and warning messages to android.util.Log, all gated by the enabled switch. The short
 * aliases and two-argument overloads all delegate to the four WithTag methods, so changing one of
 * those changes every path at that level. When the Log call throws, the message is printed to
 * standard output instead. The separate debugEnabled flag is only stored and read here; no logging
 * method checks it.
 */
package app.filemanager.util;

import android.util.Log;

public class Logger {
    /**
     * Public and mutable: setting it to false silences every logging method here, including the
     * standard-output fallback.
     */
    public static boolean enabled = true;

    public static String formatTag(String tag) {
        // An empty tag, which the one-argument methods pass, yields "Filemanager " with a trailing
        // space.
        return "Filemanager" + " " + tag;
    }

    public static void debug(String content) {
        debugWithTag("", content);
    }

    public static void debugWithTag(String tag, String content) {
        if (enabled) {
            try {
                Log.d(formatTag(tag), content);
            } catch (Exception e) {
                // Reached when the Android Log call throws, for example when the class runs on a
                // plain JVM without the Android runtime.
                System.out.println(formatTag(tag) + " : " + content);
            }
        }
    }

    public static void error(String content) {
        errorWithTag("", content);
    }

    public static void errorWithTag(String tag, String content) {
        if (enabled) {
            try {
                Log.e(formatTag(tag), content);
            } catch (Exception e) {
                System.out.println(formatTag(tag) + " : " + content);
            }
        }
    }

    public static void info(String content) {
        infoWithTag("", content);
    }

    public static void infoWithTag(String tag, String content) {
        if (enabled) {
            try {
                Log.i(formatTag(tag), content);
            } catch (Exception e) {
                System.out.println(formatTag(tag) + " : " + content);
            }
        }
    }

    public static void warn(String content) {
        warnWithTag("", content);
    }

    public static void warnWithTag(String tag, String content) {
        if (enabled) {
            try {
                Log.w(formatTag(tag), content);
            } catch (Exception e) {
                System.out.println(formatTag(tag) + " : " + content);
            }
        }
    }

    public static void d(String content) {
        debug(content);
    }

    public static void e(String tag, String content) {
        errorWithTag(tag, content);
    }

    public static void log(String content) {
        debug(content);
    }

    public static void debug(String tag, String content) {
        debugWithTag(tag, content);
    }

    public static void error(String tag, String content) {
        errorWithTag(tag, content);
    }

    public static void info(String tag, String content) {
        infoWithTag(tag, content);
    }

    public static void warn(String tag, String content) {
        warnWithTag(tag, content);
    }

    public static void exception(String tag, String content, Throwable e) {
        // The stack trace text is appended to the message and logged at error level, so it is
        // subject to the same enabled gate.
        errorWithTag(tag, content + " " + Log.getStackTraceString(e));
    }

    /**
     * The analytics' debug state, which its service sets; off until then. It is not the log
     * switch above.
     */
    public static boolean debugEnabled;

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
