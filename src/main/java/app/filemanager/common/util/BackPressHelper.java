package app.filemanager.common.util;

import androidx.fragment.app.FragmentActivity;

import app.filemanager.util.FragmentUtils;

/**
 * The activity's back press goes to its visible fragments first.
 */
public class BackPressHelper {

    public static boolean consumeBackPress(FragmentActivity activity) {
        return FragmentUtils.consumeBackPress(activity.getSupportFragmentManager());
    }
}
