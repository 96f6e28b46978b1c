/*
 * Helpers that identify the running process and app: the process name by pid, package version
 * codes, and whether the current process is the main process of one of three fixed launcher
 * packages. isLauncherProcess combines the package check with getProcessName.
 */
package tct.datahub.support;

import app.filemanager.util.Logger;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class ProcessUtils {

    /**
     * Scans the running processes for this pid. Returns null when the service or the list is
     * unavailable, or when no entry matches.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null
                && mActivityManager.getRunningAppProcesses() != null
                && mActivityManager.getRunningAppProcesses().size() > 0) {
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    Logger.debug("[getProcessName] processName = " + appProcess.processName + ", pid=" + pid);
                    return appProcess.processName;
                }
            }
        }
        return null;
    }

    public static int getVersionCode(Context context) {
        return getPackageVersionCode(context, context.getPackageName());
    }

    /**
     * Returns -1 when the package is not installed.
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e.toString());
        }
        return versionCode;
    }

    public static boolean isLauncherPackage(String packageName) {
        if ("com.tcl.android.launcher".equals(packageName)
                || "com.ralsalia.simplelauncher".equals(packageName)
                || "com.ralsalia.kidsmode".equals(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the package is one of the three and the process name equals one of them, so a
     * process whose name adds a suffix such as ":remote" to the package name gives false.
     */
    public static boolean isLauncherProcess(Context context) {
        if (isLauncherPackage(context.getPackageName())) {
            String processName = getProcessName(context);
            if (!TextUtils.isEmpty(processName)
                    && ("com.tcl.android.launcher".equals(processName)
                    || "com.ralsalia.kidsmode".equals(processName)
                    || "com.ralsalia.simplelauncher".equals(processName))) {
                return true;
            }
        }
        return false;
    }

}
