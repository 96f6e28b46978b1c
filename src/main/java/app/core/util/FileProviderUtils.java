package app.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class FileProviderUtils {
    public static Uri getUri(Context context, File file) {
        Uri uri;
        // From API 24, passing a file URI to another app throws FileUriExposedException, so a
        // content URI is used instead.
        if (Build.VERSION.SDK_INT >= 24) {
            uri = getFileProviderUri(context, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    // From API 24 the file is shared through a content URI with granted permissions;
    // older versions use a file URI and open up the file mode instead.
    public static void setIntentData(Context context, Intent intent, String type, File file, boolean isWrite) {
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setDataAndType(getUri(context, file), type);
            // Read access is always granted; write access is granted only when isWrite is set.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (isWrite) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
            chmod(isWrite ? "777" : "755", file.getAbsolutePath());
        }
    }

    /**
     * Changes the file mode of the given path.
     * @param permission mode passed to chmod
     * @param path file path
     */
    public static void chmod(String permission, String path) {
        try {
            // exec starts chmod without waiting for it, so only a failure to launch reaches the
            // catch.
            String[] command = {"chmod", permission, path};
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            FileShareLog.error("FileProviderUtils.chmod Error " + e.getMessage());
        }
    }

    /**
     * Content URI through the app's FileProvider, used on API 24 and above.
     * @param context
     * @param file
     * @return
     */
    public static Uri getFileProviderUri(Context context, File file) {
        // Must match the provider authority declared in the manifest; getUriForFile throws
        // IllegalArgumentException for files outside its configured paths.
        String authority = context.getPackageName() + ".fileprovider";
        Uri uriForFile = FileProvider.getUriForFile(context, authority, file);
        return uriForFile;
    }
}
