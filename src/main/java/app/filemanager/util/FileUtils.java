package app.filemanager.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.format.DateUtils;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.model.FileInfo;

import java.io.File;
import java.util.Locale;

import app.core.util.FileProviderUtils;

/**
 * File names, counts, sizes and dates for the lists, and handing a file to another app.
 */
public class FileUtils {

    /**
     * The last path segment.
     */
    public static String getFileName(String path) {
        return path == null ? null : path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * The lower-case extension of a name, without the dot; "" when there is none.
     */
    public static String getExtension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Bytes of a file, or of everything under a folder.
     */
    public static long getSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /**
     * Entries directly in a folder.
     */
    public static int countSubFiles(File dir) {
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }

    /**
     * Files directly in a folder.
     */
    public static int countFilesInDir(String dir) {
        File[] files = new File(dir).listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Adds to count the files directly in dir whose name ends with ext.
     */
    public static int countFilesWithExt(String dir, String ext, int count) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(ext)) {
                    count++;
                }
            }
        }
        return count;
    }

    public static String formatFileSize(long bytes) {
        return FileSizeFormatter.formatSize(FileManagerApplication.getInstance(), bytes);
    }

    public static String formatDate(long millis) {
        return DateUtils.formatDateTime(FileManagerApplication.getInstance(), millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Asks the media scanner to index the path.
     */
    public static void scanPath(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * A content URI of the app's FileProvider for the file, readable by the app it is given to.
     */
    public static Uri getFileUri(File file, String mime) {
        return FileProviderUtils.getFileProviderUri(FileManagerApplication.getInstance(), file);
    }

    /**
     * Opens the file in another app; false when no app can open it.
     */
    public static boolean canOpenFile(FileInfo info, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUri(new File(info.filePath), info.mimeType), info.mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
