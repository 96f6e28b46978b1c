/*
 * Holds the app's storage paths as interface constants computed once when the interface is
 * initialised.
 */
package app.core.transfer;

import android.os.Environment;

import app.core.util.StringUtils;

import java.io.File;

public interface AppPaths {
    String appDir = StringUtils.join(Environment.getExternalStorageDirectory().getPath(), File.separator, "PC Share");
    /**
     * createReceiveDir returns the same "<external storage>/PC Share" path as appDir.
     */
    String receiveDir = createReceiveDir();


    static String createReceiveDir() {
        StringUtils.join(appDir, File.separator, "zip");
        return StringUtils.join(Environment.getExternalStorageDirectory().getPath(), File.separator, "PC Share");
    }

}
