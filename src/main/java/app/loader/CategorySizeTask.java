/*
 * Adds up the on-disk sizes of the media-store rows for one category and splits the total by
 * storage: SD card, OTG or phone. doInBackground picks a content URI and a MIME selection from the
 * category number, sums FileUtils.getSize for each row's _data path and formats the totals.
 * onPostExecute then hands the AnalysisItemInfo to the listener. The category numbers here are
 * read as plain values: 1 to 3 pick the image, video and audio URIs, and 4 to 6 pick MIME groups.
 */
package app.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContentResolverCompat;

import app.activity.StoragePaths;
import app.constants.MediaUris;
import app.filemanager.util.FileUtils;
import app.filemanager.util.MimeTypes;

import com.obdarel.filemanager.model.AnalysisItemInfo;
import com.obdarel.filemanager.task.UITask;

import java.io.File;

public class CategorySizeTask extends UITask<Void, Void, AnalysisItemInfo> {

    public Context context;
    public Listener listener;

    public int category = -1;
    // query columns
    public String[] projection = new String[] { "_id", "mime_type", "_data", "_size"};

    public interface Listener {
        void onLoadFinished(AnalysisItemInfo result);
    }

    public CategorySizeTask(Context context, int category, Listener listener) {
        this.listener = listener;
        this.context = context;
        this.category = category;
    }

    /**
     * Only categories 4, 5 and 6 get a selection. Any other value returns null, so the query then
     * matches every row of its URI.
     */
    public final String getSelection() {
        String selection = null;
        switch (category) {
            case 4:
                selection = MimeTypes.selectionFor(MimeTypes.mimeGroupG);
                break;
            case 5:
                selection = MimeTypes.selectionFor(MimeTypes.mimeGroupH);
                break;
            case 6:
                selection = MimeTypes.selectionFor(MimeTypes.mimeGroupD);
                break;
            default:
                break;
        }
        return selection;
    }

    @Override
    public AnalysisItemInfo doInBackground(Void... voids) {
        // StoragePaths is initialized here if it has not been already, before its SD, OTG and
        // mount checks run.
        if (!StoragePaths.getInstance().isInitialized()) {
            StoragePaths.getInstance().init();
        }
        AnalysisItemInfo info = new AnalysisItemInfo();
        info.categoryId = category;

        Uri filesUri = MediaUris.filesUri;
        switch (category) {
            case 1:
                filesUri = MediaUris.imagesUri;
                break;
            case 3:
                filesUri = MediaUris.audioUri;
                break;
            case 2:
                filesUri = MediaUris.videoUri;
                break;
            default:
                break;
        }
        Cursor cursor = ContentResolverCompat.query(context.getApplicationContext().getContentResolver(), filesUri, projection, getSelection(), null, null, null);

        // With no cursor, the result carries only categoryId; the sizes and size strings keep
        // their initial values.
        if (cursor == null) {
            return info;
        }

        if (cursor.moveToFirst()) {
            do {
                String path = null;
                int columnIndex = cursor.getColumnIndex("_data");
                if (columnIndex != -1) {
                    path = cursor.getString(columnIndex);
                }
                if (!TextUtils.isEmpty(path)) {
                    long size = FileUtils.getSize(new File(path));
                    // Each row's size goes to exactly one bucket: SD is checked first, then OTG,
                    // and phone takes the rest. For example, two SD files of 100 and 50 bytes give
                    // sdCategorySize 150. Rows with an empty or missing _data path are skipped.
                    if (StoragePaths.getInstance().isSdPath(path)) {
                        info.sdCategorySize += size;
                    } else if (StoragePaths.getInstance().isOtgPath(path)) {
                        info.otgCategorySize += size;
                    } else {
                        info.phoneCategorySize += size;
                    }
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        // The SD and OTG strings are filled only when that storage is mounted, while the phone
        // string is always set.
        if (StoragePaths.getInstance().isSdMounted()) {
            info.sdSizeStr = FileUtils.formatSize(info.sdCategorySize);
        }
        if (StoragePaths.getInstance().isOtgMounted()) {
            info.otgSizeStr = FileUtils.formatSize(info.otgCategorySize);
        }
        info.phoneSizeStr = FileUtils.formatSize(info.phoneCategorySize);
        return info;
    }

    @Override
    public void onPostExecute(AnalysisItemInfo result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onLoadFinished(result);
        }
    }
}
