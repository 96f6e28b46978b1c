/*
 * Reads fields of StorageVolume objects, passed as plain Object, through reflection. The methods
 * are looked up once at class load, and each accessor invokes one of them. An accessor falls back
 * to false, null or an empty string when the lookup failed or the call throws. StorageUtils uses
 * these accessors to filter and locate removable volumes.
 */
package app.core.util;

import android.os.Build;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeUtils {

    /**
     * Cleared by init when the class or a method cannot be found; all three accessors then return
     * their fallback without reflecting.
     */
    public static boolean supported = true;

    public static Method isRemovableMethod;
    public static Method getPathMethod;
    public static Method getDirectoryMethod;

    /**
     * Only one of getDirectoryMethod and getPathMethod is resolved, chosen by SDK level, so
     * callers must use the accessor that matches the running version.
     */
    private static void init() {
        try {
            Class<?> clazz = Class.forName("android.os.storage.StorageVolume");
            isRemovableMethod = clazz.getDeclaredMethod("isRemovable");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getDirectoryMethod = clazz.getDeclaredMethod("getDirectory");
            } else {
                getPathMethod = clazz.getDeclaredMethod("getPath");
            }
        } catch (NoSuchMethodException e) {
            FileShareLog.error("StorageVolumeUtils.init Error1: " + e.getMessage());
            supported = false;
        } catch (ClassNotFoundException e) {
            FileShareLog.error("StorageVolumeUtils.init Error4: " + e.getMessage());
            supported = false;
        }
    }

    //判断是否是可移动存储
    public static boolean isRemovable(Object object) {
        // A volume object of another class makes invoke throw IllegalArgumentException, which is
        // not caught here.
        if (supported) {
            try {
                return (Boolean) isRemovableMethod.invoke(object);
            } catch (IllegalAccessException e) {
                FileShareLog.error("StorageVolumeUtils.isRemovable Error1: " + e.getMessage());
            } catch (InvocationTargetException e) {
                FileShareLog.error("StorageVolumeUtils.isRemovable Error2: " + e.getMessage());
            }
        }
        return false;
    }

    //获取可移动存储路径
    public static File getDirectory(Object object) {
        if (supported) {
            try {
                return (File) getDirectoryMethod.invoke(object);
            } catch (IllegalAccessException e) {
                FileShareLog.error("StorageVolumeUtils.getDirectory Error1: " + e.getMessage());
            } catch (InvocationTargetException e) {
                FileShareLog.error("StorageVolumeUtils.getDirectory Error2: " + e.getMessage());
            }
        }
        return null;
    }

    public static String getPath(Object object) {
        if (supported) {
            try {
                return (String) getPathMethod.invoke(object);
            } catch (IllegalAccessException e) {
                FileShareLog.error("StorageVolumeUtils.getPath Error1: " + e.getMessage());
            } catch (InvocationTargetException e) {
                FileShareLog.error("StorageVolumeUtils.getPath Error2: " + e.getMessage());
            }
        }
        return "";
    }

    static {
        init();
    }
}
