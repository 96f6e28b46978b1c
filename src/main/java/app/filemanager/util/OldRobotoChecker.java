package app.filemanager.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class OldRobotoChecker {


    /**
     * -1 not initialized.
     * 0 not applied
     * 1 applied
     */
    private static int robotoState = -1;

    /**
     * robotoState is static, so the package meta-data is read at most once per process after a
     * successful read. Later instances reuse the cached value.
     */
    public OldRobotoChecker(Context context) {
        do {
            // Initialized ?
            if (-1 != robotoState) {
                break;
            }

            // Read the flag from the meta-data of the com.ralsalia package
            robotoState = readOldRobotoFlag(context);
        } while (false);
    }

    public boolean isOldRobotoApplied() {
        boolean result = false;
        do {
            if (1 == robotoState) {
                result = true;
            }
        } while (false);
        return result;
    }

    /**
     * Any failure yields 0 and is cached as not applied. That includes a missing com.ralsalia package,
     * or null meta-data throwing on access.
     */
    public int readOldRobotoFlag(Context context) {
        int result = 0;
        do {
            try {
                Bundle metaData = context.getPackageManager().getApplicationInfo("com.ralsalia", PackageManager.GET_META_DATA).metaData;
                result = metaData.getBoolean("tct.old.roboto.apply") ?
                        1 : 0;
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        } while (false);
        return result;
    }
}
