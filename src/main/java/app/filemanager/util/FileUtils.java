package app.filemanager.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.documentfile.provider.DocumentFile;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
        return app.core.util.FileUtils.getFileName(path);
    }

    /**
     * The lower-case (root locale) extension of a name, without the dot; "" when there is none.
     */
    public static String getExtension(String name) {
        String extension = name == null ? null : app.core.util.FileUtils.getLowerCaseExtension(name.toLowerCase(Locale.ROOT));
        return extension == null ? "" : extension;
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
     * Entries directly in a folder, leaving out the hidden ones as the list does.
     */
    public static int countSubFiles(File dir) {
        return app.core.util.FileUtils.countVisibleFiles(dir);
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
        return formatSize(bytes);
    }

    public static String formatDate(long millis) {
        return DateUtils.formatDateTime(FileManagerApplication.getInstance(), millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Asks the media scanner to index the path.
     */
    public static void scanPath(Context context, String path) {
        app.core.util.FileUtils.scanFile(context, path);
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
        return openFile(info, context);
    }

    /**
     * Opens the file in another app through ACTION_VIEW; false when no app can open it.
     */
    public static boolean openFile(FileInfo info, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FileProviderUtils.setIntentData(context, intent, info.mimeType, new File(info.filePath), false);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The file name without folder and extension: "/a/b.tar" and "b.tar" give "b".
     */
    public static String getBaseName(String path) {
        String base = app.core.util.FileUtils.getFileNameWithoutExtension(path);
        return base.isEmpty() ? getFileName(path) : base;
    }

    public static String getParentPath(String path) {
        return new File(path).getParent();
    }

    /**
     * The key that sort-by-type compares: the extension, null when the name has none.
     */
    public static String toSortKey(String fileName) {
        String extension = getExtension(fileName);
        return extension.isEmpty() ? null : extension;
    }

    /**
     * What a rename must keep for the file to open as before: its extension. The rename dialog
     * asks once more when it differs between the old and the new name.
     */
    public static String normalizeName(String name) {
        return name == null ? null : getExtension(name.trim());
    }

    /**
     * 0 for a usable file name; -21 when it is longer than 255 UTF-8 bytes, -25 when it is empty,
     * "." or "..", or holds a character that file systems refuse.
     */
    public static int validateFileName(String name) {
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")) {
            return -25;
        }
        if (name.getBytes(StandardCharsets.UTF_8).length > 255) {
            return -21;
        }
        for (char c : name.toCharArray()) {
            if ("/\\:*?\"<>|".indexOf(c) >= 0 || c < ' ') {
                return -25;
            }
        }
        return 0;
    }

    /**
     * The file itself when its name is free, else the first free "name(n).ext" (folders "name(n)")
     * beside it, as ArchiveExtractor names its entries.
     */
    public static File makeUnique(File file) {
        if (!file.exists()) {
            return file;
        }
        String name = file.getName();
        String extension = file.isDirectory() ? "" : getExtension(name);
        String base = extension.isEmpty() ? name : name.substring(0, name.length() - extension.length() - 1);
        String suffix = extension.isEmpty() ? "" : name.substring(base.length());
        File unique;
        int count = 0;
        do {
            count++;
            unique = new File(file.getParentFile(), base + "(" + count + ")" + suffix);
        } while (unique.exists());
        return unique;
    }

    /**
     * False when the target is no folder, or lies in (or is) one of the sources: a folder can't be
     * copied into itself.
     */
    public static boolean isValidTarget(List<File> sources, String target) {
        File dir = new File(target);
        if (!dir.isDirectory()) {
            return false;
        }
        String path = dir.getAbsolutePath();
        for (File source : sources) {
            String src = source.getAbsolutePath();
            if (path.equals(src) || path.startsWith(src + File.separator)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The selected files followed, each folder before its contents, by everything under them.
     */
    public static List<File> toFileList(List<FileInfo> infos) {
        List<File> files = new ArrayList<>();
        for (FileInfo info : infos) {
            addTree(new File(info.filePath), files);
        }
        return files;
    }

    private static void addTree(File file, List<File> files) {
        files.add(file);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                addTree(child, files);
            }
        }
    }

    /**
     * The selected files that still exist; a folder is deleted with its contents.
     */
    public static List<File> toDeletableFiles(List<FileInfo> infos) {
        List<File> files = new ArrayList<>();
        for (FileInfo info : infos) {
            File file = new File(info.filePath);
            if (file.exists()) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Bytes of the selection, folders counted with all they hold.
     */
    public static long computeTotalSize(List<FileInfo> infos) {
        long size = 0;
        for (FileInfo info : infos) {
            size += getSize(new File(info.filePath));
        }
        return size;
    }

    public static String formatSize(long bytes) {
        return FileSizeFormatter.formatSize(FileManagerApplication.getInstance(), bytes);
    }

    /**
     * Where a copied entry goes: into the copy of its folder when that folder was copied, else
     * into the target itself, under a free name. Null when the target folder is gone.
     */
    public static File resolveTarget(HashMap<String, String> folderMap, File src, String target) {
        String parent = folderMap.get(src.getParent());
        File dir = new File(parent != null ? parent : target);
        if (!dir.isDirectory()) {
            return null;
        }
        return makeUnique(new File(dir, src.getName()));
    }

    /**
     * Makes the copy of a source folder and maps the source to it, so its entries follow.
     */
    public static boolean createDirectory(HashMap<String, String> folderMap, File src, File dest) {
        if (!dest.mkdirs() && !dest.isDirectory()) {
            return false;
        }
        folderMap.put(src.getAbsolutePath(), dest.getAbsolutePath());
        return true;
    }

    /**
     * Makes a folder through the SD card's document tree when the app can't write there directly.
     */
    public static boolean createDirWithPermission(Context context, File dir) {
        DocumentFile parent = getDocumentFile(context, dir.getParentFile());
        return parent != null && parent.createDirectory(dir.getName()) != null;
    }

    /**
     * Makes an empty file through the SD card's document tree, unless it is there already.
     */
    public static void prepareFile(Context context, String mime, File file) {
        if (getDocumentFile(context, file) == null) {
            DocumentFile parent = getDocumentFile(context, file.getParentFile());
            if (parent != null) {
                parent.createFile(mime, file.getName());
            }
        }
    }

    /**
     * Deletes a file, or a folder with all it holds; true when it is gone.
     */
    public static boolean deleteLocal(File file) {
        return app.core.util.FileUtils.deleteRecursively(FileManagerApplication.getInstance(), file) || !file.exists();
    }

    /**
     * Deletes through the SD card's document tree.
     */
    public static boolean deleteViaProvider(Context context, File file) {
        DocumentFile document = getDocumentFile(context, file);
        return document != null && document.delete();
    }

    /**
     * Renames through the SD card's document tree, for a rename the file system refused.
     */
    public static boolean moveFile(Context context, File src, File dest) {
        DocumentFile document = getDocumentFile(context, src);
        return document != null && src.getParent().equals(dest.getParent()) && document.renameTo(dest.getName());
    }

    /**
     * The document of a file on the SD card, walked down from the tree that the user granted
     * (stored by BaseActivity); null when the file is elsewhere, no tree was granted or a part of
     * the path is missing.
     */
    public static DocumentFile getDocumentFile(Context context, File file) {
        return app.core.util.FileUtils.getDocumentFile(context, file, (String) PrefsHelper.getInstance().getValue("filemanager_sdcard_permission_uri", ""));
    }

    /**
     * Adds the files directly in dir whose name ends with ext.
     */
    public static void addFilesWithExt(String dir, String ext, List<FileInfo> out) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(ext)) {
                    out.add(FileInfo.obtain(file));
                }
            }
        }
    }

    /**
     * The files directly in a folder.
     */
    public static List<FileInfo> listFilesInDir(Context context, String dir) {
        List<FileInfo> infos = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    infos.add(FileInfo.obtain(file));
                }
            }
        }
        return infos;
    }

    /**
     * Sends the files to another app: ACTION_SEND for one, ACTION_SEND_MULTIPLE for more.
     */
    public static void shareFiles(Activity activity, List<FileInfo> infos) {
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (FileInfo info : infos) {
            File file = new File(info.filePath);
            String mime = MimeTypes.getMimeType(file);
            uris.add(getFileUri(file, mime));
            type = type == null || type.equals(mime) ? mime : "*/*";
        }
        if (uris.isEmpty()) {
            return;
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Pins a launcher shortcut per folder; it opens the home screen with the folder in "foldername",
     * which HomeActivity and FilesActivity open.
     */
    public static void addShortcuts(List<FileInfo> infos, Context context) {
        for (FileInfo info : infos) {
            if (!new File(info.filePath).isDirectory()) {
                continue;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(context, "com.obdarel.filemanager.ui.HomeActivity")
                    .putExtra("foldername", info.filePath);
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, info.filePath)
                    .setShortLabel(getFileName(info.filePath))
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_item_folder))
                    .setIntent(intent).build();
            ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        }
    }
}
