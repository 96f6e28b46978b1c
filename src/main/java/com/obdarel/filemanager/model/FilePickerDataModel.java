/*
 * Lists the entries for a file picker and publishes them through LiveData. getLiveData must run
 * first: it stores the Application, takes the StoragePaths instance and creates the LiveData that
 * FilesNextTask posts to. refresh starts a FilesNextTask for one path. For "root" the task returns
 * one entry per storage volume; otherwise it reads the path's children on a thread pool, filters
 * them by the hidden-file preference and the audio-only flag, and sorts them by the saved sort
 * type. The OTG and audio flags are plain fields that the task reads when it runs, so a change
 * affects the next scan.
 */
package com.obdarel.filemanager.model;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.activity.DrmManager;
import app.activity.StoragePaths;
import app.filemanager.util.FileInfoComparator;
import app.filemanager.util.Logger;
import app.filemanager.util.MimeTypes;
import app.filemanager.util.PrefsHelper;

import com.obdarel.filemanager.task.UITask;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilePickerDataModel extends ViewModel {
    /**
     * Sentinel path that makes the task list the storage volumes instead of a directory's
     * children.
     */
    public static final String ROOT_PATH = "root";
    public Application application;
    public StoragePaths mountManager;
    public MutableLiveData<List<FileInfo>> recentData;
    public boolean isOtgShow = true;
    public boolean isOnlyShowAudioFiles = false;

    /**
     * Creates the LiveData only once, so repeated calls return the same instance and observers
     * stay attached; the Application and mount manager are replaced on each call.
     */
    public LiveData<List<FileInfo>> getLiveData(Application application) {
        this.application = application;
        mountManager = StoragePaths.getInstance();
        if (recentData == null) {
            recentData = new MutableLiveData<>();
        }
        return recentData;
    }

    /**
     * Any exception while building or starting the task is only logged, and the LiveData then
     * keeps its previous value.
     */
    public void refresh(String path) {
        try {
            UITask uiTask = new FilesNextTask();
            uiTask.host(this.application);
            uiTask.setTag("getFiles");
            uiTask.priority(Integer.MAX_VALUE);
            uiTask.execute(new String[]{path});
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    // 内部类，扫描当前目录Task
    public class FilesNextTask extends UITask<String, Integer, List<FileInfo>> {
        /**
         * Pool sized to the CPU count; onPostExecute shuts it down, which is why doInBackground
         * rebuilds it when it finds it shut down.
         */
        public ExecutorService multiThreadExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        @Override
        public List<FileInfo> doInBackground(String... params) {
            // Synchronized because the pool's threads add to it at the same time; the order they
            // add in is not fixed, and the sort at the end settles it.
            final List<FileInfo> fileLists = Collections.synchronizedList(new ArrayList<FileInfo>());
            // Reread the mount state so that an SD card or OTG drive inserted since the last scan
            // is listed.
            mountManager.refresh();
            String path = params[0];
            if (ROOT_PATH.equals(path)) {
                // 添加SD其它目录
                String primaryStoragePath = mountManager.getPhonePath();
                String extStoragePath = mountManager.getSdPath();
                String otgStoragePath = mountManager.getOtgPath();

                // The phone entry is always added, and each label comes from resources rather than
                // from the folder name.
                FileInfo file = FileInfo.obtain(new File(primaryStoragePath));
                file.fileName = application.getString(R.string.draw_left_phone_storage_n);
                fileLists.add(file);
                if (!TextUtils.isEmpty(extStoragePath)) {
                    file = FileInfo.obtain(new File(extStoragePath));
                    file.fileName = application.getString(R.string.sd_card);
                    fileLists.add(file);
                }
                // The OTG entry appears only when a path is reported and setOtgShow has not turned
                // it off.
                if (!TextUtils.isEmpty(otgStoragePath) && isOtgShow) {
                    file = FileInfo.obtain(new File(otgStoragePath));
                    file.fileName = application.getString(R.string.usbotg_n);
                    fileLists.add(file);
                }
                // storage roots are returned unsorted
                return fileLists;
            } else {
                File file = new File(path);
                // The preference defaults to false, so hidden entries are skipped unless the user
                // has enabled them.
                final boolean isShowHide = (boolean) PrefsHelper.getInstance().
                        getValue("file_is_show_hide", false);
                // 加载子节点列表
                if (file.exists()) {
                    if (file.isDirectory()) {
                        // listFiles returns null when the directory can't be read, and the list
                        // then stays empty.
                        final File[] tmpFiles = file.listFiles();
                        if (tmpFiles != null) {
                            // One count per child, so await returns once every child has been
                            // handled; an empty directory gives a count of zero and await returns
                            // at once.
                            CountDownLatch latch = new CountDownLatch(tmpFiles.length);
                            if (multiThreadExecutor.isShutdown())
                                multiThreadExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

                            for (File f : tmpFiles) {
                                multiThreadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileInfo fileInfo = FileInfo.obtain(f);
                                        fileInfo.isDrm = DrmManager.getInstance().isDrmFile(f.getAbsolutePath());
                                        // Directories always pass; files pass unless audio-only is
                                        // set and their MIME type isn't audio. Without the hidden
                                        // preference, hidden entries are dropped first. Example:
                                        // with audio-only on, song.mp3 and a Music folder are kept
                                        // and notes.txt is not.
                                        if (isShowHide) {
                                            if (fileInfo.isDirectory)
                                                fileLists.add(fileInfo);
                                            else if (isOnlyShowAudioFiles) {
                                                if (MimeTypes.isAudio(fileInfo.mimeType))
                                                    fileLists.add(fileInfo);
                                            } else
                                                fileLists.add(fileInfo);
                                        } else if (!f.isHidden()) {
                                            if (fileInfo.isDirectory)
                                                fileLists.add(fileInfo);
                                            else if (isOnlyShowAudioFiles) {
                                                if (MimeTypes.isAudio(fileInfo.mimeType))
                                                    fileLists.add(fileInfo);
                                            } else
                                                fileLists.add(fileInfo);
                                        }
                                        // Counted down after the add, so await can't return before
                                        // this entry is in the list.
                                        latch.countDown();
                                    }
                                });
                            }
                            try {
                                // Blocks the background thread until every child is handled, so
                                // the sort and the return see the full list.
                                latch.await();
                            } catch (InterruptedException e) {
                                // On interrupt the task stops waiting and sorts and returns
                                // whatever entries have been added so far.
                                e.printStackTrace();
                                Logger.debug("InterruptedException while fileNextTask"+e);
                            }
                        }
                    } else {
                        // A path that names a file gives a one-entry list, under the same hidden
                        // and audio filters but without the directory exception.
                        FileInfo fileInfo = FileInfo.obtain(file);
                        if (isShowHide) {
                            if (isOnlyShowAudioFiles) {
                                if (MimeTypes.isAudio(fileInfo.mimeType))
                                    fileLists.add(fileInfo);
                            } else
                                fileLists.add(fileInfo);
                        } else if (!file.isHidden()) {
                            if (isOnlyShowAudioFiles) {
                                if (MimeTypes.isAudio(fileInfo.mimeType))
                                    fileLists.add(fileInfo);
                            } else
                                fileLists.add(fileInfo);
                        }
                    }
                }
            }
            // The sort type preference defaults to 1 and is read on each scan; a path that does
            // not exist reaches here with an empty list.
            Collections.sort(fileLists, FileInfoComparator.withSortType((int)PrefsHelper.getInstance().
                    getValue("file_sort_type", 1)));
            return fileLists;
        }

        @Override
        public void onPostExecute(List<FileInfo> fileInfos) {
            super.onPostExecute(fileInfos);
            // Releases the pool threads after each scan; a later run of the same instance builds a
            // new pool.
            multiThreadExecutor.shutdown();
            // postValue delivers on the main thread, and the new list replaces the previous one
            // rather than merging with it.
            recentData.postValue(fileInfos);
        }
    }

    /**
     * Read by scans that run after this call; directories are still listed when it is true.
     */
    public void setOnlyShowAudioFiles(boolean onlyShowAudioFiles) {
        isOnlyShowAudioFiles = onlyShowAudioFiles;
    }

    public void setOtgShow(boolean otgShow) {
        isOtgShow = otgShow;
    }
}
