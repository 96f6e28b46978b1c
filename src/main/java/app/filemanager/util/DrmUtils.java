/*
 * Static DRM helpers: isDrmEnabled is true only when the property drm.service.enabled is exactly
 * "true", and isDrmFile is false for paths with no known media type.
 */
package app.filemanager.util;

import android.media.MediaFile;
import android.os.SystemProperties;

public class DrmUtils {

    public static boolean isDrmEnabled() {
        String status = SystemProperties.get("drm.service.enabled");
        return status != null && status.equals("true");
    }

    public static boolean isDrmFile(String filePath) {
        return MediaFile.getFileType(filePath) != null && MediaFile.isDrmFileType(MediaFile.getFileType(filePath).fileType);
    }

    public static String getDrmTag() {
        return "s";
    }
}
