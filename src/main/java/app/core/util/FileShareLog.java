/*
 * Wraps Android logging with an on/off switch, a common tag prefix and a default tag; each level
 * method hands off to its tagged variant, which prints to standard output instead when the Android
 * log call throws.
 */
package app.core.util;

import android.util.Log;

public class FileShareLog {

    /**
     * When false, every level method drops its message without logging or printing.
     */
    public static boolean enabled = true;

    public static void debug(String msg) {
        debugTagged("FileShare", msg);
    }

    public static void debugTagged(String tag, String msg) {
        if (enabled) {
            try {
                Log.d(formatTag(tag), msg);
            } catch (Exception e) {
                System.out.println(formatTag(tag) + " : " + msg);
            }
        }
    }

    public static void info(String msg) {
        infoTagged("FileShare", msg);
    }

    public static void infoTagged(String tag, String msg) {
        if (enabled) {
            try {
                Log.i(formatTag(tag), msg);
            } catch (Exception e) {
                System.out.println(formatTag(tag) + " : " + msg);
            }
        }
    }

    public static void error(String msg) {
        errorTagged("FileShare", msg);
    }

    public static void errorTagged(String tag, String msg) {
        if (enabled) {
            try {
                Log.e(formatTag(tag), msg);
            } catch (Exception e) {
                System.out.println(formatTag(tag) + " : " + msg);
            }
        }
    }

    /**
     * Prefixes every tag, so the default tag "FileShare" is logged as "TCTFileShare FileShare".
     */
    public static String formatTag(String tagName) {
        return "TCTFileShare " + tagName;
    }
}
