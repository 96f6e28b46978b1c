/*
 * Answers StorageHelper by delegating to the platform: the volume list comes from StorageManager,
 * and the byte figures come from StorageStatsManager keyed by each volume's filesystem UUID.
 */
package app.activity;

import android.app.usage.StorageStatsManager;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import java.io.IOException;
import java.util.List;

/**
 * StorageHelper over the system's StorageManager and StorageStatsManager.
 */
public class StorageStatsSource implements StorageHelper {

    public final StorageManager storageManager;

    public StorageStatsSource(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    public List<VolumeInfo> getVolumes() {
        return storageManager.getVolumes();
    }

    @Override
    public long getTotalBytes(StorageStatsManager stats, VolumeInfo volume) throws IOException {
        // The volume's UUID string is converted to the UUID form the stats calls take; an
        // IOException from StorageStatsManager passes to the caller.
        return stats.getTotalBytes(StorageManager.convert(volume.getFsUuid()));
    }

    @Override
    public long getFreeBytes(StorageStatsManager stats, VolumeInfo volume) throws IOException {
        return stats.getFreeBytes(StorageManager.convert(volume.getFsUuid()));
    }
}
