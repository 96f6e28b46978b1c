/*
 * Static helpers that read the screen width, convert dp to pixels, and query the device
 * manufacturer, night mode and orientation.
 */
package app.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils 
{
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) 
    {
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	DisplayMetrics dm = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(dm);
    	return dm.widthPixels;
    }

    public static int dpToPx(Context context, float dp) 
    {
    	// Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 2.75 is
    	// 27.5, and adding 0.5 gives 28.
    	return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isTclDevice() {
        String manufacturer = Build.MANUFACTURER;
        // The match is case-sensitive, so a manufacturer string such as "tcl" does not count.
        return manufacturer != null && (manufacturer.equals("TCL") || manufacturer.equals("Alcatel"));
    }

    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isPortrait(Context context) {
        // A null context counts as portrait instead of throwing.
        if (context == null) {
            return true;
        }
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
