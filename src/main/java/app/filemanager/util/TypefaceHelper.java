/*
 * Switches a TextView between two medium sans-serif typefaces, but only on devices whose
 * old-Roboto flag is set, and uses a stored preference as the last applied state.
 */
package app.filemanager.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TypefaceHelper {
    public static void applyT1Typeface(TextView textView, Context context, boolean hasAdapter) {
        do {
            // Arguments null check
            if (null == textView) {
                break;
            }
            if (null == context) {
                break;
            }

            // Is Old Roboto ?
            OldRobotoChecker oldRobotoChecker = new OldRobotoChecker(context);
            if (!oldRobotoChecker.isOldRobotoApplied()) {
                break;
            }

            // Last State
            boolean lastState = (Boolean) PrefsHelper.getInstance().getValue("filemanager_t1_textview", false);
            // The stored state is global, not per view: after one view gets the typeface for true,
            // a later call with true on another view returns here and leaves that view unchanged.
            if (lastState == hasAdapter) {
                break;
            }
            // Set last state
            PrefsHelper.getInstance().putValue("filemanager_t1_textview", hasAdapter);
            // Set Typeface
            textView.setTypeface(Typeface.create(hasAdapter ? "sans-serif-old-medium" : "sans-serif-medium", Typeface.NORMAL));
        } while (false);

    }
}
