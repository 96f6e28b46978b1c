/*
 * Small string helpers: human-readable byte sizes, concatenation without a separator, and a blank
 * check.
 */
package app.core.util;

import android.content.Context;

import com.ralsalia.pcshare.R;

import java.text.DecimalFormat;

public class StringUtils {

    /**
     * Picks the unit by 1024-based thresholds and prints two decimals; 1536 falls in the KB band
     * and gives "1.50" plus the KB unit string. Zero or negative sizes print "0" with the byte
     * unit.
     */
    public static String formatSize(long size, Context context) {
        DecimalFormat df = new DecimalFormat("#.00");
        if (size <= 0) {
            return "0 " + context.getString(R.string.unit_B);
        } else if (size < 1024) {
            return df.format((double) size) + " " + context.getString(R.string.unit_B);
        } else if (size < 1048576) {
            return df.format((double) size / 1024) + " " + context.getString(R.string.unit_KB);
        } else if (size < 1073741824) {
            return df.format((double) size / (1024 * 1024)) + " " + context.getString(R.string.unit_MB);
        } else {
            return df.format((double) size / (1024 * 1024 * 1024)) + " " + context.getString(R.string.unit_GB);
        }
    }

    /**
     * Concatenates with no separator; null or empty input gives an empty string, a null element
     * among several is appended as "null", and a lone null element is returned as null.
     */
    public static String join(String... elements) {
        if (elements != null && elements.length != 0) {
            if (elements.length == 1) {
                return elements[0];
            } else {
                int length = elements.length;
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    result.append(elements[i]);
                }
                return result.toString();
            }
        }
        return "";
    }

    public static boolean isBlank(String origin) {
        return origin == null || origin.trim().length() == 0;
    }
}
