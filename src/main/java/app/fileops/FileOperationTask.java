/*
 * Runs one file operation on a background task, chosen by the integer type in its parameters:
 * creating a folder, copying, moving, deleting, compressing or extracting archives, adding or
 * removing favorite rows stored through LitePal, renaming, or building a list of detail rows.
 * doInBackground stores the type and the file list in fields that the operation methods read. It
 * then calls one method and packs that method's int code or data into a FileOpResult. Copy and
 * move stream bytes through FileChannels and publish ProgressInfo values, which onProgressUpdate
 * forwards to the TaskListener. Created paths are collected with OperationRecorder.record and
 * flushed with commit, both at the end of successful operations and from cancel. Folder creation,
 * rename and detail building report some errors at once through callback.onFinished rather than
 * through the returned result.
 */
package app.fileops;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.archive.ArchiveExtractor;
import app.activity.DrmManager;
import app.activity.MediaStoreHelper;
import app.activity.StoragePaths;
import app.activity.ops.MediaScanner;
import app.activity.ops.OperationRecorder;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.FileUtils;
import app.filemanager.util.Logger;

import com.obdarel.filemanager.model.Favorite_FILE;
import com.obdarel.filemanager.model.FileDetailInfo;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.task.ProgressInfo;
import com.obdarel.filemanager.task.UITask;
import com.tcl.tct.filemanager.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;

/**
 * Holds the state of one run. fileInfos and taskType are set by doInBackground and read by the
 * operation methods. archiver is assigned only while compressing or extracting, so that cancel can
 * stop it.
 */
