/*
 * Loads the paths of recently modified files from MediaStore and publishes them through LiveData.
 * getLiveData must be called first: it stores the Application whose content resolver the query
 * uses and creates the LiveData the task posts to. refresh starts a QueryRecentTask. The task
 * builds one selection that drops a few log and support folders, keeps text MIME types and a set
 * of document, media, archive, package and contact extensions, and limits rows to the last week.
 * It then posts the paths, newest first.
 */
package com.obdarel.filemanager.model;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import androidx.core.content.ContentResolverCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.constants.MediaUris;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.Logger;

import com.obdarel.filemanager.task.UITask;

import java.util.ArrayList;
import java.util.List;

public class RecentDataModel extends ViewModel {
    public Application application;
    public MutableLiveData<List<String>> recentData;

    /**
     * Creates the LiveData once, so observers stay attached across calls; the Application is
     * replaced on each call.
     */
    public LiveData<List<String>> getLiveData(Application application) {
        this.application = application;
        if (recentData == null) {
            recentData = new MutableLiveData<>();
        }
        return recentData;
    }

    /**
     * Failures while building or starting the task are only logged, and the last posted list stays
     * in place.
     */
    public void refresh() {
        try {
            UITask uiTask = new QueryRecentTask();
            uiTask.host(this.application);
            uiTask.setTag("queryRecentFile");
            uiTask.priority(Integer.MAX_VALUE);
            // The task takes no input; the empty array only satisfies execute's parameter.
            uiTask.execute(new String[0]);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    // 内部类，查询最近文件Task
    public class QueryRecentTask extends UITask<String, Integer, List<String>> {

        @Override
        public List<String> doInBackground(String... params) {
            try {
                Uri filesUri = MediaUris.filesUri;
                // Each pattern binds one "not like" placeholder below; the % on both sides lets a
                // folder name match at any depth, so a path such as
                // /storage/emulated/0/mtklog/a.txt is dropped.
                final String[] EXCLUSION_DIRECTORIES = new String[]{"null", "%/BugReport/%", "%/mtklog/%", "%/.usersupport/%", "%/.usersupportOLD/%"};

                // Five placeholders, one per exclusion pattern, all joined with "and", so a row is
                // kept only if its path matches none of them.
                String excludeDir = MediaStore.Files.FileColumns.DATA + " not like ? and "
                        + MediaStore.Files.FileColumns.DATA + " not like ? and "
                        + MediaStore.Files.FileColumns.DATA + " not like ? and "
                        + MediaStore.Files.FileColumns.DATA + " not like ? and "
                        + MediaStore.Files.FileColumns.DATA + " not like ?";

                // One MIME placeholder followed by 27 path placeholders, 28 in all, to match the
                // 28 patterns in the arrays below; adding an extension also needs one more "or"
                // clause here, or the argument count no longer matches.
                final String SELECTION = "(" + FileColumns.MIME_TYPE + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + " or " + FileColumns.DATA + " like ?"
                        + ")";
                // Binds the MIME placeholder, so any text/ type counts whatever its extension.
                final String[] DOCUMENT_MIME = new String[]{"text/%"};
                final String[] documentSuffix = new String[]{"%.doc", "%.xls", "%.ppt", "%.docx",
                        "%.xlsx", "%.xlsm", "%.pptx", "%.pdf"};
                final String[] imageSuffix = new String[]{"%.jpg", "%.jpeg", "%.png", "%.bmp"};
                final String[] audioSuffix = new String[]{"%.mp3", "%.wav"};
                final String[] videoSuffix = new String[]{"%.mp4", "%.avi", "%.mov"};
                final String[] compressSuffix = new String[]{"%.zip", "%.rar"};
                final String[] apkSuffix = new String[]{"%.apk"};
                final String[] contactSuffix = new String[]{"%.vcf", "%.vcs"};
                final String[] zoomSuffix = new String[]{"%.m4a"};
                final String[] drmSuffix = new String[]{"%.3gp", "%.dcf", "%.3gpp"};
                final String[] gifSuffix = new String[]{"%.gif"};
                // The order must follow the placeholders: the MIME pattern first, then the suffix
                // groups, whose order among themselves does not matter because they are all joined
                // with "or".
                final String[][] queryArgs = new String[][]{DOCUMENT_MIME, documentSuffix, imageSuffix,
                        audioSuffix, videoSuffix, compressSuffix, apkSuffix, contactSuffix, zoomSuffix, drmSuffix, gifSuffix};
                // Sized to 33: the 5 exclusions plus the 28 selection patterns.
                final String[] queryArgsFlatten = new String[EXCLUSION_DIRECTORIES.length + DOCUMENT_MIME.length
                        + documentSuffix.length + imageSuffix.length + audioSuffix.length
                        + videoSuffix.length + compressSuffix.length + apkSuffix.length
                        + contactSuffix.length + zoomSuffix.length + drmSuffix.length + gifSuffix.length];
                // the exclusion arguments bind to the leading "not like" placeholders
                int startIndex = 0;
                System.arraycopy(EXCLUSION_DIRECTORIES, 0, queryArgsFlatten, startIndex, EXCLUSION_DIRECTORIES.length);
                startIndex += EXCLUSION_DIRECTORIES.length;
                // Each group is copied right after the previous one; for example the MIME pattern
                // lands at index 5 after the five exclusions, and documentSuffix fills indices 6
                // to 13.
                for (String[] array : queryArgs) {
                    System.arraycopy(array, 0, queryArgsFlatten, startIndex, array.length);
                    startIndex += array.length;
                }
                // Bounds are in seconds, the unit MediaStore uses for date_modified, and they are
                // written into the SQL text rather than bound; both comparisons are strict, so a
                // file modified exactly at either bound is left out.
                String limitRange = "(" + "date_modified > "
                        + CommonUtils.weekAgoSeconds() + " and " + "date_modified < " + CommonUtils.currentTimeSeconds() + ")";
                // A null projection returns all columns. The three clauses are joined with "and",
                // and the placeholders bind in text order: exclusions, then the MIME pattern, then
                // the suffixes. Rows come back newest first.
                Cursor cursor = ContentResolverCompat.query(application.getContentResolver(), filesUri,
                        null, excludeDir + " and " + SELECTION + " and " + limitRange, queryArgsFlatten, FileColumns.DATE_MODIFIED + " desc", null);
                List<String> recentFiles = new ArrayList<>();
                // A null cursor gives an empty list rather than an error.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Only the path from the data column is kept for each row.
                        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        recentFiles.add(filePath);
                    }
                    cursor.close();
                }

                return recentFiles;
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
            // Reached only after an exception has been logged; the result then comes from the base
            // class instead of the query.
            return super.doInBackground(params);
        }

        @Override
        public void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            // Posts even when the result came from the exception path above.
            recentData.postValue(result);
        }
    }
}
