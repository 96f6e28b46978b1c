/*
 * Builds the file list for one category screen. doInBackground reads the category from its
 * argument and takes one of four sources: a media-store query (pictures, audio, video, archives,
 * documents, installers), a directory listing (downloads), the Bluetooth share provider, or the
 * LitePal favorites table. Pictures come back grouped by time, and every other list is sorted by
 * the saved file sort type. onPostExecute passes the list to the listener.
 */
package app.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContentResolverCompat;

import app.activity.DrmManager;
import app.activity.StoragePaths;
import app.constants.DownloadPath;
import app.constants.MediaUris;
import app.filemanager.util.FileInfoComparator;
import app.filemanager.util.FileUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.MimeTypes;
import app.filemanager.util.PrefsHelper;
import app.filemanager.util.TimeGrouper;
import app.media.observer.MediaWatcher;

import com.obdarel.filemanager.model.Favorite_FILE;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.task.UITask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.litepal.LitePal;

public class FileListTask extends UITask<Integer, Void, List<FileInfo>> {

    public Context context;
    public Listener listener;

    public int category = -1;
    // query columns
    public String[] projection = new String[]{"_id", "mime_type", "_data", "_size", "date_modified"};

    public interface Listener {
        void onFileListLoaded(List<FileInfo> result);
    }

