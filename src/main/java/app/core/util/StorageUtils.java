/*
 * Finds the path of a removable storage volume for a user by calling hidden StorageManager methods
 * through reflection, resolved once when the class loads. getStoragePath first asks for the
 * per-user volume list and falls back to the no-argument list only for the calling user. It then
 * takes the first removable volume whose path lacks "otg" and, for the calling user, is mounted.
 * The result, or an empty string, is also kept in sdcardPath.
 */
package app.core.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageUtils {

    /**
     * Set by the static block below; each stays null when no matching overload exists, and the
     * helpers then skip reflection.
     */
    public static Method getVolumeListIntIntMethod;
    public static Method getVolumeListMethod;
    public static Method getVolumeStateMethod;

    public static String sdcardPath;

    /**
     * Reads the calling process's user id through UserHandle.myUserId by reflection; any
     * reflection failure leaves -1, which getStoragePath treats as no storage.
     */
    public static int getUserId() {
        int userId = -1;
        try {
            Class<?> clazz = UserHandle.class;
            Method myUserIdMethod = clazz.getDeclaredMethod("myUserId");
            userId = (Integer) myUserIdMethod.invoke(null);
        } catch (IllegalAccessException e) {
            FileShareLog.error("StorageManagerUtils.getUserId Error 1 : " + e.getMessage());
        } catch (InvocationTargetException e) {
            FileShareLog.error("StorageManagerUtils.getUserId Error 2 : " + e.getMessage());
        } catch (final NoSuchMethodException e) {
            FileShareLog.error("StorageManagerUtils.getUserId Error 3 : " + e.getMessage());
        }
        return userId;
    }

    public static String getSdcardPath(Context context) {
        return getStoragePath(context, getUserId());
    }

    public static String getStoragePath(Context context, int userId) {
        if (userId < 0) {
            return "";
        }
        Object[] storageVolumes;
        storageVolumes = getVolumeListIntInt(context, userId);
        // Null means the two-int overload is missing or failed; only the calling user's volumes
        // can then be read, through the no-argument list.
        if (storageVolumes == null) {
            if (userId == getUserId()) {
                storageVolumes = getVolumeList(context);
            } else {
                FileShareLog.error("StorageManagerUtils.sdcardStoragePath: multi users externalStoragePath could not be got automatically!");
            }
        }
        if (storageVolumes != null && storageVolumes.length > 0) {
            for (Object obj : storageVolumes) {
                if (StorageVolumeUtils.isRemovable(obj)) {
                    String path = "";
                    // Matches StorageVolumeUtils, which resolves getDirectory on R and later and
                    // getPath before it; a null directory leaves the path empty.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        File file = StorageVolumeUtils.getDirectory(obj);
                        if (file != null) {
                            path = file.toString();
                        }
                    } else {
                        path = StorageVolumeUtils.getPath(obj);
                    }
                    // Case-insensitive, so "/storage/OTG" is skipped as well as "/storage/otg".
                    if (path.toLowerCase().contains("otg")) {
                        continue;
                    }
                    // The mount check only filters volumes of the calling user; for another user
                    // the first removable non-otg volume is taken whatever its state.
                    if (!"mounted".equals(getVolumeState(context, path))) {
                        if (userId == getUserId()) {
                            continue;
                        }
                    }
                    sdcardPath = path;
                    return path;
                }
            }
        }
        sdcardPath = "";
        return "";
    }

    /**
     * Uses the hidden getVolumeState when it was found and the call succeeds; otherwise only the
     * primary external storage path gets a real state, and any other path reports "removed".
     */
    public static String getVolumeState(Context context, String path) {
        if (getVolumeStateMethod != null) {
            try {
                Object sm = context.getSystemService(Context.STORAGE_SERVICE);
                return (String) getVolumeStateMethod.invoke(sm, path);
            } catch (IllegalAccessException e) {
                FileShareLog.error("StorageManagerUtils.getVolumeState Error1 : " + e.getMessage());
            } catch (InvocationTargetException e) {
                FileShareLog.error("StorageManagerUtils.getVolumeState Error2 : " + e.getMessage());
            }
        }
        if (Environment.getExternalStorageDirectory().getPath().equals(path)) {
            return Environment.getExternalStorageState();
        } else {
            return "removed";
        }
    }

    /**
     * Returns null when the no-argument overload was not found or its call throws.
     */
    public static Object[] getVolumeList(Context context) {
        Object[] volumes = null;
        if (getVolumeListMethod != null) {
            try {
                Object sm = context.getSystemService(Context.STORAGE_SERVICE);
                volumes = (Object[]) getVolumeListMethod.invoke(sm);
            } catch (IllegalAccessException e) {
                FileShareLog.error("StorageManagerUtils.getVolumeList Error1 : " + e.getMessage());
            } catch (InvocationTargetException e) {
                FileShareLog.error("StorageManagerUtils.getVolumeList Error2 : " + e.getMessage());
            }
        }
        return volumes;
    }

    public static Object[] getVolumeListIntInt(Context context, int userId) {
        Object[] volumes = null;
        if (getVolumeListIntIntMethod != null) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                volumes = (Object[]) getVolumeListIntIntMethod.invoke(sm, userId, 0);//插入参数必须跟初始化方法一致
            } catch (IllegalAccessException e) {
                FileShareLog.error("StorageManagerUtils.getVolumeListIntInt Error1 : " + e.getMessage());
            } catch (InvocationTargetException e) {
                FileShareLog.error("StorageManagerUtils.getVolumeListIntInt Error2 : " + e.getMessage());
            }
        }
        return volumes;
    }

    static {
        // Runs once at class load, before any static method here is used; if several declared
        // methods match a shape, the last one seen is kept.
        for (Method method : StorageManager.class.getDeclaredMethods()) {
            "getVolumePaths".equals(method.getName());
            if ("getVolumeState".equals(method.getName())) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length == 1 && types[0] == String.class) {
                    getVolumeStateMethod = method;
                }
            }
            if ("getVolumeList".equals(method.getName())) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length == 2 && types[0] == int.class && types[1] == int.class) {
                    getVolumeListIntIntMethod = method;
                }
                if (types.length == 0) {
                    getVolumeListMethod = method;
                }
            }
        }
    }
}
