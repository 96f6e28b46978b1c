/*
 * Debounces taps: isFastClick returns true when called within 250 ms of the previous call, and
 * every call updates the shared lastClickTime.
 */
package app.core.util;

import java.security.SecureRandom;

public class ClickFilter {
    static {
        new SecureRandom();
    }

    public static long lastClickTime;

    public static boolean isFastClick() {
        boolean ret = false;
        long time = System.currentTimeMillis();
        long duration = time - lastClickTime;
        if (duration < 250) {
            ret = true;
        }
        lastClickTime = time;
        return ret;
    }
}