    public FileListTask(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Reads the category field, so it gives the right selection only after doInBackground has set
     * that field. Categories without a MIME group return null, and the query then matches all rows
     * of the URI.
     */
    public final String getSelection() {
        String selection = null;
        switch (category) {
            case CategoryCursorLoader.INDEX_ARCHIVES:
                selection = MimeTypes.selectionFor(MimeTypes.mimeGroupD);
                break;
            case CategoryCursorLoader.INDEX_INSTALLERS:
                selection = MimeTypes.selectionFor(MimeTypes.mimeGroupG);
                break;
            case CategoryCursorLoader.INDEX_DOCUMENTS:
                selection = MimeTypes.selectionFor(MimeTypes.mimeGroupH);
                break;
            case CategoryCursorLoader.INDEX_BLUETOOTH:// get bluetooth file info from bluetooth db
                break;
            case CategoryCursorLoader.INDEX_FAVORITES:// get favorite file info from litepal db
                break;
            default:
                break;
        }
        return selection;
    }

    @Override
    public List<FileInfo> doInBackground(Integer... integers) {
        // Set first, because getSelection reads this field during the query below.
        category = integers[0];
        List<FileInfo> fileList = new ArrayList<>();
        Uri filesUri = null;
        Cursor cursor = null;
        switch (category) {
            case CategoryCursorLoader.INDEX_PICTURES:
                filesUri = MediaUris.imagesUri;
                break;
            case CategoryCursorLoader.INDEX_AUDIO:
                filesUri = MediaUris.audioUri;
                break;
            case CategoryCursorLoader.INDEX_DOWNLOAD:
                break;
            case CategoryCursorLoader.INDEX_ARCHIVES:
            case CategoryCursorLoader.INDEX_DOCUMENTS:
            case CategoryCursorLoader.INDEX_INSTALLERS:
                filesUri = MediaUris.filesUri;
                break;
            case CategoryCursorLoader.INDEX_BLUETOOTH:
            case CategoryCursorLoader.INDEX_FAVORITES:
                break;
            case CategoryCursorLoader.INDEX_VIDEOS:
                filesUri = MediaUris.videoUri;
                break;
            default:
                break;
        }

        // Only media-store categories get a URI. Download, Bluetooth and favorites leave it null
        // and go to the else branch, and an unknown category returns an empty list.
        if (filesUri != null) {
            cursor = ContentResolverCompat.query(context.getApplicationContext().getContentResolver(), filesUri, projection, getSelection(), null, null, null);

            // Pictures skip the category filters and are grouped using the picture_sort_type
            // preference, which defaults to pictures_day.
            if (category == CategoryCursorLoader.INDEX_PICTURES) {
                List<FileInfo> allFiles = FileCursorUtils.readFileInfos(cursor);
                fileList = TimeGrouper.groupByTime((String) PrefsHelper.getInstance().getValue("picture_sort_type", "pictures_day"),
                        allFiles);
            } else {
                List<FileInfo> mediaList = FileCursorUtils.readFilesOfType(cursor, category);
                // Files found on disk are appended before sorting. Installers get .apk files from
                // qqDownloadDir. Audio gets .mp3 files from podcastDir when that folder exists,
                // otherwise from velourDir.
                if (category == CategoryCursorLoader.INDEX_INSTALLERS) {
                    FileUtils.addFilesWithExt(MediaWatcher.qqDownloadDir, ".apk", mediaList);
                } else if (category == CategoryCursorLoader.INDEX_AUDIO) {
                    if (new File(MediaWatcher.podcastDir).exists()) {
                        FileUtils.addFilesWithExt(MediaWatcher.podcastDir, ".mp3", mediaList);
                    } else {
                        FileUtils.addFilesWithExt(MediaWatcher.velourDir, ".mp3", mediaList);
                    }
                }
                // The sort order comes from the file_sort_type preference, which is 1 when unset.
                Collections.sort(mediaList, FileInfoComparator.withSortType((int) PrefsHelper.getInstance().getValue("file_sort_type",
                        1)));
                fileList.addAll(mediaList);
            }
        } else {
            // Downloads list the phone's Download directory, plus the SD card's when it is
            // mounted; StoragePaths is initialized first if needed.
            if (category == CategoryCursorLoader.INDEX_DOWNLOAD) {
                if (!StoragePaths.getInstance().isInitialized()) {
                    StoragePaths.getInstance().init();
                }
                fileList.addAll(FileUtils.listFilesInDir(context, StoragePaths.getInstance().getPhonePath() + DownloadPath.downloadDir));
                if (StoragePaths.getInstance().isSdMounted()) {
                    fileList.addAll(FileUtils.listFilesInDir(context, StoragePaths.getInstance().getSdPath() + DownloadPath.downloadDir));
                }
                Collections.sort(fileList, FileInfoComparator.withSortType((int) PrefsHelper.getInstance().getValue("file_sort_type", 1)));
            } else if (category == CategoryCursorLoader.INDEX_BLUETOOTH) {
                Uri BtURI = Uri.parse("content://com.android.bluetooth.opp/btopp");
                Cursor csr = null;
                // A failing query is only logged and leaves csr null, which gives an empty list.
                try {
                    csr = context.getContentResolver().query(BtURI, new String[]{"_id", "_data"}, null, null, null);
                } catch (Exception e) {
                    Logger.debug("get bluetooth db data error: " + e.getMessage());
                }
                if (csr != null && csr.moveToFirst()) {
                    do {
                        int columnIndex = csr.getColumnIndex("_data");
                        if (columnIndex != -1) {
                            String path = csr.getString(columnIndex);
                            // Each _data value is joined to the external-storage path plus
                            // bluetoothDir, and only files that still exist are listed.
                            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + app.constants.StoragePaths.bluetoothDir;
                            File file = new File(dir + File.separator + path);
                            if (file.exists()) {
                                fileList.add(FileInfo.obtain(file));
                            }
                        }
                    } while (csr.moveToNext());
                }
                Collections.sort(fileList, FileInfoComparator.withSortType((int) PrefsHelper.getInstance().getValue("file_sort_type", 1)));
                if (csr != null) {
                    csr.close();
                }
            } else if (category == CategoryCursorLoader.INDEX_FAVORITES) {
                Cursor csr = LitePal.findBySQL("select * from favorite_file");
                // A table with no _id column is read directly through loadFavorites. Otherwise the
                // old rows are migrated: existing files are collected, rows for missing ones are
                // deleted, the cursor is closed, favorite_db is deleted and recreated, and one
                // Favorite_FILE is saved per collected path. The list is then rebuilt through
                // loadFavorites, so the hidden-file filter and DRM flag apply.
                if (csr.getColumnIndex("_id") == -1) {
                    csr.close();
                    fileList.addAll(loadFavorites());
                } else {
                    // rebuild the favorite database from the stored paths
                    if (csr.moveToFirst()) {
                        do {
                            File file = new File(csr.getString(csr.getColumnIndex("_data")));
                            if (file.exists()) {
                                FileInfo info = FileInfo.obtain(file);
                                fileList.add(info);
                            } else {
                                LitePal.deleteAll(Favorite_FILE.class, "_data like ?", file.getAbsolutePath());
                            }
                        } while (csr.moveToNext());
                    }
                    // Closed before deleteDatabase so that no cursor stays open on the database
                    // being removed.
                    csr.close();
                    LitePal.deleteDatabase("favorite_db");
                    LitePal.getDatabase();
                    for (FileInfo info : fileList) {
                        new Favorite_FILE(info.filePath).save();
                    }
                    fileList.clear();
                    fileList.addAll(loadFavorites());
                }
                Collections.sort(fileList, FileInfoComparator.withSortType((int) PrefsHelper.getInstance().getValue("file_sort_type", 1)));
            }
        }
        // Only the media-store cursor is closed here; the Bluetooth and favorites branches close
        // their own cursors.
        if (cursor != null) {
            cursor.close();
        }
        return fileList;
    }

    /**
     * Favorites whose file is gone are deleted from the table as they are found, so later loads
     * see only existing entries. Hidden files are left out unless file_is_show_hide is true, and
     * each entry gets its DRM flag from DrmManager.
     */
    public final List<FileInfo> loadFavorites() {
        List<FileInfo> fileList = new ArrayList<>();
        List<Favorite_FILE> dbFiles = LitePal.findAll(Favorite_FILE.class);
        boolean isShowHide = (boolean) PrefsHelper.getInstance().getValue("file_is_show_hide", false);
        if (dbFiles != null && dbFiles.size() != 0) {
            for (Favorite_FILE file : dbFiles) {
                File list = new File(file.getData());
                if (list.exists()) {
                    FileInfo info = FileInfo.obtain(list);
                    info.isDrm = DrmManager.getInstance().isDrmFile(info.filePath);
                    if (isShowHide) {
                        fileList.add(info);
                    } else {
                        if (!info.isHideFile) {
                            fileList.add(info);
                        }
                    }
                } else {
                    LitePal.deleteAll(Favorite_FILE.class, "_data like ?", file.getData());
                }
            }
        }
        return fileList;
    }

    @Override
    public void onPostExecute(List<FileInfo> result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onFileListLoaded(result);
        }
    }
}
