/*
 * Host emulation, not app code: a device's media provider answers a scan request by bringing its
 * index up to date, and then tells its observers of the change. The emulated device's MediaStore
 * (dev.media.MediaIndexProvider) brings itself up to date at each query, so a scan request queries
 * it. A Robolectric shadow named in robolectric.properties.
 */
package dev;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class HostMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        context.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_id"}, null, null, null)
                .close();
        if (callback != null) {
            for (String path : paths) {
                callback.onScanCompleted(path, null);
            }
        }
    }
}
