/*
 * Keeps the platform media index in line with file changes. deleteMediaFiles removes index rows
 * for the given paths in batches, and scanMediaFiles asks the media scanner to index the given
 * paths. If a delete is refused with UnsupportedOperationException, the optional uiTask set by the
 * caller is cancelled.
 */
package app.activity;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import app.filemanager.util.Logger;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.task.UITask;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreHelper {
    public UITask uiTask;
    public final Context context;
    private static final int MAX_REFRESH_FILES = 300;

    public MediaStoreHelper(Context context) {
        this.context = context;
    }

    public void deleteMediaFiles(List<String> filesList) {
        // Batch index; each pass of the loop handles one batch.
        int i = 0;

        Uri uri = MediaStore.Files.getContentUri("external");

        // Delete in batches so each query has at most MAX_REFRESH_FILES selection arguments.
        while (filesList!= null && i < Math.ceil(filesList.size() * 1.0F / MAX_REFRESH_FILES)) {
            StringBuilder where = new StringBuilder();
            where.append("_data");
            where.append(" IN(");

            // Batch i covers indices from i*300 up to but not including min((i+1)*300, size). For
            // 650 paths the loop runs ceil(650/300)=3 times, covering 0–299, 300–599 and 600–649.
            // An empty or null list runs no batch.
            int start = i * MAX_REFRESH_FILES;
            i++;
            int end = Math.min(i * MAX_REFRESH_FILES, filesList.size());

            List<String> paths = new ArrayList<>();

            int j;
            for(j = start; j < end; ++j) {
                paths.add(filesList.get(j));
                where.append("?");
                // Commas go only between placeholders, giving _data IN(?,?,?) for three paths.
                if (j < end - 1) {
                    where.append(",");
                }
            }
            where.append(")");

            String[] array = new String[end - start];
            paths.toArray(array);

            try {
                context.getContentResolver().delete(uri, where.toString(), array);
            } catch (UnsupportedOperationException e) {
                Logger.error(e.getMessage());
                // The task is cancelled, but the loop still goes on to the remaining batches.
                if (uiTask != null) {
                    uiTask.cancel(true);
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }

        }
    }

    public void scanMediaFiles(List<String> scanList) {
        // An empty list is skipped. The scan uses the application instance, with no MIME types and
        // no completion callback.
        if (context != null && !scanList.isEmpty()) {
            String[] filesPath = new String[scanList.size()];
            scanList.toArray(filesPath);

            try {
                MediaScannerConnection.scanFile(FileManagerApplication.getInstance(), filesPath, null,
                        null);
            } catch (Exception e) {
                Logger.debug("scanPathforMediaStore : " + e.getMessage());
            }
        }

    }
}
