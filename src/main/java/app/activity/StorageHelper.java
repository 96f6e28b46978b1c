package app.activity;

import android.app.usage.StorageStatsManager;
import android.os.storage.VolumeInfo;

import java.io.IOException;
import java.util.List;

/**
 * The private volumes and their byte figures: getUsedBytes gives the volume's capacity and
 * getTotalBytes its free bytes, which is how PrivateStorageInfo's callers read them.
 */
public interface StorageHelper {
    List<VolumeInfo> getVolumes();

    long getUsedBytes(StorageStatsManager stats, VolumeInfo volume) throws IOException;

    long getTotalBytes(StorageStatsManager stats, VolumeInfo volume) throws IOException;
}