public class FileOperationTask
        extends UITask<FileOpParams, ProgressInfo, FileOpResult> {

    /**
     * Source entries for the current run. Several operations use only element 0 to decide the
     * source parent, the archive to extract or the file whose details are shown.
     */
    public List<FileInfo> fileInfos;
    /**
     * Formats floored percentages with no fraction digits so the text can be parsed back with
     * Integer.parseInt; for example floor(37.9) is 37.0, which formats as "37" and parses to 37.
     */
    public DecimalFormat percentFormat = new DecimalFormat("0");
    public Context context;
    public TaskListener callback;
    public ArchiveExtractor archiver;
    /**
     * Read and written only through isPaused and setPaused.
     */
    public boolean paused;
    /**
     * Shared by the scanner and the recorder built in the constructor, and used directly by
     * renameFile to scan the old and new paths.
     */
    public MediaStoreHelper mediaNotifier;
    public MediaScanner mediaScanner;
    /**
     * Collects created or changed paths through record. Nothing is flushed until commit runs,
     * either at the end of an operation or from cancel.
     */
    public OperationRecorder operationRecorder;
    /**
     * Copied from the parameters at the start of doInBackground and returned by getTaskType; it is
     * 0 until the task runs.
     */
    public int taskType;

    /**
     * Builds the MediaStoreHelper first because both the MediaScanner and the OperationRecorder
     * wrap that same instance.
     */
    public FileOperationTask(Context context, TaskListener callback) {
        this.context = context;
        this.callback = callback;
        this.mediaNotifier = new MediaStoreHelper(context);
        this.mediaScanner = new MediaScanner(mediaNotifier);
        this.operationRecorder = new OperationRecorder(mediaNotifier);
    }

    /**
     * Stops a running archiver first so extraction or compression halts, then commits the recorder
     * so paths recorded before the cancel are still flushed, and only then delegates to the base
     * cancel. Both checks allow cancel to be called before any operation has set these fields.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (archiver != null) {
            archiver.cancel();
        }
        if (operationRecorder != null) {
            operationRecorder.commit();
        }
        return super.cancel(mayInterruptIfRunning);
    }

    /**
     * Only args[0] is used. The result is created from the type before dispatch, so an unknown
     * type still returns a typed result with nothing else set. For types 4, 14, 19 and 16 no code
     * is assigned here; those methods report failures through the callback instead.
     */
    @Override
    public FileOpResult doInBackground(FileOpParams... args) {
        FileOpParams params = args[0];
        taskType = params.type;
        fileInfos = params.files;
        FileOpResult result = FileOpResult.ofType(taskType);
        switch (taskType) {
            case 4:
                // message is the new folder name and title is its parent directory; the same
                // message is echoed back in the result.
                createFolder(params.message, params.title);
                result.setMessage(params.message);
                break;
            case 10:
                // title is the destination directory and flag is passed as isMove, which changes
                // the success code returned.
                result.code = copyFiles(params.title, params.flag);
                break;
            case 9:
                result.code = cutFiles(params.title, params.flag);
                break;
            case 11:
                result.code = deleteFiles();
                break;
            case 13:
                result.code = extractArchive(params.title);
                break;
            case 14:
                addFavorites();
                break;
            case 19:
                removeFavorites();
                break;
            case 15:
                // The detail rows describe only the first entry, but the result also carries a
                // copy of the whole file list so later changes to fileInfos do not affect it.
                List<FileDetailInfo> details = buildDetailInfo();
                result.setDetails(details);
                result.setFiles(new ArrayList<>(fileInfos));
                break;
            case 12:
                // params.path is passed as the archive name and params.title as the destination
                // directory, matching the compressFiles(name, target) parameter order.
                result.code = compressFiles(params.path, params.title);
                break;
            case 16:
                // Only the first entry is renamed; message holds the new file name.
                renameFile(params.message, fileInfos.get(0).filePath);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Saves a favorite row for each entry not already present. Progress is published only for
     * batches of 50 or more: a start event, then one event per newly saved row. Cancelling stops
     * the loop and keeps the rows saved so far.
     */
    public final void addFavorites() {
        int count = 0;
        int total = fileInfos.size();
        if (total >= 50) {
            publishProgress(new ProgressInfo(0, 0, 14));
        }
        for (FileInfo info : fileInfos) {
            if (isCancelled()) {
                return;
            }
            Favorite_FILE task = new Favorite_FILE(info.filePath);
            // Looks up existing rows whose _data matches this path with a LIKE comparison, using
            // the path itself as the pattern.
            List<Favorite_FILE> lists = LitePal.where("_data like ?", info.filePath).find(Favorite_FILE.class);
            // Relies on Favorite_FILE equality against the rows just found. count advances only
            // for new saves, so with 60 entries of which 10 already exist the last event reads
            // 50/60.
            if (!lists.contains(task)) {
                task.save();
                count++;
                if (total >= 50) {
                    publishProgress(new ProgressInfo(count, total, FileUtils.getFileName(info.filePath), 14, "" + count, "" + total));
                }
            }
        }
    }

    /**
     * Turns the entries into files with FileUtils.toDeletableFiles and deletes them one by one.
     * Each file's favorite rows are removed first, then the file is deleted locally or, failing
     * that, through the provider, and a media scan follows each successful delete. Returns -25
     * when entries exist but none are deletable, -7 on cancel and 0 otherwise.
     */
    public final int deleteFiles() {
        int count = 0;
        publishProgress(new ProgressInfo(0, 0, 11));
        List<File> targets = FileUtils.toDeletableFiles(fileInfos);
        int total = targets.size();
        // Checks entries against deletable targets, so an empty request is not an error and simply
        // returns 0 after the start event.
        if (fileInfos.size() > 0 && targets.size() == 0) {
            return -25;
        }
        Logger.error("delete file size : " + total);
        for (File file : targets) {
            // Files deleted before the cancel stay deleted and are not restored.
            if (isCancelled())
                return -7;
            // Favorite rows are removed before the delete is tried, so they disappear even if both
            // delete paths fail.
            LitePal.deleteAll(Favorite_FILE.class, "_data like ?", file.getAbsolutePath());
            // The local delete is tried first and the provider delete only as a fallback; finish
            // is called after each scan, so every file is scanned on its own.
            if (FileUtils.deleteLocal(file)) {
                mediaScanner.scan(file.getAbsolutePath());
                mediaScanner.finish();
            } else {
                if (FileUtils.deleteViaProvider(context, file)) {
                    mediaScanner.scan(file.getAbsolutePath());
                    mediaScanner.finish();
                }
            }
            // Counts attempts rather than successes, so a file that could not be deleted still
            // advances the progress.
            count++;
            // Per-file progress is published only for 20 or more targets; smaller batches see only
            // the initial event.
            if (total >= 20) {
                publishProgress(new ProgressInfo(count, total, file.getName(), 11, "" + count, "" + total));
            }
        }
        // Returns 0 even when some files could not be removed by either method.
        return 0;
    }

    /**
     * Copies every entry into target while keeping a running byte total across files for progress.
     * Directories are created through folderMap rather than copied, and files stream in 4 KB
     * chunks. Returns -8 for no input, -5 for an invalid target, -7 on cancel, -14 for an
     * unresolvable, unmounted or unreadable destination or an I/O error, and -100 when a directory
     * cannot be created. On success it commits the recorder and returns -8 when isMove is set, 0
     * otherwise.
     */
    public final int copyFiles(String target, boolean isMove) {
        long totalSize = 0l;
        long finishedSize = 0l;
        publishProgress(new ProgressInfo(0, 0, 10));
        List<File> targets = FileUtils.toFileList(fileInfos);
        Logger.error("copy file size : " + targets.size());
        if (targets.size() == 0) {
            return -8;
        }
        if (!FileUtils.isValidTarget(targets, target)) {
            return -5;
        }
        // The total is computed from fileInfos, not from the expanded target list, and serves as
        // the 100 % denominator for every progress event below.
        totalSize = FileUtils.computeTotalSize(fileInfos);
        String totalSizeString = FileUtils.formatSize(totalSize);
        // Maps source directories to their destination directories. Seeding it with the first
        // item's parent mapped to target makes top-level items resolve directly into target, and
        // mappings added for created directories let their children resolve beneath them.
        HashMap<String, String> folderMap = new HashMap<String, String>();
        if (!targets.isEmpty()) {
            folderMap.put(targets.get(0).getParent(), target);
        }
        for (File file : targets) {
            if (isCancelled()) {
                return -7;
            }
            // A null destination ends the whole copy with -14; files already copied stay in place
            // and the recorder is not committed here.
            File dest = FileUtils.resolveTarget(folderMap, file, target);
            if (dest == null) {
                Logger.error("copy files failed because of target null");
                return -14;
            }
            // Volume availability is checked before every item, so a volume unmounted partway
            // through stops the copy at the next item.
            StoragePaths pathsInstance = StoragePaths.getInstance();
            if (pathsInstance != null && !pathsInstance.isAvailable(pathsInstance.findVolume(dest.getAbsolutePath()))) {
                Logger.error("copy files failed because of storage unmounted");
                return -14;
            }
            if (file.isDirectory()) {
                // When the plain directory creation fails, the permission-based fallback is tried
                // and its mapping is added explicitly so later children still resolve. The
                // continue skips the byte copy for directories.
                if (FileUtils.createDirectory(folderMap, file, dest)) {
                    operationRecorder.record(dest.getAbsolutePath());
                } else {
                    Logger.error("FileUtils.mkdir false,fileName: " + dest.getAbsolutePath());
                    if (FileUtils.createDirWithPermission(context, dest)) {
                        folderMap.put(file.getAbsolutePath(), dest.getAbsolutePath());
                        operationRecorder.record(dest.getAbsolutePath());
                    } else {
                        return -100;
                    }
                }
                continue;
            }
            // Any exception from canRead is logged and treated as unreadable, which ends the copy
            // with -14.
            boolean readable = false;
            try {
                readable = file.canRead();
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
            if (!readable) {
                Logger.error("copy files failed because of file can not readable");
                return -14;
            }
            FileInputStream is = null;
            FileOutputStream os = null;
            FileChannel fileInChannel = null;
            FileChannel fileOutChannel = null;
            try {
                long bytesWritten = 0l;
                long lastProgressWritten = 0l;
                is = new FileInputStream(file);
                os = new FileOutputStream(dest);
                fileOutChannel = os.getChannel();
                fileInChannel = is.getChannel();
                ByteBuffer buffer = ByteBuffer.allocate(4096);

                int currentProgress = 0;
                int i = 0;
                Logger.errorWithTag("fileOperateTask", "copy start");
                // Each pass flips the buffer so write sends only the bytes just read, and clears
                // it afterwards so the next read refills it from the start.
                while (fileInChannel.read(buffer) != -1) {
                    buffer.flip();
                    bytesWritten += fileOutChannel.write(buffer);
                    // Running total across all files, not just the current one, so the percentage
                    // reflects the whole batch.
                    long currentWritten = (bytesWritten + finishedSize);
                    // progress is reported at most once per written megabyte
                    if (currentWritten - lastProgressWritten > 1048576L) {
                        String currentSize = FileUtils.formatSize(currentWritten);
                        if (totalSize > 0) {
                            // For example, with totalSize 10485760 and currentWritten 3200000 the
                            // ratio is 30.5, which floors to 30.
                            int currentProgressTmp = Integer.parseInt(percentFormat.format(Math.floor(currentWritten * 100.0 / totalSize)));
                            Logger.errorWithTag("fileOperateTask.currentProgress", "" + currentProgressTmp);
                            // i counts consecutive events with the same percentage and is reset
                            // whenever the percentage changes.
                            if (currentProgressTmp == currentProgress) {
                                // an unchanged percentage is repeated at most nine times in a row
                                if (i <= 8) {
                                    publishProgress(new ProgressInfo(currentProgressTmp, 100, file.getName(), 10, currentSize, totalSizeString));
                                    i++;
                                }
                            } else {
                                publishProgress(new ProgressInfo(currentProgressTmp, 100, file.getName(), 10, currentSize, totalSizeString));
                                i = 0;
                            }
                            currentProgress = currentProgressTmp;
                        }
                        // Moved forward only when the 1 MB threshold is crossed, so the next event
                        // needs another full megabyte.
                        lastProgressWritten = currentWritten;
                    }
                    buffer.clear();
                }
                // Advances by the source length rather than by bytesWritten. With files of 4 MB
                // and 6 MB, the event after the first file reports 40.
                finishedSize += file.length();
                String currentSize = FileUtils.formatSize(finishedSize);
                if (totalSize > 0) {
                    currentProgress = Integer.parseInt(percentFormat.format(Math.floor(finishedSize * 100.0 / totalSize)));
                    publishProgress(new ProgressInfo(currentProgress, 100, file.getName(), 10, currentSize, totalSizeString));
                }

                os.flush();
                // A destination is recorded only after its copy finished and flushed. An
                // IOException deletes the partial destination and stops the copy with -14.
                operationRecorder.record(dest.getAbsolutePath());
            } catch (IOException e) {
                Logger.errorWithTag("fileOperateTask.IOException", e.getMessage());
                // The partial destination is deleted only when the output stream was opened; a
                // failure while opening the input leaves dest untouched.
                if (os != null) {
                    dest.delete();
                }
                return -14;
            } finally {
                // Each close sits in its own try so that one failure does not prevent the
                // remaining streams and channels from being closed.
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        Logger.errorWithTag("fileOperateTask.Exception", e.getMessage());
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }

                if (fileOutChannel != null) {
                    try {
                        fileOutChannel.close();
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
                if (fileInChannel != null) {
                    try {
                        fileInChannel.close();
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            }
        }
        // Reached only when every item succeeds; early returns leave recorded paths uncommitted
        // unless cancel later commits them.
        operationRecorder.commit();
        return isMove ? -8 : 0;
    }

    /**
     * Moves entries to target. Same-storage files are renamed first, while cross-storage files, or
     * files whose rename fails, are copied and then removed with updateMediaStore. Directories are
     * created at the destination and collected in deleteDirs, and they are removed only after all
     * files have been handled. Return codes match copyFiles, with the addition of -12 when target
     * is the first entry's own parent.
     */
    public final int cutFiles(String target, boolean isMove) {
        long totalSize = 0l;
        long finishedSize = 0l;
        publishProgress(new ProgressInfo(0, 0, 10));
        List<File> targets = FileUtils.toFileList(fileInfos);
        Logger.error("copy file size : " + targets.size());
        if (targets.size() == 0) {
            return -8;
        }
        // Only the first entry's parent is compared with target, so moving into the folder the
        // first item already sits in returns -12 before anything is touched.
        String src = fileInfos.get(0).filePath;
        String srcPar = new File(src).getParent();
        if (target.equals(srcPar)) {
            return -12;
        }
        if (!FileUtils.isValidTarget(targets, target)) {
            return -5;
        }
        int currentProgres = 0;
        totalSize = FileUtils.computeTotalSize(fileInfos);
        String totalSizeString = FileUtils.formatSize(totalSize);
        // Directories are inserted at the head, so they end up in reverse visit order. If parents
        // are visited before their children, the children are removed first.
        List<File> deleteDirs = new LinkedList<File>();
        HashMap<String, String> folderMap = new HashMap<String, String>();
        if (!targets.isEmpty()) {
            folderMap.put(targets.get(0).getParent(), target);
        }
        for (File file : targets) {
            if (isCancelled()) {
                return -7;
            }
            File dest = FileUtils.resolveTarget(folderMap, file, target);
            if (dest == null) {
                Logger.error("cut files failed because of target null");
                return -14;
            }
            StoragePaths pathsInstance = StoragePaths.getInstance();
            if (pathsInstance != null && !pathsInstance.isAvailable(pathsInstance.findVolume(dest.getAbsolutePath()))) {
                Logger.error("cut files failed because of storage unmounted");
                return -14;
            }
            if (file.isDirectory()) {
                if (FileUtils.createDirectory(folderMap, file, dest)) {
                    // The source directory is queued for removal only after its destination
                    // exists; the same happens in the permission fallback below.
                    deleteDirs.add(0, file);
                    operationRecorder.record(dest.getAbsolutePath());
                } else {
                    boolean isSuccess = FileUtils.createDirWithPermission(context, dest);
                    if (isSuccess) {
                        folderMap.put(file.getAbsolutePath(), dest.getAbsolutePath());
                        deleteDirs.add(0, file);
                        operationRecorder.record(dest.getAbsolutePath());
                    } else {
                        return -100;
                    }
                }
            } else {
                // Unlike copyFiles, canRead is called here without a try block.
                boolean readable = file.canRead();
                if (!readable) {
                    Logger.error("cut files failed because of file can not readable");
                    return -14;
                }

                // Both storage types are derived from the first entry and the target, so the
                // copy-or-rename choice is the same for every file in the batch.
                int sourceStorageType = getStorageType(fileInfos.get(0).filePath);
                int targetStorageType = getStorageType(target);
                BufferedOutputStream bos = null;
                // across different storages the file is copied and the source deleted afterwards
                if (sourceStorageType != targetStorageType) {
                    FileInputStream is = null;
                    FileOutputStream os = null;
                    FileChannel fileInChannel = null;
                    FileChannel fileOutChannel = null;
                    try {
                        long bytesWritten = 0l;
                        long lastProgressWritten = 0l;
                        is = new FileInputStream(file);
                        os = new FileOutputStream(dest);
                        // The buffered stream wraps os but receives no writes, since the bytes go
                        // through the channel; it is closed first in the finally block.
                        bos = new BufferedOutputStream(os);
                        fileOutChannel = os.getChannel();
                        fileInChannel = is.getChannel();
                        ByteBuffer buffer = ByteBuffer.allocate(4096);
                        while (fileInChannel.read(buffer) != -1) {
                            buffer.flip();
                            bytesWritten += fileOutChannel.write(buffer);
                            long currentWritten = (bytesWritten + finishedSize);
                            if (currentWritten - lastProgressWritten > 1048576L) {
                                lastProgressWritten = currentWritten;
                                String currentSize = FileUtils.formatSize(currentWritten);
                                if (totalSize > 0) {
                                    currentProgres = Integer.parseInt(percentFormat.format(Math.floor(currentWritten * 100.0 / totalSize)));
                                    publishProgress(new ProgressInfo(currentProgres, 100, file.getName(), 10, currentSize, totalSizeString));
                                }
                            }
                            buffer.clear();
                        }
                        finishedSize += file.length();
                        String currentSize = FileUtils.formatSize(finishedSize);
                        if (totalSize > 0) {
                            currentProgres = Integer.parseInt(percentFormat.format(Math.floor(finishedSize * 100.0 / totalSize)));
                            publishProgress(new ProgressInfo(currentProgres, 100, file.getName(), 10, currentSize, totalSizeString));
                        }
                        os.flush();
                        operationRecorder.record(dest.getAbsolutePath());
                        // Removes and rescans the source only after the destination copy has been
                        // flushed and recorded.
                        updateMediaStore(context, file);
                    } catch (IOException e) {
                        Logger.error(e.getMessage());
                        if (os != null) {
                            dest.delete();
                        }
                        return -14;
                    } finally {
                        // All closes share one try, so an exception from an earlier close skips
                        // the later ones.
                        try {
                            if (bos != null) {
                                bos.close();
                            }
                            if (os != null) {
                                os.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                            if (fileOutChannel != null) {
                                fileOutChannel.close();
                            }
                            if (fileInChannel != null) {
                                fileInChannel.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Same storage: a rename moves the file without copying bytes, and progress
                    // advances by the destination length.
                    boolean isSuccess = file.renameTo(dest);
                    if (isSuccess) {
                        finishedSize += dest.length();
                        String currentSize = FileUtils.formatSize(finishedSize);
                        if (totalSize > 0) {
                            currentProgres = Integer.parseInt(percentFormat.format(Math.floor(finishedSize * 100.0 / totalSize)));
                            publishProgress(new ProgressInfo(currentProgres, 100, file.getName(), 10, currentSize, totalSizeString));
                        }
                        operationRecorder.record(dest.getAbsolutePath());
                        // Passes the original source path, which after a successful rename no
                        // longer names the moved file.
                        updateMediaStore(context, file);
                    } else {
                        // Rename failed on the same storage, so the same chunked copy used for
                        // cross-storage moves is used as a fallback.
                        FileInputStream is = null;
                        FileOutputStream os = null;
                        FileChannel fileInChannel = null;
                        FileChannel fileOutChannel = null;
                        try {
                            long bytesWritten = 0l;
                            long lastProgressWritten = 0l;
                            is = new FileInputStream(file);
                            os = new FileOutputStream(dest);
                            bos = new BufferedOutputStream(os);
                            fileOutChannel = os.getChannel();
                            fileInChannel = is.getChannel();
                            ByteBuffer buffer = ByteBuffer.allocate(4096);
                            while (fileInChannel.read(buffer) != -1) {
                                buffer.flip();
                                bytesWritten += fileOutChannel.write(buffer);
                                long currentWritten = (bytesWritten + finishedSize);
                                if (currentWritten - lastProgressWritten > 1048576L) {
                                    lastProgressWritten = currentWritten;
                                    String currentSize = FileUtils.formatSize(currentWritten);
                                    if (totalSize > 0) {
                                        currentProgres = Integer.parseInt(percentFormat.format(Math.floor(currentWritten * 100.0 / totalSize)));
                                        publishProgress(new ProgressInfo(currentProgres, 100, file.getName(), 10, currentSize, totalSizeString));
                                    }
                                }
                                buffer.clear();
                            }
                            finishedSize += file.length();
                            String currentSize = FileUtils.formatSize(finishedSize);
                            if (totalSize > 0) {
                                currentProgres = Integer.parseInt(percentFormat.format(Math.floor(finishedSize * 100.0 / totalSize)));
                                publishProgress(new ProgressInfo(currentProgres, 100, file.getName(), 10, currentSize, totalSizeString));
                            }
                            os.flush();
                            operationRecorder.record(dest.getAbsolutePath());
                            updateMediaStore(context, file);
                        } catch (IOException e) {
                            Logger.error(e.getMessage());
                            if (os != null) {
                                dest.delete();
                            }
                            return -14;
                        } finally {
                            try {
                                if (bos != null) {
                                    bos.close();
                                }
                                if (os != null) {
                                    os.close();
                                }
                                if (is != null) {
                                    is.close();
                                }
                                if (fileOutChannel != null) {
                                    fileOutChannel.close();
                                }
                                if (fileInChannel != null) {
                                    fileInChannel.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // Source directories are removed only after every file has been moved, so they are handled
        // once their contents are gone.
        if (deleteDirs != null && deleteDirs.size() > 0) {
            for (int i = 0; i < deleteDirs.size(); i++) {
                updateMediaStore(context, deleteDirs.get(i));
            }
        }
        operationRecorder.commit();
        return isMove ? -8 : 0;
    }

    /**
     * Builds parent/name, validates only the final name component, and creates the directory with
     * mkdirs, falling back to createDirWithPermission. On success it records the new path and any
     * sibling whose name starts with name, then commits. Validation errors, an existing path (-4)
     * and a failed creation (-25) go to callback.onFinished.
     */
    public final void createFolder(String name, String parent) {
        int errorCode = 0;
        String path = parent + File.separator + name;
        errorCode = FileUtils.validateFileName(FileUtils.getFileName(path));
        if (errorCode < 0) {
            // Reported through the callback; doInBackground still returns its own result for type
            // 4 afterwards.
            callback.onFinished(FileOpResult.ofCode(errorCode));
            return;
        }

        File parentFile = new File(path);
        if (parentFile.exists()) {
            callback.onFinished(FileOpResult.ofCodeAndText(-4, name));
        } else {
            // mkdirs also creates any missing parent directories.
            boolean createStatus = parentFile.mkdirs();
            if (createStatus) {
                operationRecorder.record(path);
                File createParent = parentFile.getParentFile();
                if (createParent != null && createParent.exists()) {
                    // Records siblings whose names extend the new name. Creating "Photos" would
                    // also record "Photos 2" or "Photos_old" already present in the same parent.
                    File[] list = createParent.listFiles(new NamePrefixFilter(name));
                    if (list != null && list.length > 0) {
                        for (File subFile : list) {
                            operationRecorder.record(subFile.getAbsolutePath());
                        }
                    }
                }
                operationRecorder.commit();
            } else {
                if (FileUtils.createDirWithPermission(context, parentFile)) {
                    operationRecorder.record(path);
                    File createParent = parentFile.getParentFile();
                    if (createParent != null && createParent.exists()) {
                        File[] list = createParent.listFiles(new NamePrefixFilter(name));
                        if (list != null && list.length > 0) {
                            for (File subFile : list) {
                                operationRecorder.record(subFile.getAbsolutePath());
                            }
                        }
                    }
                    operationRecorder.commit();
                } else {
                    callback.onFinished(FileOpResult.ofCodeAndText(-25, name));
                }
            }
        }
    }

    /**
     * Non-static inner filter that accepts names starting with prefix but not equal to it. With
     * prefix "a", "a" is rejected while "ab" and "a.txt" are accepted.
     */
    public class NamePrefixFilter implements FileFilter {
        public String prefix;

        public NamePrefixFilter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            return name.startsWith(prefix) && !name.equals(prefix);
        }
    }

    /**
     * Deletes the favorite rows matching each path without checking whether the files exist.
     * Progress events are sent only for 50 or more entries, and unlike addFavorites no start event
     * is published.
     */
    public final void removeFavorites() {
        int count = 0;
        int total = fileInfos.size();
        for (FileInfo info : fileInfos) {
            if (isCancelled()) {
                return;
            }
            LitePal.deleteAll(Favorite_FILE.class, "_data like ?", info.filePath);
            count++;
            if (total >= 50) {
                publishProgress(new ProgressInfo(count, total, FileUtils.getFileName(info.filePath), 19, "" + count, "" + total));
            }
        }
    }

    /**
     * Builds a unique name.zip under target, rejects names longer than 254 UTF-8 bytes with -21,
     * and gathers the entries into a zip archiver kept in the archiver field so cancel can reach
     * it. Returns -5 for an invalid target, -1 when collecting fails and -24 when canCompress is
     * false; otherwise it records and commits the archive path and returns 0.
     */
    public final int compressFiles(String name, String target) {
        int ret = 0;
        publishProgress(new ProgressInfo(0, 0, 12));
        List<File> targets = FileUtils.toFileList(fileInfos);
        Logger.debug("compress file size : " + targets.size());
        if (!FileUtils.isValidTarget(targets, target)) {
            ret = -5;
            return ret;
        }
        File dest = new File(target + File.separator + name + ".zip");
        // When makeUnique returns null or an empty name, the block is skipped and 0 is returned
        // with nothing compressed or recorded.
        dest = FileUtils.makeUnique(dest);
        if (dest != null && !TextUtils.isEmpty(dest.getName())) {
            // The limit counts bytes rather than characters: 100 characters of three bytes each
            // plus ".zip" makes 304 bytes, which is rejected.
            byte[] bytes = dest.getName().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 254) {
                return -21;
            }
            archiver = ArchiveExtractor.create(context, 1);
            boolean result = archiver.collectFiles(fileInfos, dest.getAbsolutePath());
            if (!result) {
                return -1;
            }
            // Converts byte counts to a floored percentage out of 100, with formatted sizes as the
            // text values.
            archiver.setCompletionListener(new ArchiveExtractor.CompletionListener() {
                @Override
                public void onComplete(File destination, long finished, long total) {
                    publishProgress(new ProgressInfo(Integer.parseInt(percentFormat.format(Math.floor(finished * 100.0 / total))),
                            100, destination.getName(), 12, FileUtils.formatSize(finished), FileUtils.formatSize(total)));
                }
            });
            // The archive path is recorded and committed only when canCompress returns true.
            boolean canCompress = archiver.canCompress();
            if (!canCompress) {
                return -24;
            }

            operationRecorder.record(dest.getAbsolutePath());
            operationRecorder.commit();
        }
        return ret;
    }

    /**
     * Extracts the first entry into a new, uniquely named folder under target that is named after
     * the archive's base name. The archiver kind is picked from the extension (zip 1, tar 2, rar
     * 3, case-insensitive). Returns -24 for no input, a refused archive or a failed extraction, -5
     * for an invalid target, -1 for a missing or other extension and -100 when the folder cannot
     * be created.
     */
    public final int extractArchive(String target) {
        int ret = 0;
        publishProgress(new ProgressInfo(0, 0, 13));
        List<File> targets = FileUtils.toFileList(fileInfos);
        if (fileInfos == null || fileInfos.size() == 0) {
            return -24;
        }
        if (!FileUtils.isValidTarget(targets, target)) {
            ret = -5;
            return ret;
        }
        File src = new File(fileInfos.get(0).filePath);
        String extension = FileUtils.getExtension(src.getName());
        if (TextUtils.isEmpty(extension)) {
            return -1;
        }
        if (extension.equalsIgnoreCase("zip")) {
            archiver = ArchiveExtractor.create(context, 1);
        } else if (extension.equalsIgnoreCase("tar")) {
            archiver = ArchiveExtractor.create(context, 2);
        } else if (extension.equalsIgnoreCase("rar")) {
            archiver = ArchiveExtractor.create(context, 3);
        } else {
            return -1;
        }
        // Every reported destination is recorded as it arrives, so partially extracted entries are
        // already known to the recorder when cancel commits.
        archiver.setProgressListener(new ArchiveExtractor.ProgressListener() {
            @Override
            public void onProgress(int type, File destination, long finished, long total) {
                operationRecorder.record(destination.getAbsolutePath());
                if (total > 0) {
                    // rar progress is reported as a count of entries instead of bytes
                    if (type == 3) {
                        // For rar both numbers are cast to int and shown directly, so 7 of 20
                        // entries reads 7/20.
                        publishProgress(new ProgressInfo((int) finished, (int) total, destination.getName(), 13, "" + finished, "" + total));
                    } else {
                        publishProgress(new ProgressInfo(Integer.parseInt(percentFormat.format(Math.floor(finished * 100.0 / total))),
                                100, destination.getName(), 13, FileUtils.formatSize(finished), FileUtils.formatSize(total)));
                    }
                }
            }
        });

        // Checked before the destination folder is created, so a refused archive leaves nothing on
        // disk.
        boolean supported = archiver.canHandle(src.getAbsolutePath());
        if (!supported) {
            return -24;
        }
        // The destination is target plus the archive's base name, and makeUnique supplies another
        // name when that path already exists.
        File destination = new File(target + File.separator + FileUtils.getBaseName(src.getAbsolutePath()));
        destination = FileUtils.makeUnique(destination);
        if (destination != null) {
            boolean mkdirs = destination.mkdirs();
            if (mkdirs) {
                operationRecorder.record(destination.getAbsolutePath());
            } else {
                if (FileUtils.createDirWithPermission(context, destination)) {
                    operationRecorder.record(destination.getAbsolutePath());
                } else {
                    return -100;
                }
            }
            // A trailing separator is appended to the destination path passed to extract.
            boolean success = archiver.extract(src.getAbsolutePath(), destination.getAbsolutePath() + File.separator);
            if (!success) {
                return -24;
            }
            // The folder is recorded again after extraction, then everything collected, including
            // the listener's entries, is committed.
            operationRecorder.record(destination.getAbsolutePath());
            operationRecorder.commit();
        }
        return ret;
    }

    /**
     * Produces rows in a fixed order: name, size, parent path, modification time and permission,
     * followed by DRM rows when the first entry is flagged as DRM. With no entries it reports -25
     * through the callback and returns an empty list.
     */
    public final List<FileDetailInfo> buildDetailInfo() {
        List<FileDetailInfo> infos = new ArrayList<FileDetailInfo>();
        if (fileInfos == null || fileInfos.size() == 0) {
            callback.onFinished(FileOpResult.ofCode(-25));
            return infos;
        }
        File src = new File(fileInfos.get(0).filePath);
        FileInfo info = fileInfos.get(0);
        FileDetailInfo name = new FileDetailInfo();
        name.title = context.getResources().getString(R.string.detail_name_m);
        name.value = src.getName();
        infos.add(name);

        FileDetailInfo size = new FileDetailInfo();
        size.title = context.getResources().getString(R.string.detail_size_m);
        // The size is summed over all entries, so a multi-selection shows the combined size; the
        // first entry's stored size is used only when the sum is 0.
        long fileSize = FileUtils.computeTotalSize(fileInfos);
        if (0l == fileSize) {
            fileSize = info.fileSize;
        }
        size.value = FileUtils.formatSize(fileSize);
        infos.add(size);

        FileDetailInfo path = new FileDetailInfo();
        path.title = context.getResources().getString(R.string.detail_path_m);
        path.value = FileUtils.getParentPath(src.getAbsolutePath());
        infos.add(path);

        FileDetailInfo time = new FileDetailInfo();
        time.title = context.getResources().getString(R.string.detail_time_m);
        Locale currentLocale = Locale.getDefault();
        String languageTag = currentLocale.getLanguage();
        long lastModifiedTime = src.lastModified();
        if (0l == lastModifiedTime) {
            // The stored time is multiplied by 1000, which treats it as seconds: 1700000000
            // becomes 1700000000000 milliseconds.
            lastModifiedTime = info.lastModifiedTime * 1000;
        }
        // Only the "ru" language uses the CommonUtils format; every other locale gets a medium
        // date with a short time.
        if ("ru".equals(languageTag) || "ru-rRU".equals(languageTag)) {
            java.text.DateFormat dateFormat = CommonUtils.getDateTimeFormat(context);
            Date lastModified = new Date(lastModifiedTime);
            time.value = dateFormat.format(lastModified);
        } else {
            java.text.DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            Date lastModified = new Date(lastModifiedTime);
            time.value = dateFormat.format(lastModified);
        }
        infos.add(time);

        FileDetailInfo access = new FileDetailInfo();
        access.title = context.getResources().getString(R.string.permission_m);
        // Shows both labels joined by " & " when readable and writable, a single label when only
        // one applies, and the "no" string when neither does.
        if (src.canRead() && src.canWrite()) {
            access.value = context.getResources().getString(R.string.readable_m) + " & " + context.getResources().getString(R.string.writable_m);
        } else {
            if (src.canRead() || src.canWrite()) {
                if (src.canRead()) {
                    access.value = context.getResources().getString(R.string.readable_m);
                } else if (src.canWrite()) {
                    access.value = context.getResources().getString(R.string.writable_m);
                } else {
                    access.value = "";
                }
            } else {
                access.value = context.getResources().getString(R.string.no);
            }
        }
        infos.add(access);

        // DRM details depend on DrmManager.drmMode. Mode 20 fills count, current and url; mode 10
        // fills source, begin, end and use; any other mode adds no DRM rows. Each branch assigns
        // every variable that its mode's rows read.
        if (fileInfos.get(0).isDrm) {
            StringBuilder builder = new StringBuilder();
            String path2 = fileInfos.get(0).filePath;
            boolean suc = DrmManager.getInstance().hasValidRights(fileInfos.get(0).filePath);
            int drmType = DrmManager.getInstance().getDrmType(fileInfos.get(0).filePath);
            int mediaType = DrmManager.getMediaType(fileInfos.get(0).mimeType);
            int drmMode = DrmManager.drmMode;
            String count = "";
            String current;
            String url;
            String begin;
            String end;
            String use;
            String source;
            if (drmMode == 20) {
                // With no DRM type, valid rights show unlimited usage, while invalid rights show
                // not-available for both the count and the current right.
                if (drmType == DrmManager.TYPE_NONE) {
                    if (suc) {
                        builder.setLength(0);
                        current = getString(R.string.unlimited_usage);
                        count = "";
                    } else {
                        count = getString(R.string.not_available);
                        builder.setLength(0);
                        current = getString(R.string.not_available);
                    }
                    builder.setLength(0);
                    url = "";
                    begin = "";
                    use = "";
                    end = "";
                    source = "";
                } else if (drmType == DrmManager.TYPE_TIMED || drmType == DrmManager.TYPE_LIMITED
                        || drmType == DrmManager.TYPE_ROLLING) {
                    ContentValues contentValues;
                    // A rights URL is looked up only for limited and rolling types; timed content
                    // always gets an empty URL.
                    if ((drmType == DrmManager.TYPE_LIMITED || drmType == DrmManager.TYPE_ROLLING)
                            && (contentValues = DrmManager.getInstance().getContentValues(path2)) != null) {
                        url = contentValues.getAsString(DrmManager.KEY_URL);
                    } else {
                        url = "";
                    }

                    builder.setLength(0);
                    if (suc) {
                        ContentValues rightsValues = DrmManager.getInstance().getRightsValues(path2, mediaType);
                        if (rightsValues != null) {
                            String licenseType = rightsValues.getAsString(DrmManager.KEY_LICENSE_TYPE);
                            if (licenseType == null) {
                                builder.setLength(0);
                                current = getString(R.string.not_available);
                            } else {
                                current = "";
                            }
                            String usage = null;
                            // The remaining count is shown through the use_times format; a missing
                            // or unparsable value shows not-available instead.
                            if (!TextUtils.isEmpty(rightsValues.getAsString("remaining_repeat_count"))) {
                                try {
                                    int l = Integer.parseInt(rightsValues.getAsString("remaining_repeat_count"));
                                    count = String.format(getString(R.string.use_times), "" + l);
                                } catch (Exception e) {
                                    Logger.error(e.getMessage());
                                    count = null;
                                }
                                if (count != null) {
                                    builder.setLength(0);
                                } else {
                                    count = getString(R.string.not_available);
                                    builder.setLength(0);
                                }
                            } else {
                                count = getString(R.string.not_available);
                                builder.setLength(0);
                            }

                            if ("count".equalsIgnoreCase(licenseType)) {
                                try {
                                    int l = Integer.parseInt(rightsValues.getAsString("remaining_repeat_count"));
                                    usage = String.format(getString(R.string.use_times), "" + l);
                                } catch (Exception e) {
                                    Logger.error(e.getMessage());
                                }
                                if (usage != null) {
                                    builder.setLength(0);
                                    current = usage;
                                } else {
                                    current = getString(R.string.not_available);
                                    builder.setLength(0);
                                }
                            } else if ("datetime".equalsIgnoreCase(licenseType)) {
                                // Joins the labels with the raw start and expiry values, so both
                                // lines are always present, each prefixed by its label.
                                String startTime = getString(R.string.valid_after) + " " + rightsValues.getAsString("license_start_time");
                                String endTime = getString(R.string.valid_until) + " " + rightsValues.getAsString("license_expiry_time");
                                String result = (TextUtils.isEmpty(startTime)) ? getString(R.string.unlimited_usage) : startTime;
                                if (TextUtils.isEmpty(endTime)) {
                                    current = result + "\n" + getString(R.string.unlimited_usage);
                                } else {
                                    current = result + "\n" + endTime;
                                }
                                builder.setLength(0);
                            } else if ("interval".equalsIgnoreCase(licenseType)) {
                                // Splits the fixed-layout value around its dashes and colons and
                                // drops the zero fields. "0001-02-03 04:05:06" gives tmp1 "0001",
                                // tmp2 "02", tmp3 "03", tmp4 "04", tmp5 "05" and tmp6 "06", which
                                // join to "1Year-2Month-3Day 4Hour 5Minute 6Second".
                                String leftNum = rightsValues.getAsString("license_available_time");
                                int id = leftNum.indexOf("-");
                                String tmp1 = leftNum.substring(0, id);

                                id = leftNum.indexOf("-", id + 1);
                                String tmp2 = leftNum.substring(id - 2, id);

                                String tmp3 = leftNum.substring(id + 1, id + 3);

                                id = leftNum.indexOf(":");
                                String tmp4 = leftNum.substring(id - 2, id);

                                id = leftNum.indexOf(":", id + 1);
                                String tmp5 = leftNum.substring(id - 2, id);

                                String tmp6 = leftNum.substring(id + 1, id + 3);
                                tmp1 = (tmp1.equalsIgnoreCase("0000")) ? "" : Integer.parseInt(tmp1) + "Year-";
                                tmp2 = (tmp2.equalsIgnoreCase("00")) ? "" : Integer.parseInt(tmp2) + "Month-";
                                tmp3 = (tmp3.equalsIgnoreCase("00")) ? "" : Integer.parseInt(tmp3) + "Day ";
                                tmp4 = (tmp4.equalsIgnoreCase("00")) ? "" : Integer.parseInt(tmp4) + "Hour ";
                                tmp5 = (tmp5.equalsIgnoreCase("00")) ? "" : Integer.parseInt(tmp5) + "Minute ";
                                tmp6 = (tmp6.equalsIgnoreCase("00")) ? "" : Integer.parseInt(tmp6) + "Second";
                                leftNum = tmp1 + tmp2 + tmp3 + tmp4 + tmp5 + tmp6;
                                current = context.getResources().getString(R.string.drm_interval, leftNum);
                                builder.setLength(0);
                            }
                        } else {
                            // Valid rights without rights values leave the count and the current
                            // right empty instead of not-available.
                            count = "";
                            current = "";
                        }
                        source = "";
                        use = "";
                        end = "";
                        begin = "";
                    } else {
                        count = getString(R.string.not_available);
                        builder.setLength(0);
                        current = getString(R.string.not_available);
                        begin = "";
                        use = "";
                        end = "";
                        source = "";
                    }
                } else {
                    count = getString(R.string.not_available);
                    builder.setLength(0);
                    current = getString(R.string.not_available);
                    url = "";
                    begin = "";
                    use = "";
                    end = "";
                    source = "";
                }
            } else if (drmMode == 10) {
                begin = "";
                source = "";
                end = "";
                try {
                    if (DrmManager.getInstance().canForward(path2)) {
                        source = getString(R.string.drm_can_forward);
                    } else {
                        source = getString(R.string.drm_can_not_forward);
                    }
                    begin = "";
                    end = "";
                    ContentValues drmRights = DrmManager.getInstance().getRightsValues(path2, mediaType);
                    // Missing rights or invalid rights fill all three license rows with the
                    // no-license string.
                    if (drmRights == null || drmRights.size() == 0 || !suc) {
                        begin = getString(R.string.drm_no_license);
                        end = getString(R.string.drm_no_license);
                        use = getString(R.string.drm_no_license);
                    } else {
                        if (drmRights.containsKey("license_start_time")) {
                            long beginTime = -1;
                            Long beginTimeLong = drmRights.getAsLong("license_start_time");
                            if (beginTimeLong != null) {
                                if (beginTimeLong.longValue() == beginTime) {
                                    begin = getString(R.string.drm_no_limitation);
                                } else {
                                    begin = CommonUtils.formatDate(beginTimeLong);
                                }
                            } else {
                                begin = "";
                            }
                        } else {
                            begin = getString(R.string.drm_no_limitation);
                        }

                        if (drmRights.containsKey("license_expiry_time")) {
                            Long endTimeLong = drmRights.getAsLong("license_expiry_time");
                            if (endTimeLong != null) {
                                if (endTimeLong.longValue() == -1) {
                                    end = getString(R.string.drm_no_limitation);
                                } else {
                                    end = CommonUtils.formatDate(endTimeLong);
                                }
                            } else {
                                end = "";
                            }
                        } else {
                            end = getString(R.string.drm_no_limitation);
                        }

                        if (drmRights.containsKey("remaining_repeat_count") && drmRights.containsKey("max_repeat_count")) {
                            Long current2 = drmRights.getAsLong("remaining_repeat_count");
                            Long max = drmRights.getAsLong("max_repeat_count");
                            if (current2 != null && max != null) {
                                // Either count being -1 means no limitation; otherwise the text is
                                // remaining over maximum, so 3 and 5 give "3/5".
                                if (current2.longValue() == -1 || max.longValue() == -1) {
                                    use = getString(R.string.drm_no_limitation);
                                } else {
                                    use = current2.toString() + "/" + max.toString();
                                }
                            } else {
                                use = "";
                            }
                        } else {
                            use = getString(R.string.drm_no_limitation);
                        }
                    }
                    current = "";
                    url = "";
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                    current = "";
                    url = "";
                    use = "";
                }
            } else {
                source = "";
                current = "";
                url = "";
                begin = "";
                use = "";
                end = "";
            }

            builder.setLength(0);
            // The mode is read again here, so the rows added follow the current value of
            // DrmManager.drmMode.
            drmMode = DrmManager.drmMode;
            if (drmMode == 20) {
                FileDetailInfo countInfo = new FileDetailInfo();
                countInfo.title = context.getResources().getString(R.string.drm_current_count);
                countInfo.value = count;
                infos.add(countInfo);

                FileDetailInfo currentInfo = new FileDetailInfo();
                currentInfo.title = context.getResources().getString(R.string.drm_current_right);
                currentInfo.value = current;
                infos.add(currentInfo);

                FileDetailInfo urlInfo = new FileDetailInfo();
                urlInfo.title = context.getResources().getString(R.string.right_url);
                urlInfo.value = url;
                infos.add(urlInfo);
            } else if (drmMode == 10) {
                FileDetailInfo verifyInfo = new FileDetailInfo();
                verifyInfo.title = context.getResources().getString(R.string.drm_protection_status);
                verifyInfo.value = source;
                infos.add(verifyInfo);

                FileDetailInfo beginInfo = new FileDetailInfo();
                beginInfo.title = context.getResources().getString(R.string.drm_begin);
                beginInfo.value = begin;
                infos.add(beginInfo);

                FileDetailInfo endInfo = new FileDetailInfo();
                endInfo.title = context.getResources().getString(R.string.drm_end);
                endInfo.value = end;
                infos.add(endInfo);

                FileDetailInfo useInfo = new FileDetailInfo();
                useInfo.title = context.getResources().getString(R.string.drm_use_left);
                useInfo.value = use;
                infos.add(useInfo);
            }
        }

        return infos;
    }

    /**
     * Deletes the file and scans its path when the delete succeeds. On API 28 and later, SD paths
     * try the provider delete first and then the local delete. Elsewhere only the local delete is
     * used, which reverses the order used in deleteFiles. finish is called exactly once either
     * way.
     */
    public final void updateMediaStore(Context ctx, File file) {
        if (Build.VERSION.SDK_INT >= 28 && StoragePaths.getInstance().isSdPath(file.getAbsolutePath())) {
            boolean delViaProvider = FileUtils.deleteViaProvider(ctx, file);
            if (delViaProvider) {
                mediaScanner.scan(file.getAbsolutePath());
            } else {
                boolean delete = FileUtils.deleteLocal(file);
                if (delete) {
                    mediaScanner.scan(file.getAbsolutePath());
                }
            }
        } else {
            boolean delete = FileUtils.deleteLocal(file);
            if (delete) {
                mediaScanner.scan(file.getAbsolutePath());
            }
        }

        mediaScanner.finish();
    }

    /**
     * Forwards only the operation type, and only when a result exists.
     */
    @Override
    public void onCancelled(FileOpResult result) {
        super.onCancelled(result);
        if (callback != null && result != null) {
            callback.onStateChanged(result.type);
        }
    }

    /**
     * Hands the finished result to the callback through onStarted.
     */
    @Override
    public void onPostExecute(FileOpResult result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onStarted(result);
        }
    }

    /**
     * Only the first ProgressInfo of each batch reaches the callback.
     */
    @Override
    public void onProgressUpdate(ProgressInfo... values) {
        super.onProgressUpdate(values);
        if (callback != null) {
            callback.onProgress(values[0]);
        }
    }

    /**
     * Returns an empty string when no context is set, so the detail builder gets "" instead of
     * failing.
     */
    public final String getString(int resId) {
        String s = "";
        if (null != context) {
            s = context.getResources().getString(resId);
        }
        return s;
    }

    // 2: SD card, 3: USB OTG, 1: internal storage
    public final int getStorageType(String filePath) {
        // SD is checked before OTG, so a path matching both is reported as 2, and any other path
        // is 1. cutFiles compares these values to choose between renaming and copying.
        if (StoragePaths.getInstance().isSdPath(filePath)) {
            return 2;
        } else if (StoragePaths.getInstance().isOtgPath(filePath)) {
            return 3;
        }

        return 1;
    }

    /**
     * Renames a single file within its own parent. The new name is validated (an error goes to the
     * callback), an unchanged name returns silently, and an existing destination reports -4.
     * renameTo is tried first with FileUtils.moveFile as the fallback, and -25 is reported when
     * both fail. On success the new path is recorded and committed, both paths are scanned, and
     * favorite rows matching the old path are pointed at the new one.
     */
    public final void renameFile(String newFileName, String path) {
        File srcFile = new File(path);
        String parent = FileUtils.getParentPath(path);
        File dstFile = new File(parent + File.separator + newFileName);
        String name = FileUtils.getFileName(dstFile.getAbsolutePath());
        int result = FileUtils.validateFileName(name);

        if (result < 0) {
            callback.onFinished(FileOpResult.ofCode(result));
            return;
        }

        // An unchanged name returns without any callback, so the caller sees only the result from
        // doInBackground.
        if (newFileName.equals(FileUtils.getFileName(path))) {
            return;
        }

        if (dstFile.exists()) {
            callback.onFinished(FileOpResult.ofCodeAndText(-4, newFileName));
            return;
        }

        boolean suc = srcFile.renameTo(dstFile);
        if (suc) {
            operationRecorder.record(dstFile.getAbsolutePath());
            operationRecorder.commit();
            ArrayList<String> files = new ArrayList<>();
            files.add(srcFile.getAbsolutePath());
            files.add(dstFile.getAbsolutePath());
            // Scanning both paths lets the media index drop the old entry and add the new one.
            mediaNotifier.scanMediaFiles(files);
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", dstFile.getAbsolutePath());
            // Rewrites the _data column of favorite rows matching the old path so they follow the
            // renamed file.
            LitePal.updateAll(Favorite_FILE.class, contentValues, "_data like ?", srcFile.getAbsolutePath());
        } else {
            boolean moveSuc = FileUtils.moveFile(context, srcFile, dstFile);
            if (moveSuc) {
                operationRecorder.record(dstFile.getAbsolutePath());
                operationRecorder.commit();
                ArrayList<String> files = new ArrayList<>();
                files.add(srcFile.getAbsolutePath());
                files.add(dstFile.getAbsolutePath());
                mediaNotifier.scanMediaFiles(files);
                ContentValues contentValues = new ContentValues();
                contentValues.put("_data", dstFile.getAbsolutePath());
                LitePal.updateAll(Favorite_FILE.class, contentValues, "_data like ?", srcFile.getAbsolutePath());
            } else {
                callback.onFinished(FileOpResult.ofCode(-25));
            }
        }
    }

    /**
     * Type of the most recent run; 0 before doInBackground has run.
     */
    public int getTaskType() {
        return taskType;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
