/*
 * Host emulation, not app code: Robolectric's StorageManager has no volume list behind its hidden
 * getVolumes(), which a device answers from its storage service. This shadow answers the emulated
 * device's private internal volume, mounted.
 */
package dev;

import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.util.Collections;
import java.util.List;

@Implements(StorageManager.class)
public class HostStorageManager extends ShadowStorageManager {

    @Implementation
    protected List<VolumeInfo> getVolumes() {
        VolumeInfo internal = new VolumeInfo(VolumeInfo.ID_PRIVATE_INTERNAL, VolumeInfo.TYPE_PRIVATE, null, null);
        internal.state = VolumeInfo.STATE_MOUNTED;
        return Collections.singletonList(internal);
    }
}
