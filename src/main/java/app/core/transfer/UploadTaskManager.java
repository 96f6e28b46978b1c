/*
 * Tracks files received over HTTP uploads and copies each one into AppPaths.receiveDir. addTask
 * gives an upload a name not used by any task already listed, records it in an insertion-ordered
 * map, tells the single TaskChangeListener on the main thread, and then runs the copy at once on
 * the caller's thread through startTask. Each UploadTask copies its stream in 4096-byte chunks,
 * updates a percentage and reports state changes to a weakly held UploadListener through the
 * main-thread Handler. The task map is shared between request threads and readers, so every access
 * to it locks the map itself.
 */
package app.core.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.core.util.FileShareLog;
import app.core.util.FileUtils;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.yanzhenjie.andserver.http.multipart.MultipartFile;

public class UploadTaskManager {

    /**
     * Returns the one shared manager; the holder class creates it on the first call and the JVM's
     * class initialisation keeps that creation to a single instance across threads.
     */
    public static UploadTaskManager getInstance() {
        return SingletonHolder.getInstance();
    }

    private static class SingletonHolder {
        private static final UploadTaskManager instance = new UploadTaskManager();
        public static UploadTaskManager getInstance() {
            return instance;
        }
    }

    /**
     * Keyed by the unique file name, which is also the saved file's name; LinkedHashMap keeps
     * tasks in the order they were added.
     */
    private Map<String, UploadTask> mUploadTasks;
    private TaskChangeListener listener;
    /**
     * Main-looper handler, so TaskChangeListener callbacks run on the UI thread whatever thread
     * added the task.
     */
    private Handler handler;

    private UploadTaskManager() {
        mUploadTasks = new LinkedHashMap<>();
        handler = new Handler(Looper.getMainLooper());
    }

    // appends "(n)" before the extension until the name is not taken by another task
    private String uniqueFileName(String fileName) {
        // Uniqueness is checked only against current task keys, not against files already in the
        // receive folder; callers hold the map lock.
        if (!mUploadTasks.containsKey(fileName)) {
            return fileName;
        } else {
            // names without an extension get the counter at the end
            int dotIndex = fileName.lastIndexOf(".");
            // A name with no dot gets the counter at the end, e.g. "readme" becomes "readme(1)"; a
            // leading dot as in ".cfg" gives "(1).cfg".
            if (dotIndex < 0) {
                dotIndex = fileName.length();
            }
            fileName = new String(fileName.substring(0, dotIndex))
                    + new String(fileName.substring(dotIndex,
                    fileName.length()));

            // Tries counters from 1 upwards, e.g. with "a.txt" and "a(1).txt" taken, "a(2).txt" is
            // returned.
            for (int i = 1; i < Integer.MAX_VALUE; i++) {
                String tempName = "(" + i + ")";
                String tempFileName =
                        new String(fileName.substring(0, dotIndex))
                                + tempName
                                + new String(fileName
                                .substring(dotIndex,
                                        fileName.length()));
                if (!mUploadTasks.containsKey(tempFileName)) {
                    fileName = tempFileName;
                    break;
                }
            }
        }
        return fileName;
    }

