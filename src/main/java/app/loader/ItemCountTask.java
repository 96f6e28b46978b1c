/*
 * Counts the items of one category for the category grid. doInBackground uses the same source per
 * category as FileListTask: a media-store query, the Bluetooth share provider or the Download
 * directories. It then adjusts the raw count using the rules the list readers apply. onPostExecute
 * reports the category and count to the listener, which is a CategoryCursorLoader when started
 * from there.
 */
package app.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContentResolverCompat;

import app.activity.StoragePaths;
import app.constants.DownloadPath;
import app.constants.MediaUris;
import app.filemanager.util.FileUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.MimeTypes;
import app.media.observer.MediaWatcher;

import com.obdarel.filemanager.task.UITask;

import java.io.File;

public class ItemCountTask extends UITask<Integer, Integer, Integer> {

    public Context context;
    public Listener listener;

    public int category = -1;
    // query columns
    public static final String[] projection = new String[] { "_id", "mime_type", "_data"};

    public interface Listener {
        void onCountLoaded(int category, int count);
    }

    public ItemCountTask(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Takes the category as an argument rather than reading the field. It returns MIME-group
     * selections for archives, installers and documents, and null for everything else.
     */
    public final String getSelection(int category) {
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
            case CategoryCursorLoader.INDEX_BLUETOOTH:// get bluetooth file count from bluetooth db
                break;
            case CategoryCursorLoader.INDEX_FAVORITES:// get favorite file count from litepal db
                break;
            default:
                break;
        }
        return selection;
    }

    @Override
    public Integer doInBackground(Integer... integers) {
        int count = 0;
        // Stored in the field so that onPostExecute can report which category this count belongs
        // to.
        category = integers[0];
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

        if (filesUri != null) {
            cursor = ContentResolverCompat.query(context.getApplicationContext().getContentResolver(), filesUri, projection, getSelection(category), null, null, null);
            // The starting count is the raw row count, or 0 when the query returns no cursor.
            count = cursor == null ? 0 : cursor.getCount();
            
            // countFilesWithExt is given the running count, and its return value becomes the new
            // count, so on-disk .apk or .mp3 files add to the media-store total. Audio uses
            // podcastDir when it exists, otherwise velourDir.
            if (category == CategoryCursorLoader.INDEX_INSTALLERS) {
                count = FileUtils.countFilesWithExt(MediaWatcher.qqDownloadDir, ".apk", count);
            } else if (CategoryCursorLoader.INDEX_AUDIO == category) {
                if (new File(MediaWatcher.podcastDir).exists()) {
                    count = FileUtils.countFilesWithExt(MediaWatcher.podcastDir, ".mp3", count);
                } else {
                    count = FileUtils.countFilesWithExt(MediaWatcher.velourDir, ".mp3", count);
                }
            }
            
            // Rows are then subtracted on the conditions the list readers use: .usersupport paths
            // for documents and archives, and rows directly in the external-storage Download
            // folder whose file is missing. This walk runs for every media-store category,
            // pictures included. For example, 10 rows with one .usersupport document and two stale
            // Download entries give 7.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = "";
                    int columnIndex = cursor.getColumnIndex("_data");
                    if (columnIndex != -1) {
                        path = cursor.getString(columnIndex);
                    }
                    if (!TextUtils.isEmpty(path)) {
                        if (category == CategoryCursorLoader.INDEX_DOCUMENTS || category == CategoryCursorLoader.INDEX_ARCHIVES) {
                            if (path.contains(".usersupport") || path.contains(".usersupportOLD")) {
                                count--;
                            }
                        }
                        String dir = path.substring(0, path.lastIndexOf(File.separator));
                        if (!TextUtils.isEmpty(dir)) {
                            if (dir.equals(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download")) {
                                File file = new File(path);
                                if (!file.exists()) {
                                    count--;
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } else {
            // A failed query is logged and leaves csr null, so the count stays 0. Otherwise each
            // _data value is resolved under external storage plus bluetoothDir, and only existing
            // files are counted.
            if (category == CategoryCursorLoader.INDEX_BLUETOOTH) {// get bluetooth file count from bluetooth db
                Uri BtURI = Uri.parse("content://com.android.bluetooth.opp/btopp");
                Cursor csr = null;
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
                            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + app.constants.StoragePaths.bluetoothDir;
                            File file = new File(dir + File.separator + path);
                            if (file.exists()) {
                                count++;
                            }
                        }
                    } while (csr.moveToNext());
                }
                if (csr != null) {
                    csr.close();
                }
            } else if (category == CategoryCursorLoader.INDEX_DOWNLOAD) {
                // Download adds the phone and, when mounted, SD Download directory counts after
                // initializing StoragePaths if needed. Favorites and unknown categories fall
                // through with a count of 0.
                if (!StoragePaths.getInstance().isInitialized()) {
                    StoragePaths.getInstance().init();
                }
                count = FileUtils.countFilesInDir(StoragePaths.getInstance().getPhonePath() + DownloadPath.downloadDir);
                if (StoragePaths.getInstance().isSdMounted()) {
                    count += FileUtils.countFilesInDir(StoragePaths.getInstance().getSdPath() + DownloadPath.downloadDir);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    @Override
    public void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (listener != null) {
            // Passes the category field set in doInBackground, so the result carries the index the
            // task was started with.
            listener.onCountLoaded(category, result);
        }
    }
}
