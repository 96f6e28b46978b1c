package app.filemanager.util;

import android.app.AppGlobals;
import android.app.usage.StorageStatsManager;
import android.os.storage.VolumeInfo;
import android.util.Log;

import app.activity.StorageHelper;

import java.io.IOException;

/**
 * Total and free bytes summed over the private volumes that are mounted readable.
 */
public class PrivateStorageInfo {
    public final long freeBytes;
    public final long totalBytes;

    public PrivateStorageInfo(long freeBytes, long totalBytes) {
        this.freeBytes = freeBytes;
        this.totalBytes = totalBytes;
    }

    public static PrivateStorageInfo load(StorageHelper helper) {
        final StorageStatsManager stats = AppGlobals.getInitialApplication()
                .getSystemService(StorageStatsManager.class);

        long totalBytes = 0;
        long freeBytes = 0;
        for (VolumeInfo info : helper.getVolumes()) {
            // Sum over every readable private volume
            if (info.getType() != VolumeInfo.TYPE_PRIVATE || !info.isMountedReadable()) {
                continue;
            }
            // If getFreeBytes throws after getTotalBytes succeeded, that volume's total bytes stay
            // counted.
            try {
                totalBytes += helper.getTotalBytes(stats, info);
                freeBytes += helper.getFreeBytes(stats, info);
            } catch (IOException e) {
                Log.w("PrivateStorageInfo", e);
            }
        }

        // With no matching volume, both values are 0.
        return new PrivateStorageInfo(freeBytes, totalBytes);
    }
}
