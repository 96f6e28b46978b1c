/*
 * Turns a byte count into a localized label with one decimal, stepping through KB, MB, GB and TB
 * by powers of 1000.
 */
package app.filemanager.util;

import android.content.Context;

import com.tcl.tct.filemanager.R;

public class FileSizeFormatter {

    public static String formatSize(Context context, long size) {
        String unitB = context.getString(R.string.unit_B);
        String unitKB = context.getString(R.string.unit_KB);
        String unitMB = context.getString(R.string.unit_MB);
        String unitGB = context.getString(R.string.unit_GB);
        String unitTB = context.getString(R.string.unit_TB);
        // Counts below 10, negatives included, are shown as whole bytes; from 10 upward the value
        // is expressed in KB or larger.
        if (size < 10L) {
            return Long.toString(size) + " " + unitB;
        }
        double value = (double) size / 1000d;
        String unit = unitKB;
        if (value > 1000d) {
            value /= 1000d;
            unit = unitMB;
        }
        if (value > 1000d) {
            value /= 1000d;
            unit = unitGB;
        }
        if (value > 1000d) {
            value /= 1000d;
            unit = unitTB;
        }
        // Rounds half up to one decimal: 10 bytes gives 0.01 KB, and (0.01 + 0.05) × 10 = 0.6
        // truncates to 0, so the check below yields "0 KB".
        value = (long) ((value + .05d) * 10.0d) / 10.0d;

        if (value <= 0) {
            return "0" + " " + unit;
        }

        // Formatting uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f", value) + " " + unit;
    }
}
