/*
 * Helpers that turn media-store data into UI data. buildCategoryCursor lays out the category grid
 * as a MatrixCursor from a CategoryCounts. readFileInfos and readFilesOfType walk a cursor into a
 * list of FileInfo, dropping rows with an empty path and rows directly in the Download folder
 * whose file is gone. Neither reader closes the cursor, so the caller keeps that duty.
 */
package app.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.text.TextUtils;

import app.filemanager.util.CommonUtils;
import app.filemanager.util.FileUtils;

import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileCursorUtils {

    /**
     * Each row holds _id, count, loader_id, a localized title and a drawable id. _id and loader_id
     * both equal the CategoryCursorLoader index, so a row's loader_id can be passed back as a
     * category. The context is used for string lookups and channel checks, so it must be non-null.
     */
    public static MatrixCursor buildCategoryCursor(CategoryCounts categoryCounts, Context context) {
        MatrixCursor categoryCursor = new MatrixCursor(new String[] {"_id", "count", "loader_id", "title", "icon"});
        categoryCursor.addRow(new Object[] {0, categoryCounts.imagesCount, CategoryCursorLoader.INDEX_PICTURES, context.getString(R.string.category_pictures),
                R.drawable.ic_phone_picture});
        categoryCursor.addRow(new Object[] {1, categoryCounts.videoCount, CategoryCursorLoader.INDEX_VIDEOS, context.getString(R.string.category_vedios),
                R.drawable.ic_phone_videos});
        categoryCursor.addRow(new Object[] {2, categoryCounts.audioCount, CategoryCursorLoader.INDEX_AUDIO, context.getString(R.string.category_audio),
                R.drawable.ic_phone_audio});
        categoryCursor.addRow(new Object[] {3, categoryCounts.downloadCount, CategoryCursorLoader.INDEX_DOWNLOAD, context.getString(R.string.category_download),
                R.drawable.ic_phone_downloads});
        categoryCursor.addRow(new Object[] {4, categoryCounts.archivesCount, CategoryCursorLoader.INDEX_ARCHIVES, context.getString(R.string.category_archives),
                R.drawable.ic_phone_archives});
        categoryCursor.addRow(new Object[] {5, categoryCounts.installersCount, CategoryCursorLoader.INDEX_INSTALLERS, context.getString(R.string.main_installers),
                R.drawable.ic_phone_installers});
        categoryCursor.addRow(new Object[] {6, categoryCounts.bluetoothCount, CategoryCursorLoader.INDEX_BLUETOOTH, context.getString(R.string.category_bluetooth),
                R.drawable.ic_phone_bluetooth});
        categoryCursor.addRow(new Object[] {7, categoryCounts.documentsCount, CategoryCursorLoader.INDEX_DOCUMENTS, context.getString(R.string.main_document),
                R.drawable.ic_phone_documents});
        // Favorites always shows a count of 0, since no field of categoryCounts is read for it.
        categoryCursor.addRow(new Object[] {8, 0, CategoryCursorLoader.INDEX_FAVORITES, context.getString(R.string.category_favorite),
                R.drawable.ic_phone_favorite});
        // The PC row is added only outside brand and tablet channels, so the cursor has 10 rows
        // there and 9 otherwise.
        if (!CommonUtils.isBrandChannel(context) && !CommonUtils.isTabletChannel(context)) {
            categoryCursor.addRow(new Object[] {9, 0, CategoryCursorLoader.INDEX_PC, context.getString(R.string.main_sort_pc),
                    R.drawable.ic_phone_pc});
        }
        return categoryCursor;
    }

    /**
     * Column indexes are looked up once before the loop, and any absent column leaves its FileInfo
     * field unset. A null or empty cursor gives an empty list.
     */
    public static List<FileInfo> readFileInfos(Cursor cursor) {
        List<FileInfo> fileInfos = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int pathColumn = cursor.getColumnIndex("_data");
            int mimeType = cursor.getColumnIndex("mime_type");
            int timeColumn = cursor.getColumnIndex("date_modified");
            int isTitle = cursor.getColumnIndex("isTitle");
            do {
                FileInfo info = new FileInfo();
                if (pathColumn != -1) {
                    info.filePath = cursor.getString(pathColumn);
                }
                if (mimeType != -1) {
                    info.mimeType = cursor.getString(mimeType);
                }
                if (timeColumn != -1) {
                    info.lastModifiedTime = cursor.getLong(timeColumn);
                }
                if (isTitle != -1) {
                    info.isTitle = cursor.getInt(isTitle);
                }
                
                if (!TextUtils.isEmpty(info.filePath)) {
                    // The parent directory is the text before the last separator. Only files
                    // sitting directly in the external-storage Download folder are checked on
                    // disk. With storage at /sdcard, /sdcard/Download/a.pdf is kept only if the
                    // file exists, while /sdcard/Download/x/b.pdf is kept without a check.
                    String dir = info.filePath.substring(0, info.filePath.lastIndexOf(File.separator));
                    if (dir.equals(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download")) {
                        File file = new File(info.filePath);
                        if (file.exists()) {
                            fileInfos.add(info);
                        }
                    } else {
                        fileInfos.add(info);
                    }
                }
            } while (cursor.moveToNext());
        }
        return fileInfos;
    }

    /**
     * Works like readFileInfos but builds each entry with FileInfo.obtain and adds a
     * category-specific filter. ItemCountTask subtracts rows on the same two conditions when it
     * counts.
     */
    public static List<FileInfo> readFilesOfType(Cursor cursor, int category) {
        List<FileInfo> fileInfos = new ArrayList<>();
        
        if (cursor != null && cursor.moveToFirst()) {
            do {
                FileInfo info = FileInfo.obtain(cursor);
                // A size of zero from the cursor is replaced by the file's measured size when the
                // file exists; a missing file keeps 0.
                if (info.fileSize == 0 && !TextUtils.isEmpty(info.filePath)) {
                    File file = new File(info.filePath);
                    if (file.exists()) {
                        info.fileSize = FileUtils.getSize(file);
                    }
                }
                if (!TextUtils.isEmpty(info.filePath)) {
                    String dir = info.filePath.substring(0, info.filePath.lastIndexOf(File.separator));
                    boolean dirIsNotDownloadDir = true;
                    boolean isSystemFile = false;

                    if (!TextUtils.isEmpty(dir)) {
                        if (dir.equals(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download")) {
                            File file = new File(info.filePath);
                            if (!file.exists()) {
                                dirIsNotDownloadDir = false;
                            }
                        }
                    }
                    
                    // For documents and archives, any path containing .usersupport is left out of
                    // the list.
                    if (category == CategoryCursorLoader.INDEX_DOCUMENTS || category == CategoryCursorLoader.INDEX_ARCHIVES) {
                        if (info.filePath.contains(".usersupport") || info.filePath.contains(".usersupportOLD")) {
                            isSystemFile = true;
                        }
                    }
                    
                    if (dirIsNotDownloadDir && !isSystemFile) {
                        fileInfos.add(info);
                    }
                }
            } while (cursor.moveToNext());
        }
        return fileInfos;
    }
}
