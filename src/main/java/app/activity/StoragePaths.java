package app.activity;

import android.app.AppGlobals;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * The mounted volumes: phone storage, a removable SD card and a USB OTG drive, read from
 * StorageManager. Paths are the volumes' roots; an absent volume has an empty path.
 */
public class StoragePaths {

    public static StoragePaths instance;

    public boolean initialized;
    public String phonePath = "";
    public String sdPath = "";
    public String otgPath = "";

    public static synchronized StoragePaths getInstance() {
        if (instance == null) {
            instance = new StoragePaths();
            instance.init();
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init() {
        refresh();
        initialized = true;
    }

    /**
     * Re-reads the mounted volumes. A removable volume that isOtgVolume is the OTG drive; another
     * removable one is the SD card.
     */
    public synchronized void refresh() {
        phonePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        sdPath = "";
        otgPath = "";
        StorageManager manager = storageManager();
        if (manager == null) {
            return;
        }
        for (StorageVolume volume : manager.getStorageVolumes()) {
            File dir = volume.getDirectory();
            if (!volume.isRemovable() || dir == null || !Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                continue;
            }
            if (isOtgVolume(dir.getAbsolutePath(), volume)) {
                otgPath = dir.getAbsolutePath();
            } else {
                sdPath = dir.getAbsolutePath();
            }
        }
    }

    /**
     * Whether the removable volume at the path is the USB/OTG drive: its path or description
     * names USB or OTG.
     */
    public static boolean isOtgVolume(String path, StorageVolume volume) {
        String name = (path + " " + (volume == null ? "" : volume.getDescription(AppGlobals.getInitialApplication())))
                .toLowerCase(Locale.ROOT);
        return name.contains("usb") || name.contains("otg");
    }

    public String getPhonePath() {
        return phonePath;
    }

    public String getSdPath() {
        return sdPath;
    }

    public String getOtgPath() {
        return otgPath;
    }

    public boolean isSdMounted() {
        return !sdPath.isEmpty();
    }

    public boolean isOtgMounted() {
        return !otgPath.isEmpty();
    }

    public boolean isSdPath(String path) {
        return isUnder(path, sdPath);
    }

    public boolean isOtgPath(String path) {
        return isUnder(path, otgPath);
    }

    public boolean isPhoneStorage(String path) {
        return phonePath.equals(path);
    }

    public boolean isStorageRoot(String path) {
        return !TextUtils.isEmpty(path) && (path.equals(phonePath) || path.equals(sdPath) || path.equals(otgPath));
    }

    /**
     * Whether the volume that holds the path is mounted.
     */
    public boolean isMounted(String path) {
        return isAvailable(findVolume(path));
    }

    public StorageVolume findVolume(String path) {
        StorageManager manager = storageManager();
        return manager == null || TextUtils.isEmpty(path) ? null : manager.getStorageVolume(new File(path));
    }

    public boolean isAvailable(StorageVolume volume) {
        return volume != null && Environment.MEDIA_MOUNTED.equals(volume.getState());
    }

    /**
     * True when the path lies on the SD card and the app cannot write there directly, so that
     * writes go through the SD card's document tree.
     */
    public boolean isWritablePath(String path) {
        return isSdPath(path) && !new File(sdPath).canWrite();
    }

    private static boolean isUnder(String path, String root) {
        return !TextUtils.isEmpty(root) && !TextUtils.isEmpty(path) && (path.equals(root) || path.startsWith(root + File.separator));
    }

    private static StorageManager storageManager() {
        Context context = AppGlobals.getInitialApplication();
        return context == null ? null : (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }
}
