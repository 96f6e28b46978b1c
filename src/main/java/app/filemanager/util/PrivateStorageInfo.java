package app.filemanager.util;

import android.app.AppGlobals;
import android.app.usage.StorageStatsManager;
import android.os.storage.VolumeInfo;
import android.util.Log;

import app.activity.StorageHelper;

import java.io.IOException;

/**
 * Used and total bytes summed over the private volumes that are mounted readable.
 */
public class PrivateStorageInfo {
    public final long totalBytes;
    public final long usedBytes;

    public PrivateStorageInfo(long totalBytes, long usedBytes) {
        this.totalBytes = totalBytes;
        this.usedBytes = usedBytes;
    }

    public static PrivateStorageInfo load(StorageHelper helper) {
        final StorageStatsManager stats = AppGlobals.getInitialApplication()
                .getSystemService(StorageStatsManager.class);

        long usedBytes = 0;
        long totalBytes = 0;
        for (VolumeInfo info : helper.getVolumes()) {
            // Sum over every readable private volume
            if (info.getType() != VolumeInfo.TYPE_PRIVATE || !info.isMountedReadable()) {
                continue;
            }
            // If getTotalBytes throws after getUsedBytes succeeded, that volume's used bytes stay
            // counted.
            try {
                usedBytes += helper.getUsedBytes(stats, info);
                totalBytes += helper.getTotalBytes(stats, info);
            } catch (IOException e) {
                Log.w("PrivateStorageInfo", e);
            }
        }

        // With no matching volume, both values are 0.
        return new PrivateStorageInfo(totalBytes, usedBytes);
    }
}
