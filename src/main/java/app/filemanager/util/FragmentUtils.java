/*
 * consumeBackPress offers the press to each visible ValidityChecker among a manager's fragments.
 * isAlive repeats that over a fragment's child fragments, so a checker can use it to pass the
 * press down to its own children.
 */
package app.filemanager.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import app.base.ValidityChecker;

/**
 * Hands the back press to visible fragments, top-most first; isAlive() returning true consumes it.
 */
public class FragmentUtils {

    public static boolean isAlive(Fragment fragment) {
        return consumeBackPress(fragment.getChildFragmentManager());
    }

    public static boolean consumeBackPress(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();
        // Walks from the end of the list, so later entries answer first. The first true ends the
        // walk, and the fragments before it are not asked.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment.isVisible() && fragment instanceof ValidityChecker && ((ValidityChecker) fragment).isAlive()) {
                return true;
            }
        }
        return false;
    }
}
