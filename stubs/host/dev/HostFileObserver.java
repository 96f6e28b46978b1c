/*
 * Host emulation, not app code: on a device, FileObserver on a folder that does not exist watches
 * nothing; Robolectric's FileObserver throws instead. This shadow skips the missing folders.
 */
package dev;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.File;
import java.io.IOException;
import java.util.List;

@Implements(FileObserver.class)
public class HostFileObserver extends ShadowFileObserver {

    private List<File> files;

    @Override
    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.files = files;
        super.__constructor__(files, mask);
    }

    @Override
    @Implementation
    protected synchronized void startWatching() throws IOException {
        for (File file : files) {
            if (!file.exists()) {
                return;
            }
        }
        super.startWatching();
    }
}
