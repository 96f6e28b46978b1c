/*
 * Drives one upload task through a fixed pipeline on the handler passed in: gather records into a
 * file, optionally encrypt it, zip a directory, split large files into chunks, then fetch server
 * config and post the file or each chunk. Every stage is a child of idleState, and on enter each
 * stage decides to run, wait or pass straight to the next stage by testing bits of the task's
 * state flags. A high bit (0x100, 0x200, 0x400, 0x800, 0x1000) enables a stage, and from
 * encryption on a low bit (2, 4, 8, 0x20) records that the stage is done so it is skipped. Stages
 * hand work on through the task's UploadData, mainly the local path, and through integer messages
 * sent to the machine's own handler, including replies from network callbacks and the split worker
 * thread. Nothing leaves InitialState until startUpload sends message 1, and the task hears of
 * results through UploadCallback.
 */
package app.upload.task;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;

import tct.datahub.config.FeatureFlags;
import tct.datahub.support.ArchiveWriter;
import tct.datahub.support.DesCipher;
import tct.datahub.support.FileSplitter;
import tct.datahub.support.FileUtil;
import app.filemanager.util.Logger;
import app.core.util.NetworkUtil;
import tct.datahub.support.TimeUtil;
import app.datahub.upload.NetworkHelper;
import app.datahub.upload.UploadRecordHelper;
import app.upload.util.UploadData;
import app.upload.util.UploadUrls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class UploadStateMachine extends StateMachine {

    /**
     * The constructor appends the task id, so log lines from machines for different tasks can be
     * told apart.
     */
    public String tag = UploadStateMachine.class.getSimpleName();

    public Context context;

    public UploadDataTask uploadTask;
    private Uri queryUri = Uri
            .parse("content://com.android.providers.tctdatahubprovider.TctDataHubProvider/event");

    /**
     * Each state is a single instance, so fields such as UploadState.state and the upload progress
     * keep their values when a state is entered again.
     */
    public State idleState = new IdleState();
    public State initialState = new InitialState();
    public State transState = new TransDataState();
    public State encryptState = new EncryptDataState();
    public State compressState = new CompressDataState();
    public State splitState = new SplitFileState();
    public State uploadingState = new UploadingDataState();

    /**
     * Guards started and quit() so that concurrent startUpload and stopUpload calls do not
     * interleave; started makes a second startUpload do nothing.
     */
    public Object lock = new Object();
    public boolean started = false;

    /**
     * Implemented by the task, since the constructor stores uploadTask as mCallback; every call is
     * made from state code on the machine's handler, and the boolean from onVerified is ignored.
     */
    public interface UploadCallback {
        boolean onVerified(String params);

        void onTransDone();

        void onTransFailed();

        void onEncrypted();

        void onCompressFailed();

        void onSplitFailed();

        void onUploadDone();

        void onUploadFailed(Message msg);
    }

    public UploadCallback mCallback;

    public UploadStateMachine(Context context, String name, Handler handler,
            UploadDataTask uploadTask) {
        // The handler supplies the looper on which enter and processMessage of every state run.
        super(name, handler);
        this.tag = tag + "-" + uploadTask.getTaskId();
        this.context = context;
        this.uploadTask = uploadTask;
        this.mCallback = uploadTask;

        // idleState is the root, so any message a stage returns false for is offered to IdleState,
        // which declines it as well.
        addState(idleState);
        addState(initialState, idleState);
        addState(transState, idleState);
        addState(encryptState, idleState);
        addState(compressState, idleState);
        addState(splitState, idleState);
        addState(uploadingState, idleState);

        setInitialState(initialState);
        // Processing starts at once in InitialState, which only logs and waits for message 1.
        start();
    }

    public void log(String msg) {
        Logger.debug(tag, msg);
    }

    public void stopUpload() {
        synchronized (lock) {
            // quit() queues a quit request rather than stopping at once, so messages already
            // queued may still be processed first.
            quit();
        }
    }

    public void startUpload() {
        synchronized (lock) {
            if (!started) {
                started = true;
                // Message 1 is handled only by InitialState, which moves to TransDataState.
                sendMessage(1);
            }
        }
    }

    /**
     * Root and end state of the pipeline: it does nothing on enter and handles no message, so the
     * machine rests here after success or failure.
     */
    public class IdleState extends UploadState {

        @Override
        public void enter() {
            // do nothing
        }

        @Override
        public boolean processMessage(Message msg) {
            return false;
        }
    }

    public class InitialState extends UploadState {

        @Override
        public void enter() {
            log("[InitialState] enter");
        }

        @Override
        public boolean processMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    transitionTo(transState);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Gathers the records for upload into a JSON file and sets the local path that the later
     * stages read.
     */
    public class TransDataState extends UploadState {

        @Override
        public void enter() {
            log("[TransDataState] enter");
            // Bit 0x100 enables this stage; when it is clear, the stage is skipped. When it is set
            // but transform is off, message 3 only marks the state as waiting.
            if ((uploadTask.getStateFlags() & 0x100) != 0) {
                if (uploadTask.isEnableTransform()) {
                    sendMessage(2);
                } else {
                    sendMessage(3);
                }
            } else {
                transitionTo(encryptState);
            }
        }

        @Override
        public boolean processMessage(Message msg) {

            // Messages 2 to 6 cover query, waiting, success and failure; on failure (6) the
            // callback is told but no transition follows, so the machine stays here.
            switch (msg.what) {
                case 2:
                    setState(1);
                    // If the params ask for neither query mode, no reply message is sent and the
                    // machine stays in this state.
                    if (uploadTask.getUploadParams().isQueryAll()) {
                        queryHubDatas();
                    } else if (uploadTask.getUploadParams().isQueryById()) {
                        queryHubDataByRecordId();
                    }

                    break;
                case 3:
                    setState(2);
                    break;
                case 5:
                    setState(4);
                    uploadTask.addStateFlag(1);
                    mCallback.onTransDone();
                    transitionTo(encryptState);
                    break;
                case 6:
                    mCallback.onTransFailed();
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * Uses the source key both as the record key and as the base of the file name, e.g. key k
         * is written to k.json and the local path becomes the data dir plus k.json.
         */
        public final void queryHubDatas() {
            String fileName = uploadTask.getUploadParams().getSourceKey();

            Logger.debug(tag, "[queryHubDatas]: date=" + fileName);
            String datas = UploadRecordHelper.queryRecordByKey(context, fileName);
            Logger.debug(tag, "[queryHubDatas]: datas=" + datas);
            // A null result counts as failure; an empty non-null string is still written.
            if (datas != null) {
                writeToFile(datas, fileName + ".json");
            } else {
                sendMessage(6);
            }
        }

        /**
         * Queries the records from the first unqueried id to endId into the hub data dir.
         */
        public final void queryHubDataByRecordId() {
            UploadData param = uploadTask.getUploadParams();
            long startId = param.getStartId();
            long unQueryId = param.getUnQueryId();
            long endId = param.getEndId();

            Logger.debug(tag, "[queryHubDataByRecordId]: startId=" + startId);
            Logger.debug(tag, "[queryHubDataByRecordId]: unQueryId=" + unQueryId);
            Logger.debug(tag, "[queryHubDataByRecordId]: endId=" + endId);

            // The file is named after the first id not yet queried, e.g. unQueryId 50 gives
            // 50.json.
            String fileName = unQueryId + ".json";
            // Example: startId 10, unQueryId 50, endId 50 means nothing new is left, so no query
            // runs and the existing hub data dir is reported as the local path. With startId equal
            // to unQueryId the query still runs.
            if (startId < unQueryId && unQueryId == endId) {
                Logger.debug(tag, "[queryHubDataByRecordId]: no need to query new record");
                uploadTask.getUploadParams().setLocalPath(FileUtil.getHubDataDir(context));
                sendMessage(5);
                return;
            }

            String data = UploadRecordHelper.queryRecordsBetween(context, unQueryId, endId);

            Logger.debug(tag, "[queryHubDataByRecordId]: data=" + data);

            if (data != null) {
                writeDataToFile(data, fileName);
            } else {
                sendMessage(6);
            }

        }

        // writes the records into the hub data directory, which becomes the local path
        public final void writeDataToFile(String data, String fileName) {
            // Starts true so that every exception path ends in failure message 6.
            boolean hasError = true;
            RandomAccessFile raf = null;
            File file = null;
            String outputDir = null;

            Logger.debug(tag, "[writeDataHubDataToFile] fileName=" + fileName);
            try {
                outputDir = FileUtil.getHubDataDir(context);
                FileUtil.createDir(outputDir);

                // The name is appended directly to outputDir, so the path is only correct if that
                // directory string ends with a separator.
                file = new File(outputDir + fileName);
                if (!file.exists()) {
                    Logger.debug(tag, "[writeDataHubDataToFile] Create the file:"
                            + outputDir + fileName);
                    if (!file.createNewFile()) {
                        // A file that cannot be created is turned into a generic exception so it
                        // joins the failure path below.
                        throw new Exception();
                    }
                }
                // "rwd" writes content through to the device; setLength(0) truncates an older,
                // longer file so none of its bytes remain after the new data.
                raf = new RandomAccessFile(file, "rwd");
                raf.setLength(0);
                // getBytes uses the platform default charset.
                raf.write(data.getBytes());
                // Forces the bytes to storage before the file is reported as ready.
                raf.getFD().sync();

                hasError = false;

            } catch (FileNotFoundException e) {
                Logger.error(tag, e.toString());
            } catch (IOException e) {
                Logger.error(tag, e.toString());
            } catch (Exception e) {
                Logger.error(tag, e.toString());
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        Logger.error(tag, e.toString());
                    }
                }
            }

            // Runs after the finally block, so the file is closed before the next stage reads it.
            if (hasError) {
                sendMessage(6);
            } else {
                // The local path becomes the directory, not the file, which is what compressDir
                // later zips.
                uploadTask.getUploadParams().setLocalPath(outputDir);
                sendMessage(5);
            }
        }

        /**
         * Unlike writeDataToFile, the local path here is set to the written file itself.
         */
        public final void writeToFile(String data, String fileName) {
            Logger.debug(tag, "[TransDataState] writeToFile " + fileName);

            if (FileUtil.writeStringToFile(data, fileName)) {
                uploadTask.getUploadParams().setLocalPath(FileUtil.getDataDir() + fileName);
                sendMessage(5);
            } else {
                sendMessage(6);
            }
        }
    }

    /**
     * Optionally encrypts the file at the local path and points the local path at the encrypted
     * copy.
     */
    public class EncryptDataState extends UploadState {

        @Override
        public void enter() {
            Logger.info("[EncryptDataState] enter");
            // Bit 0x200 enables encryption and bit 2 marks it done; either a clear enable bit or a
            // set done bit goes straight on to compression. Otherwise it sends 7 to encrypt or 8
            // to wait.
            if ((uploadTask.getStateFlags() & 0x200) != 0) {
                if ((uploadTask.getStateFlags() & 2) == 0) {
                    if (uploadTask.isEnableEncrypt()) {
                        sendMessage(7);
                    } else {
                        sendMessage(8);
                    }
                } else {
                    transitionTo(compressState);
                }
            } else {
                transitionTo(compressState);
            }
        }

        @Override
        public boolean processMessage(Message msg) {

            switch (msg.what) {
                case 7:
                    // The switch is read again when 7 is handled; if it is now off, the state
                    // falls back to waiting through message 8.
                    if (uploadTask.isEnableEncrypt()) {
                        if (encryptFile()) {// encrypt the data
                            sendMessage(10);
                        } else {
                            sendMessage(11);
                        }
                    } else {
                        sendMessage(8);
                    }

                    break;

                case 10:
                    // Flag 2 is also set inside encryptFile; adding it again leaves the flags
                    // unchanged.
                    setState(4);
                    uploadTask.addStateFlag(2);
                    transitionTo(compressState);
                    break;
                case 11:
                    // Marks the state failed and calls onEncrypted; no transition follows, so the
                    // machine stays here.
                    setState(5);
                    mCallback.onEncrypted();
                    break;
                case 8:
                    setState(2);
                    Logger.debug(tag, "[EncryptDataState]: MSG_TASK_ENCRYPT_DATA_WAITING");
                    break;
                default:
                    return false;
            }

            return true;
        }

        /**
         * Writes the encrypted copy next to the input, using the input's base name plus the
         * "_en.josn" suffix.
         */
        public final boolean encryptFile() {
            DesCipher cipher = new DesCipher();
            String inputFile = uploadTask.getUploadParams().getLocalPath();
            File file = new File(uploadTask.getUploadParams().getLocalPath());
            String outputFile = file.getParent() + "/"
                    + FileUtil.getBaseName(file) + "_en.josn";

            Logger.debug(tag, "[encrypt]: encryptFile=" + outputFile);
            try {
                cipher.encryptFile(inputFile, outputFile);
            } catch (Exception e) {
                Logger.error(tag, e.toString());
                return false;
            }
            // if encrypt sucessfully, delete the input file
            FileUtil.deleteFile(inputFile);

            // Later stages now work on the encrypted file, since the plain input has just been
            // deleted.
            uploadTask.getUploadParams().setLocalPath(outputFile);
            uploadTask.addStateFlag(2);

            return true;
        }
    }

    /**
     * Zips the directory at the local path when compression is enabled.
     */
    public class CompressDataState extends UploadState {

        @Override
        public void enter() {
            Logger.info("[CompressDataState] enter");
            // Bit 0x400 enables compression and bit 4 marks it done; otherwise it sends 12 to
            // compress or 13 to wait, and 13 only leaves the machine here.
            if ((uploadTask.getStateFlags() & 0x400) != 0) {
                if ((uploadTask.getStateFlags() & 4) == 0) {
                    if (uploadTask.isEnableCompress()) {
                        sendMessage(12);
                    } else {
                        sendMessage(13);
                    }
                } else {
                    transitionTo(splitState);
                }
            } else {
                transitionTo(splitState);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 12:
                    // Same recheck as encryption: if the switch has turned off, message 13 parks
                    // the state.
                    if (uploadTask.isEnableCompress()) {
                        if (compressDir()) {
                            sendMessage(15);
                        } else {
                            sendMessage(16);
                        }
                    } else {
                        sendMessage(13);
                    }

                    break;
                case 13:
                    // compression not enabled: stay in this state
                    break;
                case 15:
                    setState(4);
                    uploadTask.addStateFlag(4);
                    transitionTo(splitState);
                    break;
                case 16:
                    // Marks the state failed and reports it; no transition follows.
                    setState(5);
                    mCallback.onCompressFailed();
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * The local path is left unchanged; later code finds the archive by calling
         * FileUtil.getZipPath on the local path again whenever bit 0x400 is set.
         */
        public final boolean compressDir() {
            String zipPath = FileUtil.getZipPath(uploadTask.getUploadParams().getLocalPath());

            Logger.debug(tag, "[compress]: zipFilePath=" + zipPath);

            File localFile = new File(uploadTask.getUploadParams().getLocalPath());
            // Fails without touching the flags if the local path is missing, is a plain file, or
            // gives no zip path.
            if (!localFile.exists() || !localFile.isDirectory()
                    || TextUtils.isEmpty(zipPath)) {
                return false;
            }

            boolean success = ArchiveWriter.zipDirectory(
                    uploadTask.getUploadParams().getLocalPath(), zipPath);

            if (success) {
                uploadTask.addStateFlag(4);
            }

            return success;
        }
    }

    /**
     * Splits a local file larger than 524288 bytes into chunks and records where the chunk list
     * was written.
     */
    public class SplitFileState extends UploadState {

        @Override
        public void enter() {
            Logger.info("[SplitFileState] enter");
            // Bit 0x800 enables splitting and bit 8 marks it done; otherwise checkSplitFile
            // chooses between splitting, waiting, upload or failure.
            if ((uploadTask.getStateFlags() & 0x800) != 0) {
                if ((uploadTask.getStateFlags() & 8) == 0) {
                    checkSplitFile();
                } else {
                    transitionTo(uploadingState);
                }
            } else {
                transitionTo(uploadingState);
            }

        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 17:
                    // Splitting runs on a new thread so the handler thread stays free; the result
                    // returns as message 20 or 21 through the machine's handler.
                    setState(1);
                    // split into chunks of 512 KB
                    new Thread(new SplitFileTask(context, getHandler(),
                            uploadTask.getUploadParams().getSourceKey(), uploadTask
                            .getUploadParams().getLocalPath(), 524288))
                            .start();
                    break;
                case 20:
                    // Message 20 is success, 21 is failure with a callback and no transition, and
                    // 18 only marks the state as waiting.
                    setState(4);
                    uploadTask.addStateFlag(8);
                    transitionTo(uploadingState);
                    break;
                case 21:
                    setState(5);
                    mCallback.onSplitFailed();
                    break;
                case 18:
                    setState(2);
                    Logger.debug(tag, "waiting the split file condition enable. thread="
                            + Thread.currentThread() + " taskId=" + uploadTask.getTaskId());
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * Runs off the handler thread with its own copies of the arguments; it reaches the machine
         * only through the handler and the shared UploadData.
         */
        public class SplitFileTask implements Runnable {

            public Context context;
            public String sourcePath;
            public String targetPath;
            public int chunkSize;
            public Handler handler;

            public SplitFileTask(Context context, Handler handler, String sourcePath,
                    String targetPath, int chunkSize) {
                this.context = context;
                this.handler = handler;
                this.sourcePath = sourcePath;
                this.targetPath = targetPath;
                this.chunkSize = chunkSize;
            }

            @Override
            public void run() {
                String splitFilePath = null;
                try {
                    splitFilePath = FileSplitter.splitFile(context, sourcePath, targetPath,
                            chunkSize);
                } catch (Exception e) {
                    Logger.error(tag, e.toString());
                }

                // Any exception leaves splitFilePath null, which is reported as failure 21.
                if (splitFilePath != null) {
                    // Set before message 20 is posted, so the handler sees the path when it
                    // handles 20.
                    uploadTask.getUploadParams().setSplitListPath(splitFilePath);
                    handler.sendEmptyMessage(20);
                } else {
                    handler.sendEmptyMessage(21);
                }
            }
        }

        /**
         * The threshold equals the chunk size. For example, a 600000-byte file is split (or waits
         * if splitting is off), while a 524288-byte file goes straight to upload.
         */
        public final void checkSplitFile() {
            File file = new File(uploadTask.getUploadParams().getLocalPath());
            if (file.exists()) {
                if (file.length() > 524288L) {
                    Logger.debug(tag, "[SplitFileState]: ether file.length=" + file.length());
                    if (uploadTask.isEnableSplit()) {
                        sendMessage(17);
                    } else {
                        sendMessage(18);
                    }
                } else {
                    transitionTo(uploadingState);// needn't split the file
                }
            } else {
                // A missing local file is reported as split failure.
                sendMessage(21);
            }
        }
    }

    /**
     * Fetches server config, then posts either one file or each chunk in order, and on failure
     * saves how far the chunks got so a later pass can resume.
     */
    public class UploadingDataState extends UploadState {

        /**
         * Index of the next chunk to post; -1 means no chunk upload is in progress.
         */
        public int progressIndex = -1;
        public List<String> fileList = null;// paths of the split chunks to upload

        @Override
        public void enter() {
            log("[UploadingDataState] enter" + " enable="
                    + uploadTask.isEnableUploading());
            // Bit 0x1000 enables uploading and bit 0x20 (32, set on completion) marks it done. If
            // either check skips the upload, message 25 with no file list runs the completion
            // branch directly, and no network also leads to failure 26.
            if ((uploadTask.getStateFlags() & 0x1000) != 0) {
                if ((uploadTask.getStateFlags() & 0x20) == 0) {
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        requestConfig();
                    } else {
                        sendMessage(26);
                    }
                } else {
                    sendMessage(25);
                }
            } else {
                sendMessage(25);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 22:
                    Logger.debug(tag, "postThread start. threadId=" + Thread
                            .currentThread() + " state=" + getState());
                    // State 3 means a post is already running, so a repeated 22 is dropped rather
                    // than starting a second upload.
                    if (getState() == 3) {
                        Logger.debug(tag, " drop start uploading msg");
                        break;
                    }
                    setState(3);

                    // Without a split list a single post is made, of the zip when compression is
                    // enabled and of the local path otherwise.
                    if (uploadTask.getUploadParams().getSplitListPath() == null) {
                        if ((uploadTask.getStateFlags() & 0x400) != 0) {
                            requestUploadFixedRecord(FileUtil.getZipPath(uploadTask
                                    .getUploadParams().getLocalPath()));
                        } else {
                            requestUploadFixedRecord(uploadTask.getUploadParams()
                                    .getLocalPath());
                        }
                    } else {// upload the splitted file
                        loadFileList();
                    }
                    break;

                case 23:
                    // Marks waiting and records flag 16 for the task.
                    setState(2);
                    uploadTask.addStateFlag(16);
                    Logger.debug(tag, "waiting the uploading condition enable. thread="
                            + Thread.currentThread() + " taskId="
                            + uploadTask.getTaskId());
                    break;
                case 25:
                    // Chunk loop example with 3 chunks: loadFileList posts chunk 0 and leaves
                    // progressIndex at 1; each success then posts chunks 1 and 2. After the third
                    // success progressIndex is 3, equal to the size, so the completion branch
                    // runs.
                    if (progressIndex > 0 && fileList != null && progressIndex < fileList.size()) {
                        Logger.debug(tag, "[UploadingDataState]:  next progress="
                                + fileList.get(progressIndex));
                        requestUploadFixedRecord(fileList.get(progressIndex++));
                    } else {
                        clearProgress();
                        setState(4);
                        if ((uploadTask.getStateFlags() & 0x400) != 0) {
                            String zipPath = FileUtil.getZipPath(uploadTask.getUploadParams()
                                    .getLocalPath());
                            // The zip's size is read before the zip is deleted; a missing file
                            // gives a size of 0.
                            uploadTask.getUploadParams().setFileSize(
                                    "" + new File(zipPath).length());
                            FileUtil.deleteFile(zipPath);
                        }
                        FileUtil.deleteFile(uploadTask.getUploadParams().getLocalPath());
                        uploadTask.getUploadParams().setLocalPath(null);

                        // Flag 32 is the done bit tested on enter, so a later pass through this
                        // state completes without posting again.
                        uploadTask.addStateFlag(32);
                        mCallback.onUploadDone();
                        transitionTo(idleState);
                    }
                    break;
                case 26:
                    // Saves the chunk that was in flight, e.g. a failure with progressIndex 2
                    // stores 1, so loadFileList resumes at fileList[1].
                    if (progressIndex > 0 && fileList != null
                            && progressIndex <= fileList.size()) {
                        uploadTask.setUploadProgress(progressIndex - 1);
                        Logger.debug(tag, "[UploadingDataState]: failed progress="
                                + (progressIndex - 1));
                    }
                    clearProgress();
                    setState(5);
                    Logger.debug(tag, "[UploadingDataState]: DEBUG_NO_DELETE_UPLOAD_FILE="
                            + FeatureFlags.gpBuild);
                    // The zip is kept only when gpBuild is set; the local file is kept in both
                    // cases.
                    if (!FeatureFlags.gpBuild && ((uploadTask.getStateFlags() & 0x400) != 0)) {
                        FileUtil.deleteFile(FileUtil.getZipPath(uploadTask.getUploadParams()
                                .getLocalPath()));
                    }
                    mCallback.onUploadFailed(msg);
                    transitionTo(idleState);
                    break;
                case 27:
                    // A failed config request is treated as an upload failure.
                    sendMessage(26);
                    break;
                case 28:
                    String config = (String) msg.obj;
                    // Whether to post is decided from the config the server returned.
                    if (NetworkHelper.isDataHubEnabled(context, config)) {
                        sendMessage(22);
                    } else {
                        sendMessage(26);
                    }
                    // Runs before 22 or 26 is handled, since those were only queued on the
                    // handler.
                    mCallback.onVerified(config);
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * Resets the chunk loop so a later pass starts from saved progress, not from stale fields.
         */
        public final void clearProgress() {
            progressIndex = -1;
            if (fileList != null) {
                fileList.clear();
                fileList = null;
            }
        }

        /**
         * Asks the server for config; the callback may run off the machine's thread, so it only
         * posts 28 (config as obj) or 27, and any other result code posts nothing and leaves the
         * machine waiting.
         */
        public final void requestConfig() {
            Bundle params = new Bundle();
            String packageName = context.getPackageName();
            params.putString("url",
                    UploadUrls.getConfigUrl(context, packageName));

            NetworkHelper.requestServerConfig(context, new NetworkHelper.ResultCallback() {

                @Override
                public void onResult(Message msg) {

                    Logger.debug(tag, "[requestConfigFromServer]: onResult=" + msg.what);
                    Handler dispatcher = getHandler();
                    switch (msg.what) {
                        case 0:
                            Message config = dispatcher
                                    .obtainMessage(28);
                            config.obj = msg.obj;
                            getHandler().sendMessage(config);
                            break;
                        case 1:
                            Message failed = dispatcher
                                    .obtainMessage(27);
                            failed.obj = msg.obj;
                            dispatcher.sendMessage(failed);
                            break;
                    }
                }
            }, 0, 1, params);
        }

        /**
         * Posts one file path with the task id, target url and request time; result 0 posts 25
         * (next chunk or done) and 1 posts 26, and the machine waits in state 3 until one arrives.
         */
        public final void requestUploadFixedRecord(String fileName) {
            // post the data to server
            Bundle params = new Bundle();
            params.putString("url", uploadTask.getUploadParams()
                    .getUrl());
            params.putString("taskId", "" + uploadTask.getTaskId());
            params.putString("uploadPath", fileName);
            params.putString("requestTime", TimeUtil.getCurrentTime());
            NetworkHelper.requestPostData(context,
                    new NetworkHelper.ResultCallback() {

                        @Override
                        public void onResult(Message msg) {
                            Logger.debug(tag, "[requestUploadFixedRec]: onResult=" + msg.what);
                            Handler dispatcher = getHandler();
                            switch (msg.what) {
                                case 0:
                                    Message success = dispatcher.obtainMessage(
                                            25);
                                    success.obj = msg.obj;
                                    getHandler().sendMessage(success);
                                    break;
                                case 1:
                                    Message failed = dispatcher
                                            .obtainMessage(26);
                                    failed.obj = msg.obj;
                                    dispatcher.sendMessage(failed);
                                    break;
                            }
                        }
                    }, 0, 1, params);
        }

        /**
         * Resumes from the progress saved by a failed pass when it is above -1, otherwise starts
         * at chunk 0. An IOException, null or empty list becomes failure 26.
         */
        public final void loadFileList() {
            String dirname = uploadTask.getUploadParams().getSplitListPath();
            if (uploadTask.getUploadProgress() > -1) {
                progressIndex = uploadTask.getUploadProgress();
            }
            try {
                fileList = FileSplitter.listChunks(dirname);
            } catch (IOException e) {
                Logger.error(tag, e.toString());
                sendMessage(26);
                return;
            }

            if (fileList == null || fileList.size() <= 0) {
                sendMessage(26);
            } else {
                if (progressIndex < 0) {
                    progressIndex = 0;
                }
                // Posts the current chunk and advances the index, so success message 25 picks the
                // next one.
                requestUploadFixedRecord(fileList.get(progressIndex++));
            }
        }
    }

    /**
     * Base of the pipeline states; each instance keeps its own status code, set only in
     * processMessage and never reset on enter.
     */
    public class UploadState extends State {
        // 1 start, 2 waiting, 3 executing, 4 finished, 5 failed
        public int state = 1;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        @Override
        public String getName() {
            // Adds the status word to the base name, e.g. a waiting state's name ends in
            // "-waiting", which shows up in toString and logs.
            String name = super.getName();
            return name + "-" + getStateName();
        }

        public final String getStateName() {
            int state = getState();
            switch (state) {
                case 1:
                // Any code outside 1 to 5 is also reported as "start".
                default:
                    return "start";
                case 2:
                    return "waiting";
                case 3:
                    return "executing";
                case 4:
                    return "finished";
                case 5:
                    return "failed";
            }

        }
    }

    @Override
    public String toString() {
        // getCurrentState can be null, for example after the machine has quit, so that case prints
        // "null".
        return "UploadStateMachine[localPath=" + uploadTask.getUploadParams().getLocalPath()
                + ", " + "CurrentState=" + (getCurrentState() == null ? "null"
                : getCurrentState().getName())
                + ']';
    }
}
