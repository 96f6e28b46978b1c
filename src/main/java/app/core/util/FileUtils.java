/*
 * Static helpers for a file-sharing app. They list media, documents, installed apps and plain
 * directories as FileItem or File lists, sort them, turn file names into category strings, and
 * create, rename and delete files. The MediaStore listers all start from buildQuery, which packs a
 * ScanState into an ArchiveRequest holding a selection, its arguments and a sort order. Each
 * lister then maps cursor rows to FileItem objects, converting modified times from seconds to
 * milliseconds. Deletion tries java.io first and, from Lollipop on, falls back to a DocumentFile
 * found by walking a stored tree uri from the removable volume root that getExtSdCardPaths and
 * getExtSdCardFolder work out. The class keeps no fields, and most failures are logged through
 * FileShareLog and returned as empty, null, false or "" results.
 */
package app.core.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;
import androidx.documentfile.provider.DocumentFile;

import app.model.ArchiveRequest;
import app.model.FileItem;
import app.model.ScanState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtils {
    /**
     * Orders FileItem lists for getSortedAppList. A sortType of 1 puts larger sizes first and 2
     * puts newer modified times first. Any other value sorts names ascending with
     * String.compareTo, which is case-sensitive.
     */
    public static class MediaItemComparator implements Comparator<FileItem> {
        public int sortType;

        public MediaItemComparator(int sortType, boolean reverseSort) {
            this.sortType = sortType;
        }

        @Override
        public int compare(FileItem item1, FileItem item2) {
            if (this.sortType == 1) {
                return Long.compare(item2.getSize(), item1.getSize());
            } else if (this.sortType == 2) {
                return Long.compare(item2.getModifiedTime(), item1.getModifiedTime());
            } else {
                if (item1.getName() != null && item2.getName() != null) {
                    return item1.getName().compareTo(item2.getName());
                }
                // When either name is null, item1 is reported as the smaller one whatever the
                // argument order.
                return -1;
            }
        }
    }

    /**
     * Compare two file by name.
     *
     */
    public static class FileNameComparator implements Comparator<File> {

        public FileNameComparator() {
        }

        /**
         * String.compareTo orders by UTF-16 code, so upper-case names come before lower-case ones:
         * "Zoo" sorts before "apple".
         */
        public int compare(File f1, File f2) {
            return f1.getName().compareTo(f2.getName());
        }
    }

    /**
     * Compare two file by updating date.
     *
     */
    public static class FileDateComparator implements Comparator<File> {

        public FileDateComparator() {
        }

        public int compare(File f1, File f2) {
            // Only the sign of the difference is used. A positive difference means f1 is newer and
            // gives -1, so the newest files come first. For example, times 2000 and 1000 give
            // 1000, which becomes -1.
            long result = f1.lastModified() - f2.lastModified();
            return (result > 0 ? -1 : (result < 0 ? 1 : 0));
        }
    }

    /**
     * Compare two file by length.
     *
     */
    public static class FileSizeComparator implements Comparator<File> {

        public FileSizeComparator() {
        }

        public int compare(File f1, File f2) {
            // The same sign mapping applied to length puts larger files first. Lengths of 500 and
            // 200 bytes give 300, which becomes -1, so the 500-byte file leads.
            long result = f1.length() - f2.length();
            return (result > 0 ? -1 : (result < 0 ? 1 : 0));
        }
    }


    /**
     * Opens the system uninstall prompt through ACTION_DELETE with a "package:" uri. The user
     * still has to confirm, so the app may still be installed when this method returns.
     */
    public static void uninstallApp(Context context, String pkgName){
        Uri packageURI = Uri.fromParts("package", pkgName,null);

        Intent intent = new Intent(Intent.ACTION_DELETE,packageURI);
        // NEW_TASK lets startActivity work when the context is not an activity, such as an
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }



    /**
     * Returns the root paths of the storage volumes other than the primary one. Each root is
     * derived from that volume's app-specific files directory. Roots are canonicalised so
     * getExtSdCardFolder can prefix-match them against canonical file paths.
     */
    public static String[] getExtSdCardPaths(Context context) {
        List<String> sdcardPathList = new ArrayList<String>();
        // getExternalFilesDirs gives one app-specific directory per volume. An entry is null when
        // its volume is unavailable.
        final File[] externalDirs = context.getExternalFilesDirs("external");

        for (final File file : externalDirs) {
            // Skipping nulls and the primary volume's directory leaves only secondary volumes.
            if (file == null || file.equals(context.getExternalFilesDir("external"))){
                continue;
            }

            // Cutting at "/Android/data" turns "/storage/X/Android/data/<pkg>/files/external" into
            // "/storage/X". Directories without that segment add nothing to the list.
            final int index = file.getAbsolutePath().lastIndexOf("/Android/data");
            if (index < 0) {

            } else {
                String path = file.getAbsolutePath().substring(0, index);
                // If canonicalisation throws, the uncanonicalised prefix is still added below.
                try {
                    path = new File(path).getCanonicalPath();
                } catch (IOException e) {
                    FileShareLog.error("FileUtils.getExtSdCardPaths Error: " + e.getCause());
                }
                sdcardPathList.add(path);
            }
        }
        return sdcardPathList.toArray(new String[sdcardPathList.size()]);
    }


    /**
     * The first match wins, in the order image, audio, video, app, document. A name that FileTypes
     * counts under two categories therefore gets the earlier one.
     */
    public static String getFileCategory(String filename){
        if(FileTypes.isImage(filename)){
            return "image";
        }else if(FileTypes.isAudio(filename)){
            return "audio";
        }else if(FileTypes.isVideo(filename)){
            return "video";
        }else if(FileTypes.isApp(filename)){
            return "app";
        }else if(FileTypes.isDocument(filename)){
            return  "document";
        }
        return "other";
    }

    /**
     * Deletes depth-first, children before their directory. Returns true only if the target no
     * longer exists afterwards. Plain files also pass through the final delete step.
     */
    public static boolean deleteRecursively(Context context, File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                // A null listing (for example, an unreadable directory) and an empty one are both
                // handled by deleting the directory directly.
                if(children == null || children.length == 0){
                    deleteFile(context, file);
                    return !file.exists();
                }
                for (File child : children) {
                    if(child.isFile()){
                        // The result for each file is not checked. A file that survives makes the
                        // directory delete fail later, and that failure surfaces as false.
                        deleteFile(context, child);
                    }else if(child.isDirectory()){
                        // A failing subdirectory stops the walk at once, so later siblings are
                        // left untouched.
                        if (!deleteRecursively(context, child)) {
                            return false;
                        }
                    }
                }
            }
            deleteFile(context, file);
            return !file.exists();
        }

        // A null or missing file gives false, so deleting something already gone does not count as
        // success.
        return false;
    }

    public static boolean isAppInstalled(Context context, String pkgName) {
        PackageInfo packageInfo;
        PackageManager pm = context.getPackageManager();
        try {
            // A package unknown to PackageManager throws NameNotFoundException, which leads to
            // false.
            packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            FileShareLog.error("FileUtils.isAppInstall Error: " + e.getCause());
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the package name from an APK archive at path without installing it. Returns "" when
     * the archive can't be parsed or any exception occurs.
     */
    public static String getAppPackageName(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                return info.packageName;
            }
        } catch (Exception e) {
            FileShareLog.error("FileUtils.getAppPackageName Error: " + e.getCause());
        }

        return "";
    }


    public static String getFileExtension(String filename) {
        if (TextUtils.isEmpty(filename))
            return "";

        // Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole
        // string comes back. So "a.tar.gz" gives "gz", "README" gives "README", and "/a.b/c" gives
        // "b/c".
        return filename.substring(filename.lastIndexOf(".") + 1, filename.length());
    }

    /**
     * Reads the visible label of an APK archive. If parsing fails or throws, it falls back to the
     * archive's file name.
     */
    public static String getAppName(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                // The ApplicationInfo parsed from an archive doesn't point at that file, so both
                // source paths are set to it. loadLabel can then read the label from the archive's
                // resources.
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
                String appName = appInfo.loadLabel(pm).toString();
                return appName;
            }
        } catch (Exception e) {
            FileShareLog.error("FileUtils.getAppPackageName Error: " + e.getCause());
        }

        return getFileName(path);
    }

    public static String getLowerCaseExtension(String filename) {
        // Requiring lastDot > 0 returns null for names with no dot and for names like ".nomedia".
        // Requiring it below length - 1 returns null for a trailing dot. "Photo.JPG" gives "jpg".
        final int lastDot = filename.lastIndexOf(".");
        if (lastDot > 0 && lastDot < filename.length() - 1) {
            return filename.substring(lastDot + 1).toLowerCase();
        }

        return null;
    }

    /**
     * Returns the name of the file.
     *
     * @param filename The entire filename and path.
     * @return The name of the file.
     */
    public static String getFileName(String filename) {
        if (TextUtils.isEmpty(filename))
            return "";

        // "/sdcard/a/b.txt" gives "b.txt". A string without "/" comes back unchanged.
        return filename.substring(filename.lastIndexOf("/") + 1, filename.length());
    }

    public static String getFileNameWithoutExtension(String filename) {
        try {
            if (TextUtils.isEmpty(filename))
                return "";

            // "/x/song.mp3" gives "song". With no dot, index is -1 and substring throws, which
            // returns "". A dot only in a directory name, as in "/a.b/c", puts the end before the
            // start and also returns "".
            int index = filename.lastIndexOf(".");
            return filename.substring(filename.lastIndexOf("/") + 1, index);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Turns the EXIF orientation into the clockwise rotation needed to show the image upright. A
     * missing tag defaults to 1 (normal), giving 0. Mirrored orientations and read errors also
     * give 0.
     */
    public static int readPictureDegree(String path) {
        int degree = 0;

        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            FileShareLog.error("FileUtils.readPictureDegree Error: " + e.getCause());
        }

        return degree;
    }

    public static boolean isImageFile(String fileName) {
        // The suffix test is case-sensitive and needs no dot. "x.JPG" is false unless the name is
        // lowercased first, as getCategoryOfName does.
        return fileName.endsWith("jpg") || fileName.endsWith("gif") || fileName.endsWith("png") || fileName.endsWith("jpeg") || fileName.endsWith("bmp");
    }

    public static FileItem createAppItem(ApplicationInfo applicationInfo, PackageManager packageManager) {
        FileItem fileItem = new FileItem();
        fileItem.setPath(applicationInfo.sourceDir);
        fileItem.setName(packageManager.getApplicationLabel(applicationInfo).toString());
        // The package name goes into the display-name field, while the name field holds the
        // user-visible label.
        fileItem.setDisplayName(applicationInfo.packageName);
        fileItem.setFileType("app");
        fileItem.setDisplayName(applicationInfo.packageName);
        File appFile = new File(applicationInfo.publicSourceDir);
        // Size comes from the file at publicSourceDir, while the path comes from sourceDir.
        fileItem.setSize((int) appFile.length());
        return fileItem;
    }

    /**
     * With no ScanState, or with no timestamp and no count, there is no filter and the sort is
     * case-insensitive title descending. With a count of 2 and isEnabled false, the sort becomes
     * "date_modified DESC"; with a count of 1 and isEnabled true, it becomes "_size ASC".
     */
    public static ArchiveRequest buildQuery(ScanState scanState) {
        String sortColumn = "title COLLATE NOCASE DESC";
        String selection = null;
        String[] selectionArgs = null;
        if (scanState != null) {
            if (scanState.getTimestamp() > 0) {
                // The timestamp is passed as a bound argument rather than pasted into the
                // selection text.
                selectionArgs = new String[]{"" + scanState.getTimestamp()};
                selection = "date_modified >= ?";
            }

            if (scanState.getCount() > 0) {
                // isEnabled true selects ascending order. The COLLATE NOCASE of the default is not
                // carried into these sort strings.
                final int asc = scanState.isEnabled() ? 0 : 1;
                sortColumn = getSortColumn(scanState.getCount()) + (asc == 0 ? " ASC" : " DESC");
            }
        }

        ArchiveRequest query = new ArchiveRequest();
        // The selection goes into the name field, its arguments into paths, and the sort order
        // into destination. Every lister reads the request back through these same fields.
        query.setName(selection);
        query.setPaths(selectionArgs);
        query.setDestination(sortColumn);

        return query;
    }

    /**
     * The file at path has to decode to a bitmap. The image is rotated by degree, re-encoded as
     * JPEG at quality 50 entirely in memory, and handed back as a byte-array stream the caller
     * owns.
     */
    public static InputStream rotateImageToStream(int degree, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Matrix m = new Matrix();
        m.postRotate(degree);
        // createBitmap swaps width and height for 90 and 270 degrees. The final true turns on
        // filtering when the pixels are transformed.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        InputStream is = new ByteArrayInputStream(bos.toByteArray());

        return is;
    }

    /**
     * Returns "" for null and "folder" for a directory. Otherwise the category comes from the
     * name's suffix through getCategoryOfName.
     */
    public static String getTypeOfFile(File f) {
        if (f == null) {
            return "";
        }

        if (f.isDirectory()) {
            return "folder";
        } else {
            return getCategoryOfName(f.getName());
        }
    }

    /**
     * Returns "" for a blank path. An existing directory is left as it is; otherwise mkdirs also
     * creates any missing parents. The canonical path is returned, or "" if canonicalisation
     * throws.
     */
    public static String makeDirs(String path) {
        if (isBlank(path))
            return "";

        File directory = new File(path);
        try {
            if (directory.exists() && directory.isDirectory()) {

            } else {
                directory.mkdirs();
            }
            return directory.getCanonicalPath();
        } catch (IOException e) {
            FileShareLog.error("FileUtils.mkdirs Error: " + e.getCause());
            return "";
        }
    }

    public static List<FileItem> getInstalledApps(Context context) {
        List<FileItem> fileItems = new ArrayList<FileItem>();
        PackageManager packageManager = context.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also returns packages removed with their data kept, which the
        // filter below drops.
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        ApplicationInfo.DisplayNameComparator comparator = new ApplicationInfo.DisplayNameComparator(packageManager);
        // Sorting by label before filtering means the result keeps label order.
        Collections.sort(packages, comparator);
        for (ApplicationInfo packageInfo : packages) {
            // Skip system apps, packages removed with their data kept and apps installed as split APKs
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0
                    && (packageInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0 && packageInfo.splitSourceDirs == null) {
                fileItems.add(createAppItem(packageInfo, packageManager));
            }
        }
        return fileItems;
    }

    public static List<FileItem> getAudioList(Context context, ScanState scanState) {
        List<FileItem> items = new ArrayList<FileItem>();
        ArchiveRequest query = buildQuery(scanState);
        Cursor cursor = null;
        try {
            // A null projection returns all columns, and the selection, arguments and sort come
            // from buildQuery. A null cursor or a missing column throws, and the catch below keeps
            // the rows read so far.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, query.getName(), query.getPaths(), query.getDestination());
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                if (TextUtils.isEmpty(title)) {
                    // A missing display name falls back to the last path segment:
                    // "/sdcard/Music/a.mp3" gives "a.mp3".
                    title = path.substring(path.lastIndexOf(File.separator) + 1);
                }

                long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                long modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
                FileItem fileItem = new FileItem();
                fileItem.setPath(path);
                fileItem.setName(title);
                fileItem.setFileType("audio");
                // The duration is stored in the access-time field and the artist in the remark
                // field.
                fileItem.setAccessTime(duration);
                fileItem.setSize(fileSize);
                fileItem.setRemark(artist);
                // DATE_MODIFIED is in seconds, so 60 becomes 60000 milliseconds.
                fileItem.setModifiedTime(modifiedTime * 1000);
                items.add(fileItem);
            }
        } catch (Exception ex) {
            FileShareLog.error("FileUtils.queryAudioList Error: " + ex.getCause());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    public static List<FileItem> getImageList(Context context, ScanState scanState, boolean isGroupByFolder) {
        List<FileItem> items = new ArrayList<FileItem>();
        FileItem folderItem;

        Map<String, FileItem> hashMap = new HashMap<String, FileItem>();

        Cursor cursor = null;
        try {
            ArchiveRequest query = buildQuery(scanState);
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, query.getName(), query.getPaths(), query.getDestination());
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                long modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));

                FileItem fileItem = new FileItem();
                // The path is stored Uri.encode'd, so "/" becomes "%2F". Code reading this field
                // gets the encoded form, while folder items below keep the raw path.
                fileItem.setPath(Uri.encode(path));
                fileItem.setName(title);
                fileItem.setSize(fileSize);
                fileItem.setFileType("image");
                fileItem.setModifiedTime(modifiedTime * 1000);
                // Formats the millisecond time in the device's default time zone, with a new
                // formatter for each row.
                fileItem.setLabel(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fileItem.getModifiedTime())));
                // Groups by the full parent path. The folder entry is made for the first image in
                // each folder and copies that image's raw path and size; later images are only
                // added as children. For "/d/Cam/a.jpg" and "/d/Cam/b.jpg", that gives one "Cam"
                // entry with two children.
                if (isGroupByFolder) {
                    File parentFile = new File(path).getParentFile();
                    final String folderName = parentFile.getName();
                    final String fatherPath = parentFile.getPath();
                    if (hashMap.containsKey(fatherPath)) {
                        folderItem = hashMap.get(fatherPath);
                    } else {
                        folderItem = new FileItem();
                        folderItem.setPath(path);
                        folderItem.setName(folderName);
                        folderItem.setSize(fileSize);
                        folderItem.setFileType("image");
                        folderItem.setChildren(new ArrayList<FileItem>());
                        hashMap.put(fatherPath, folderItem);
                        // Folders appear in the order of their first image under the query's sort.
                        items.add(folderItem);
                    }

                    folderItem.getChildren().add(fileItem);
                } else {
                    items.add(fileItem);
                }
            }
        } catch (Exception ex) {
            FileShareLog.error("FileUtils.queryImageList Error: " + ex.getCause());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Returns null when path is empty, missing or not a directory. Otherwise it returns the
     * visible entries, directories first, then files. scanState must be non-null because its count
     * picks the sort.
     */
    public static List<File> getFileList(String path, ScanState scanState) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        File f = new File(path);

        if (!new File(path).exists()) {
            return null;
        } else if (!f.isDirectory()) {
            return null;
        } else {
            File[] listed = f.listFiles();
            // A null listing, which File.listFiles gives on an I/O error, is treated as an empty
            // directory.
            List<File> files = listed == null ? new ArrayList<File>() : Arrays.asList(listed);
            List<File> dirs = new ArrayList<File>();
            List<File> list = new ArrayList<File>();
            for (int i = 0, size = files.size(); i < size; i++) {
                File file = files.get(i);
                if (file.isHidden()) {
                    continue;
                } else {
                    if (file.isDirectory()) {
                        dirs.add(file); // dirs
                    } else {
                        list.add(file); // files
                    }
                }
            }

            // Compare files with the current options.
            if (scanState.getCount() == 1) {
                Collections.sort(dirs, new FileSizeComparator());
                Collections.sort(list, new FileSizeComparator());
            } else if (scanState.getCount() == 2) {
                Collections.sort(dirs, new FileDateComparator());
                Collections.sort(list, new FileDateComparator());
            } else {
                Collections.sort(dirs, new FileNameComparator());
                Collections.sort(list, new FileNameComparator());
            }

            // Appending files after the sorted directories keeps all folders ahead of all files.
            dirs.addAll(list);

            return dirs;
        }
    }

    public static void deleteImageMediaRecords(Context context, String path) {
        // Runs only up to API level Q. It removes the image row whose DATA equals path and every
        // row under path as a folder. Any '%' or '_' in path also acts as a LIKE wildcard.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            String where = MediaStore.Images.Media.DATA + " = ? OR " + MediaStore.Images.Media.DATA + " like ?";
            // The added slash keeps sibling names out of the match: path "/a/b" matches "/a/b/%"
            // but not "/a/bc.jpg".
            String prefix = path.endsWith("/") ? path : path + "/";
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[]{path, prefix + "%"});
        }
    }

    public static void scanFiles(Context context, String[] paths) {
        try {
            // Passing null MIME types lets the scanner infer each file's type from its extension.
            // The callback only logs each scanned path and its uri.
            MediaScannerConnection.scanFile(context, paths, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            FileShareLog.debug("Media scanner file:" + path + "," + uri);
                        }
                    });
        } catch (Exception ex) {
            FileShareLog.error("FileUtils.scanFile Error2: " + ex.getCause());
        }
    }

    public static boolean deleteFile(Context context, File fileOrDirectory) {
        // Tries a plain java.io delete first. The storage-specific fallbacks run only when it
        // fails.
        if (fileOrDirectory.delete()) {
            return true;
        }

        // From Lollipop on, the file is resolved through the stored tree uri and deleted as a
        // DocumentFile. Success is judged by whether the file still exists, not by the delete
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DocumentFile document = FileUtils.getDocumentFile(context, fileOrDirectory);
            if (document != null) {
                document.delete();
            }
            return !fileOrDirectory.exists();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // On KitKat, a content-resolver delete is tried on the file uri. Any exception returns
            // false.
            final ContentResolver resolver = context.getContentResolver();
            boolean exists;
            try {
                Uri uri = Uri.fromFile(fileOrDirectory);
                if (uri != null) {
                    resolver.delete(uri, null, null);
                }
                exists = fileOrDirectory.exists();
            } catch (Exception e) {
                FileShareLog.error("FileUtils.deleteSdFile Error: " + e.getCause());
                return false;
            }
            return !exists;
        } else {
            // Below KitKat, only the plain delete was tried, so this just reports whether the file
            // is gone.
            return !fileOrDirectory.exists();
        }
    }

    /**
     * <p>Checks if a CharSequence is whitespace, empty ("") or null.</p>
     */
    public static boolean isBlank(final CharSequence cs) {
        // trim strips every character up to U+0020, so " \t\n" counts as blank.
        return cs == null || cs.toString().trim().length() == 0;
    }

    public static boolean deleteNamedFile(String dirPath, String fileName) throws FileNotFoundException {
        // These two checks use StringUtils.isBlank, not the isBlank in this class. Bad input is
        // signalled by exceptions, while a failed delete returns false.
        if (StringUtils.isBlank(dirPath)) {
            throw new FileNotFoundException("dirPath is trimmed empty");
        }
        if (StringUtils.isBlank(fileName)) {
            throw new FileNotFoundException("fileName is trimmed empty");
        }
        if (!directoryExists(dirPath)) {
            throw new FileNotFoundException("filePath=" + dirPath);
        }
        File file = new File(dirPath, fileName);
        return file.delete();
    }

    /**
     * Counts entries that File.isHidden doesn't flag: 5 entries with 2 hidden gives 3. Returns 0
     * when the directory is missing, unreadable or not a directory.
     */
    public static int countVisibleFiles(File checkedDir) {
        if (checkedDir.exists() && checkedDir.canRead() && checkedDir.isDirectory()) {
            File[] files = checkedDir.listFiles();
            int invisibleNum = 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isHidden()) {
                    invisibleNum++;
                    continue;
                }
            }
            return files.length - invisibleNum;
        } else {
            return 0;
        }
    }

    /**
     * Resolves a file on the external sd card to a DocumentFile through the stored tree uri.
     *
     * @return the DocumentFile, or null if it cannot be resolved.
     */
    public static DocumentFile getDocumentFile(Context context, File file) {
        // Reads the tree uri saved under "sdcard_permission_uri". When nothing usable is saved,
        // the overload returns null.
        return getDocumentFile(context, file, (String) SharedPrefs.getInstance(context).getValue("sdcard_permission_uri", ""));
    }

    /**
     * Resolves a file on the external sd card to a DocumentFile through the given tree uri; the
     * file manager passes the tree it stores under its own key.
     */
    public static DocumentFile getDocumentFile(Context context, File file, String uriTreeString) {
        // Maps a file on a removable volume to a DocumentFile by walking the given tree one path
        // segment at a time. Returns null if the file is not under a removable volume, no tree uri
        // is given, or any segment is missing.
        final String baseFolder = getExtSdCardFolder(context, file);
        // A null base folder means the file is not under any root from getExtSdCardPaths.
        if (baseFolder == null) {
            return null;
        }

        String relativePath = null;
        try {
            // Uses the canonical path, which matches the canonical roots from getExtSdCardPaths.
            String fullPath = file.getCanonicalPath();
            // Strips the volume root and its trailing separator. For example, root "/storage/X"
            // and file "/storage/X/Music/a.mp3" give "Music/a.mp3", which is walked as "Music" and
            // then "a.mp3". The volume root itself gives "", which walks no segment.
            relativePath = fullPath.substring(Math.min(baseFolder.length() + 1, fullPath.length()));
        } catch (IOException e) {
            return null;
        }

        // start with root of sd card and then parse through document tree.
        DocumentFile document = null;
        Uri treeUri = null;
        // A null, empty or unparseable string returns null, either through these checks or through
        // the catch.
        try {
            treeUri = Uri.parse(uriTreeString);
            if (uriTreeString == null || TextUtils.isEmpty(uriTreeString)) {
                return null;
            }

            if (treeUri == null) {
                return null;
            }
        } catch (Exception ex) {
            FileShareLog.error("FileUtils.getDocumentFile Error: " + ex.getCause());
            return null;
        }

        // The walk treats the tree's root document as the volume root, so relative path segments
        // are resolved from there.
        document = DocumentFile.fromTreeUri(context, treeUri);

        String[] parts = relativePath.isEmpty() ? new String[0] : relativePath.split(File.separator);
        for (int i = 0; i < parts.length; i++) {
            // findFile looks for a child with that display name under the current document. The
            // first missing segment ends the walk with null.
            DocumentFile nextDocument = document.findFile(parts[i]);
            if (nextDocument == null) {
                return null;
            }

            document = nextDocument;
        }

        return document;
    }

    public static List<FileItem> getDocumentList(Context context, ScanState scanState) {
        List<FileItem> items = new ArrayList<FileItem>();
        ArchiveRequest query = buildQuery(scanState);
        // The extension filter from FileTypes is joined to any time filter with AND. With a
        // timestamp set, the selection becomes "date_modified >= ? AND " followed by the extension
        // selection.
        String selection = FileTypes.buildSelection(FileTypes.documentExtensions);
        if (!TextUtils.isEmpty(query.getName())) {
            query.setName(query.getName() + " AND " + selection);
        } else {
            query.setName(selection);
        }

        Cursor cursor = null;
        try {
            // The selection queried is the built one plus the path exclusions.
            // Rows whose path contains "/BugReport/" or "/mtklog/" are left out.
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, query.getName() + " AND _data NOT LIKE '%/BugReport/%' AND _data NOT LIKE '%/mtklog/%'", query.getPaths(), query.getDestination());
            while (cursor.moveToNext()) {
                FileItem fileItem = new FileItem();
                fileItem.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)));
                // The name is derived from the stored path rather than read from a name column.
                fileItem.setName(getFileName(fileItem.getPath()));
                // Seconds become milliseconds in long arithmetic through 1000L.
                fileItem.setModifiedTime(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)) * 1000L);
                fileItem.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)));
                fileItem.setFileType("document");
                items.add(fileItem);
            }
        } catch (Exception ex) {
            FileShareLog.error("FileUtils.queryDocumentList Error: " + ex.getCause());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    public static List<FileItem> getVideoList(Context context, ScanState scanState, boolean isGroupByFolder) {
        List<FileItem> items = new ArrayList<FileItem>();
        FileItem folderItem;

        Map<String, FileItem> hashMap = new HashMap<String, FileItem>();

        Cursor cursor = null;
        try {
            ArchiveRequest folderSelection = buildQuery(scanState);
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, folderSelection.getName(), folderSelection.getPaths(), folderSelection.getDestination());
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                long modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                FileItem fileItem = new FileItem();
                fileItem.setPath(Uri.encode(path));
                fileItem.setName(title);
                fileItem.setFileType("video");
                fileItem.setAccessTime(duration);
                fileItem.setSize(fileSize);
                fileItem.setModifiedTime(modifiedTime * 1000);
                fileItem.setLabel(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fileItem.getModifiedTime())));
                // Groups by folder name alone, so "/a/Camera" and "/b/Camera" share one entry. The
                // entry copies the first video's path, duration and size.
                if (isGroupByFolder) {
                    File parentFile = new File(path).getParentFile();
                    final String folderName = parentFile.getName();
                    if (hashMap.containsKey(folderName)) {
                        folderItem = hashMap.get(folderName);
                    } else {
                        folderItem = new FileItem();
                        folderItem.setPath(path);
                        folderItem.setName(folderName);
                        folderItem.setFileType("video");
                        folderItem.setAccessTime(duration);
                        folderItem.setSize(fileSize);
                        folderItem.setChildren(new ArrayList<FileItem>());
                        hashMap.put(folderName, folderItem);
                        items.add(folderItem);
                    }

                    folderItem.getChildren().add(fileItem);
                } else {
                    // Without grouping, items keep the cursor order from buildQuery's sort.
                    items.add(fileItem);
                }
            }
        } catch (Exception ex) {
            FileShareLog.error("FileUtils.queryVideoList Error: " + ex.getCause());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Single-path form of scanFiles. The callback logs the path that was passed in, not
     * scannedPath.
     */
    public static void scanFile(Context context, final String path) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String scannedPath, Uri uri) {
                            FileShareLog.debug("Media scanner file:" + path + "," + uri);
                        }
                    });
        } catch (Exception ex) {
            FileShareLog.error("FileUtils.scanFile Error1: " + ex.getCause());
        }
    }

    public static boolean isSdCardMounted(Context context) {
        boolean mount_mExternalStorageAvailable = false;
        // Entry 0 of getExternalCacheDirs belongs to primary shared storage. The result is true
        // only when that volume's state is MEDIA_MOUNTED.
        File[] files = ContextCompat.getExternalCacheDirs(context);
        String state = EnvironmentCompat.getStorageState(files[0]);

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mount_mExternalStorageAvailable = true;
        }

        return mount_mExternalStorageAvailable;
    }

    /**
     * Check if the directory in the sdcard exists.
     *
     * @param filePath the file dir
     * @return true, directory exist, else return false.
     */
    public static boolean directoryExists(String filePath) {
        // A blank path returns false without touching the file system.
        if (isBlank(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return (file.exists() && file.isDirectory());
    }

    /**
     * 重命名
     */
    public static boolean renameFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        if (oldFile.exists()) {
            File newFile = new File(newPath);
            // An existing target is deleted first so renameTo can put the old file in its place.
            // If that delete fails, it is logged and the rename is still tried.
            if (newFile.exists()) {
                boolean isDelete = newFile.delete();
                FileShareLog.error("renameTo isDelete :" + isDelete);
            }

            // The return value is the renameTo result, which is also logged.
            boolean renameResult = oldFile.renameTo(newFile);
            FileShareLog.error("renameTo renameResult :" + renameResult);
            return renameResult;
        } else {
            // A missing source returns false without looking at the target.
            FileShareLog.error("renameTo oldFile is not exists !");
            return false;
        }
    }

    /**
     * Get the external sd card root that contains the given file.
     *
     * @param context the context
     * @return null: if no external sd card path contains the file. external sd card path: otherwise.
     */
    @TargetApi(19)
    public static String getExtSdCardFolder(final Context context, File file) {
        // Returns the first root that is a string prefix of the file's canonical path. For
        // example, "/storage/X/Music/a.mp3" gives "/storage/X". It returns null when there are no
        // secondary roots, none match, or canonicalisation throws.
        String[] extPaths = getExtSdCardPaths(context);
        try {
            for (int i = 0; i < extPaths.length; i++) {
                if (file.getCanonicalPath().startsWith(extPaths[i])) {
                    return extPaths[i];
                }
            }
        } catch (IOException e) {
            FileShareLog.error("FileUtils.getExtSdCardFolder Error: " + e.getCause());
        }

        return null;
    }

    public static String getCategoryOfName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "other";
        }

        // Lowercasing first makes every check below case-insensitive. For example, "Song.MP3" is
        // tested as "song.mp3" and comes back "audio".
        filename = filename.toLowerCase();

        // Checks run in the order audio, video, image, document, zip, app, and the first suffix
        // match wins. No dot is required, so "backup.tar.gz" gives "zip" through its "gz" ending.
        if (filename.endsWith("m4a") || filename.endsWith("mp3") || filename.endsWith("mid") || filename.endsWith("xmf") || filename.endsWith("ogg") || filename.endsWith("wav")) {
            return "audio";
        } else if (filename.endsWith("3gp") || filename.endsWith("mp4") || filename.endsWith("flv") || filename.endsWith("mkv") || filename.endsWith("webm")) {
            return "video";
        } else if (isImageFile(filename)) {
            return "image";
        } else if (filename.endsWith("doc") || filename.endsWith("ppt") || filename.endsWith("pdf") || filename.endsWith("xls") || filename.endsWith("txt") || filename.endsWith("docx") || filename.endsWith("xlsx") || filename.endsWith("pptx")) {
            return "document";
        } else if (filename.endsWith("zip") || filename.endsWith("rar") || filename.endsWith("gz") || filename.endsWith("tar")) {
            return "zip";
        } else if (filename.endsWith("apk")) {
            return "app";
        } else {
            return "other";
        }
    }

    /**
     * scanState must be non-null. Its count becomes MediaItemComparator's sort type, so 1 sorts
     * apps by size, 2 by modified time, and anything else by label.
     */
    public static List<FileItem> getSortedAppList(Context context, ScanState scanState) {
        List<FileItem> items = getInstalledApps(context);
        Collections.sort(items, new MediaItemComparator(scanState.getCount(), scanState.isEnabled()));
        return items;
    }

    /**
     * Maps 1 to "_size" and 2 to "date_modified". Anything else, including 0 and negative values,
     * maps to "title". buildQuery adds the ASC or DESC suffix.
     */
    public static String getSortColumn(final int field) {
        String sortColumn;
        if (field == 1) {
            sortColumn = MediaStore.MediaColumns.SIZE;
        } else if (field == 2) {
            sortColumn = MediaStore.MediaColumns.DATE_MODIFIED;
        } else {
            sortColumn = MediaStore.MediaColumns.TITLE;
        }

        return sortColumn;
    }
}
