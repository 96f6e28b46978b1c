package tct.datahub.support;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppLabelUtils {

    /**
     * The label resource of the package, else its application label; "" when the package is
     * unknown.
     */
    public static String getAppLabel(Context context, String pkg, int labelRes) {
        PackageManager pm = context.getPackageManager();
        try {
            if (labelRes != 0) {
                return pm.getResourcesForApplication(pkg).getString(labelRes);
            }
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
