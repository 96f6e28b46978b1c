package app.activity;

import android.app.usage.StorageStatsManager;
import android.os.storage.VolumeInfo;

import java.io.IOException;
import java.util.List;

/**
 * The private volumes and their byte figures: each volume's capacity and free bytes.
 */
public interface StorageHelper {
    List<VolumeInfo> getVolumes();

    long getTotalBytes(StorageStatsManager stats, VolumeInfo volume) throws IOException;

    long getFreeBytes(StorageStatsManager stats, VolumeInfo volume) throws IOException;
}