    public void setListener(TaskChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is read when the posted runnable runs, so a removeListener call before then
     * drops the notification.
     */
    public void postChange(final UploadTask task, final boolean added) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onTaskChanged(task, added);
                }
            }
        });
    }

    /**
     * A null item returns false without creating a task; otherwise the added notice is posted
     * before the copy starts, and the return value is the copy's result.
     */
    public synchronized boolean addTask(Context context, MultipartFile item) {
        if (item == null) {
            return false;
        }

        String uniqueFileName;
        UploadTask task;
        // Name selection and insertion share one lock so two uploads with the same name cannot
        // both receive it.
        synchronized (mUploadTasks) {
            uniqueFileName = uniqueFileName(item.getFilename());

            task = new UploadTask(item, uniqueFileName);
            mUploadTasks.put(uniqueFileName, task);
        }

        postChange(task, true);

        return startTask(context, uniqueFileName);
    }

    /**
     * Only a task still in STATE_WAITING is started; an unknown name or an already started, failed
     * or finished task returns false.
     */
    public synchronized boolean startTask(Context context, String fileName) {
        UploadTask task;
        synchronized (mUploadTasks) {
            task = mUploadTasks.get(fileName);
        }
        if (task != null && task.getState() == UploadTask.STATE_WAITING) {
            return task.startUpload(context);
        }

        return false;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while uploads add tasks.
     */
    public List<UploadTask> getTasks() {
        List<UploadTask> tasks = new ArrayList<>();
        synchronized (mUploadTasks) {
            Iterator iter = mUploadTasks.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                tasks.add((UploadTask) entry.getValue());
            }
        }

        return tasks;
    }

    /**
     * Each task is disposed before removal, which sets its cancelled flag and drops its source and
     * callbacks.
     */
    public void clearTasks() {
        synchronized (mUploadTasks) {
            Iterator iterator = mUploadTasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, UploadTask> entry = (Map.Entry)iterator.next();
                UploadTask task = entry.getValue();
                task.dispose();
                iterator.remove();
            }
        }
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * Holds one upload's state, percent progress and weak links to its request and listener; state
     * moves from waiting to uploading, then to failed or finished.
     */
    public class UploadTask {
        public static final int STATE_WAITING = 0;
        public static final int STATE_UPLOADING = 1;
        public static final int STATE_UPLOADFAILED = 2;
        public static final int STATE_UPLOADFINISHED = 3;

        private int state;
        private int progress;
        private MultipartFile source;
        private WeakReference<UploadRequest> request;
        private WeakReference<UploadListener> listener;
        private boolean cancelled;
        private Handler handler;
        private String fileName;

        public UploadTask(MultipartFile source, String fileName) {
            state = STATE_WAITING;
            this.handler = new Handler(Looper.getMainLooper());
            this.source = source;
            this.fileName = fileName;
        }

        public String getFileName(){
            return this.fileName;
        }

        /**
         * Does nothing unless both a request and a listener were set and are still reachable; any
         * state other than waiting, uploading or failed is reported as onFinish.
         */
        private void notifyState(final int state) {

            if (listener != null && request != null) {
                final UploadListener l = listener.get();
                final UploadRequest r = request.get();
                if (l != null && r != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (state == STATE_WAITING) {
                                l.onStart(r);
                            } else if (state == STATE_UPLOADING) {
                                // progress is read when the runnable runs, so the value shown may
                                // be newer than the one at posting time.
                                l.onProgress(r, progress, getTotalSize());
                            } else if (state == STATE_UPLOADFAILED) {
                                l.onError(r, "Upload failed");
                            } else {
                                l.onFinish(r);
                            }
                        }
                    });
                }
            }
        }

        /**
         * null is ignored, so these setters cannot clear a reference; only dispose does that.
         */
        public void setRequest(UploadRequest request) {
            if (request != null) {
                this.request = new WeakReference<>(request);
            }
        }

        public void setListener(UploadListener listener) {
            if (listener != null) {
                this.listener = new WeakReference<>(listener);
            }
        }

        /**
         * Copies the source into the receive folder and returns true only when the file exists and
         * the byte count equals the declared size.
         */
        public synchronized boolean startUpload(Context context) {
            File saveFile = new File(AppPaths.receiveDir + File.separator +fileName);
            if (!(new File(AppPaths.receiveDir)).exists()) {
                FileUtils.makeDirs(AppPaths.receiveDir);
            }
            // Names that resolve outside the receive folder, such as "../x", are rejected before
            // any file is opened, and listeners get a failure.
            if (!isInsideDir(new File(AppPaths.receiveDir), saveFile)) {
                FileShareLog.error("UploadTaskManager.startUpload() invalid file name: " + fileName);
                state = STATE_UPLOADFAILED;
                notifyState(state);
                return false;
            }

            long total = 0;

            int readLen = 4096;
            InputStream is = null;
            FileOutputStream fos = null;
            byte[] bytes = new byte[readLen];

            try {
                // The output file is created before the input stream is opened, so a failure in
                // getStream can leave an empty file behind.
                fos = new FileOutputStream(saveFile);
                is = source.getStream();
                state = STATE_UPLOADING;

                int len = 0;
                while ((len = is.read(bytes)) != -1) {
                    // The check follows a read, so the chunk just read is not written once cancel
                    // has been called.
                    if (cancelled) {
                        break;
                    }
                    fos.write(bytes, 0, len);
                    fos.flush();
                    total += len;
                    // Integer percent of the declared size, e.g. 8192 of 10000 bytes gives (int)
                    // 81.92 = 81.
                    progress = (int) ((total / (float) source.getSize()) * 100);
                    notifyState(state);
                    FileShareLog.debug("Upload progress:" + progress);
                }
            } catch (Exception e) {
                FileShareLog.error("UploadTaskManager.startUpload() Error1: " + e.getCause());
                state = STATE_UPLOADFAILED;
                notifyState(state);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        FileShareLog.error("UploadTaskManager.startUpload() Error2: " + e.getCause());
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        FileShareLog.error("UploadTaskManager.startUpload() Error3: " + e.getCause());
                    }
                }
            }

            // Otherwise false is returned without changing the state here; on success the media
            // scanner is told about the new file.
            if (saveFile.exists() && total == source.getSize()) {
                state = STATE_UPLOADFINISHED;
                notifyState(state);
                FileUtils.scanFile(context, saveFile.getAbsolutePath());

                return true;
            } else {
                return false;
            }
        }

        /**
         * Compares canonical paths, so ".." segments are resolved before the prefix test; an
         * IOException counts as outside.
         */
        private boolean isInsideDir(File dir, File file) {
            try {
                String dirPath = dir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Adding the separator keeps a sibling such as "/recv2/x" from matching the folder
                // "/recv".
                String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
                return filePath.startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }

        public int getProgress() {
            return progress;
        }

        public int getState() {
            return state;
        }

        public String getFileLabel() {
            return fileName;
        }

        public long getTotalSize() {
            return source != null ? source.getSize() : 0;
        }

        /**
         * Sets the flag the copy loop checks after each read; the state becomes failed at once,
         * without a listener callback.
         */
        public void cancel() {
            this.cancelled = true;
            state = STATE_UPLOADFAILED;
        }

        /**
         * Resets the task to waiting with no source, so getTotalSize reports 0 afterwards;
         * clearTasks also drops it from the map.
         */
        public void dispose() {
            cancel();
            source = null;
            state = STATE_WAITING;
            listener = null;
            request = null;
        }
    }

    // callback of upload task
    public interface UploadListener {
        void onStart(UploadRequest request);

        void onFinish(UploadRequest request);

        /**
         * Receives the percent progress and, as the last argument, the byte size from
         * getTotalSize.
         */
        void onProgress(UploadRequest request, int progress, long totoal);

        void onError(UploadRequest request, String errMsg);
    }

    // upload request
    public interface UploadRequest {
        String getId();
    }

    /**
     * Called on the main thread; added is true when addTask registers a task.
     */
    public interface TaskChangeListener {
        void onTaskChanged(UploadTask task, boolean added);
    }
}
