/*
 * Searches phone storage, and any mounted SD and OTG storage, for files and folders whose names
 * contain a keyword, ignoring case, and returns the matches sorted. loadInBackground lowercases
 * the keyword and runs searchDirectoryThreaded on each root. That method hands each top-level
 * entry to a thread pool, and each task walks deeper levels with the recursive searchDirectory,
 * adding hits to a shared synchronized list. A latch makes the caller wait for all top-level
 * tasks, and each start of the loader forces a fresh search.
 */
package app.loader;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import app.activity.StoragePaths;
import app.filemanager.util.FileInfoComparator;
import app.filemanager.util.Logger;
import app.filemanager.util.PrefsHelper;

import com.obdarel.filemanager.model.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SearchLoader extends AsyncTaskLoader<List<FileInfo>> {
    /**
     * Sized to the processor count. It is shut down after each root's tasks are queued and
     * recreated on the next call.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors());
    public String keyword;
    /**
     * Read once at construction from the file_is_show_hide preference, default false. When true,
     * hidden entries are included; when false, entries flagged isHideFile are dropped.
     */
    public boolean hideHidden;

    public SearchLoader(Context context, String keyword) {
        super(context);
        this.keyword = keyword;
        hideHidden = (Boolean) PrefsHelper.getInstance().getValue(
                "file_is_show_hide", Boolean.FALSE);
    }

    @Nullable
    @Override
    public List<FileInfo> loadInBackground() {
        // A null or empty keyword yields null rather than an empty list.
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }

        // Lowercased once here; searchDirectory compares against it without lowercasing again, so
        // it relies on this step. For example, Doc becomes doc and matches MyDocs.pdf.
        keyword = keyword.toLowerCase();
        List<FileInfo> result = new ArrayList<>(searchDirectoryThreaded(StoragePaths.getInstance().getPhonePath()));
        if (StoragePaths.getInstance().isSdMounted()) {
            result.addAll(searchDirectoryThreaded(StoragePaths.getInstance().getSdPath()));
        }
        if (StoragePaths.getInstance().isOtgMounted()) {
            result.addAll(searchDirectoryThreaded(StoragePaths.getInstance().getOtgPath()));
        }

        try {
            // If the sort fails, the error is logged and the results are returned in the order
            // they were collected.
            Collections.sort(result, FileInfoComparator.withSortType(0));
        } catch (Exception e) {
            Logger.error("loadInBackground sort exception: " + e.getMessage());
        }
        return result;
    }

    public final List<FileInfo> searchDirectoryThreaded(String rootPath) {
        // Synchronized because several pool threads add to it at once.
        final List<FileInfo> results = Collections.synchronizedList(new ArrayList<FileInfo>());

        File file = new File(rootPath);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    // Holds one count per top-level entry, and each task counts down when done. So
                    // await returns only after every entry and its subtree have been searched, and
                    // an empty directory gives a zero latch that returns at once.
                    final CountDownLatch latch = new CountDownLatch(files.length);
                    // Recreates the pool because the previous root's call shut it down, and a
                    // shut-down executor rejects new tasks.
                    if (executor.isShutdown()) {
                        executor = Executors.newFixedThreadPool(
                                Runtime.getRuntime().availableProcessors());
                    }
                    for (final File child : files) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                FileInfo info = FileInfo.fileObtain(child);
                                if (child.getName().toLowerCase().contains(keyword.toLowerCase())) {
                                    if (hideHidden) {
                                        results.add(info);
                                    } else {
                                        if (!info.isHideFile) {
                                            results.add(info);
                                        }
                                    }
                                }

                                // Subdirectories are searched depth-first on this same worker
                                // thread rather than being split further across the pool.
                                if (info.isDirectory) {
                                    results.addAll(searchDirectory(child.getAbsolutePath()));
                                }
                                latch.countDown();
                            }
                        });
                    }
                    // Shutdown lets queued tasks finish but accepts no new ones.
                    executor.shutdown();

                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Logger.debug("InterruptedException while searchFilesNextTask" + e);
                    }
                }
            } else {
                // A root that is a plain file is matched by its own name.
                if (file.getName().toLowerCase().contains(keyword.toLowerCase())) {
                    FileInfo info = FileInfo.fileObtain(file);
                    if (hideHidden) {
                        results.add(info);
                    } else {
                        if (!info.isHideFile) {
                            results.add(info);
                        }
                    }
                }
            }
        }

        return results;
    }

    /**
     * Single-threaded recursive walk run inside pool tasks. A directory's own match is added
     * before its contents, and directories for which listFiles returns null are skipped.
     */
    public final List<FileInfo> searchDirectory(String rootPath) {
        List<FileInfo> results = new ArrayList<>();

        File file = new File(rootPath);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        if (child.getName().toLowerCase().contains(keyword)) {
                            FileInfo info = FileInfo.fileObtain(child);
                            if (hideHidden) {
                                results.add(info);
                            } else {
                                if (!info.isHideFile) {
                                    results.add(info);
                                }
                            }
                        }

                        if (child.isDirectory()) {
                            results.addAll(searchDirectory(child.getAbsolutePath()));
                        }
                    }
                }
            } else {
                if (file.getName().toLowerCase().contains(keyword)) {
                    FileInfo info = FileInfo.fileObtain(file);
                    if (hideHidden) {
                        results.add(info);
                    } else {
                        if (!info.isHideFile) {
                            results.add(info);
                        }
                    }
                }
            }
        }

        return results;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // Forces a new load on every start, so no earlier result is reused.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }
}
