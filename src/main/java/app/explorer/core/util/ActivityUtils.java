package app.explorer.core.util;

import android.app.Activity;

public class ActivityUtils {

    /**
     * True once the activity is finishing or destroyed.
     */
    public static boolean isActivityInvalid(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }
}
