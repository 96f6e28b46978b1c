/*
 * Exposes one flag, isXiaomi, which is true when Build.BRAND equals "xiaomi" in any letter case.
 */
package app.core.util;

import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.concurrent.atomic.AtomicInteger;

public class DeviceInfo {
    /**
     * compareToIgnoreCase returns 0 only for a case-insensitive match, so "XIAOMI" also counts.
     */
    public static final boolean isXiaomi = Build.BRAND.compareToIgnoreCase("xiaomi") == 0;

    // Evaluated at class load; the results are not kept.
    static {
        Build.BRAND.compareToIgnoreCase("google");
        Build.BRAND.compareToIgnoreCase("TCL");
        Build.MANUFACTURER.toLowerCase();
        new AtomicInteger(0);
        MediaStore.Files.getContentUri("external");
        Uri.parse("content://media/external/object");
    }
}
