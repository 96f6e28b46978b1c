/*
 * Holds one upload job: the UploadData to send, per-stage enable switches, a bit mask of state
 * flags and a progress value. startStateMachine runs an UploadStateMachine on its own
 * HandlerThread with this task as the callback. Each callback posts a Message to the handler given
 * in the constructor, usually with the UploadData as obj, so the owner learns of success,
 * transform completion, config versions and stage failures. stopUploadTask clears the switches,
 * stops and drops the machine, and quits the thread's looper.
 */
package app.upload.task;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.filemanager.util.Logger;
import app.upload.util.UploadData;
import app.upload.result.UploadCodeResult;

public class UploadDataTask extends UploadTask implements UploadStateMachine.UploadCallback {
    /**
     * Class-wide counter: each constructor takes the current value as its task id and then
     * increments it, so the first task gets id 0 and the tag UploadDataTask-0.
     */
    public static volatile long sTaskIdsCount = 0L;
    public Context mContext;
    public String mTag = null;
    public UploadData mUploadParams;
    public Handler mUploadHandler;
    public UploadStateMachine mUploadStateMachine;

    public boolean mEnableTransform = false;
    public boolean mEnableEncrypt = false;
    public boolean mEnableCompress = false;
    public boolean mEnableSplit = false;
    public boolean mEnableUploading = false;
    public long mTaskId = 0L;
    public boolean mFinishUpload = false;

    /**
     * Bits are only ever added: addStateFlag ORs them in and nothing here clears them, so
     * initFlags leaves the mask at 5376 (4352 | 1024).
     */
    public int mStateFlags = 0;
    /**
     * Stays -1 until setUploadProgress is called.
     */
    public int mUploadProgress = -1;

    public HandlerThread mStateMachineThread = null;


    public UploadDataTask(Context context, UploadData uploadData, Handler handler) {
        mContext = context;
        mUploadParams = uploadData;
        mUploadHandler = handler;
        mTaskId = sTaskIdsCount++;
        mTag = UploadDataTask.class.getSimpleName() + "-" + mTaskId;
        initFlags();
    }

    public int getStateFlags() {
        return mStateFlags;
    }

    public long getTaskId() {
        return mTaskId;
    }

    public UploadData getUploadParams() {
        return mUploadParams;
    }

    public int getUploadProgress() {
        return mUploadProgress;
    }

    public boolean isEnableCompress() {
        return mEnableCompress;
    }

    public boolean isEnableEncrypt() {
        return mEnableEncrypt;
    }

    public boolean isEnableSplit() {
        return mEnableSplit;
    }

    public boolean isEnableTransform() {
        return mEnableTransform;
    }

    public boolean isEnableUploading() {
        return mEnableUploading;
    }

    public void setEnableCompress(boolean enableCompress) {
        this.mEnableCompress = enableCompress;
    }

    public void setEnableEncrypt(boolean enableEncrypt) {
        this.mEnableEncrypt = enableEncrypt;
    }

    public void setEnableTransform(boolean enableTransform) {
        this.mEnableTransform = enableTransform;
    }

    public void setEnableUploading(boolean enableUploading) {
        this.mEnableUploading = enableUploading;
    }

    public void setUploadProgress(int uploadProgress) {
        this.mUploadProgress = uploadProgress;
    }

    public final void initFlags() {
        addStateFlag(4352);
        addStateFlag(1024);
    }


    public void addStateFlag(int flag) {
        mStateFlags = mStateFlags | flag;
    }

    /**
     * The state machine's handler runs on this new thread's looper, created with priority 10, so
     * its work happens off the caller's thread; callbacks can only arrive after this call.
     */
    public void startStateMachine() {
        mStateMachineThread = new HandlerThread("UploadStateMachine-Thread", 10);
        mStateMachineThread.start();
        Handler handler = new Handler(mStateMachineThread.getLooper());
        mUploadStateMachine = new UploadStateMachine(mContext, "UploadStateMachine-" + mTaskId, handler, this);
        mUploadStateMachine.startUpload();
    }

    /**
     * The null checks let this run before startStateMachine; afterwards every isEnable getter
     * reports false.
     */
    public void stopUploadTask() {
        Logger.info(mTag, "[stopUploadTask]");
        mEnableTransform = false;
        mEnableEncrypt = false;
        mEnableCompress = false;
        mEnableSplit = false;
        mEnableUploading = false;
        mFinishUpload = false;
        if (mUploadStateMachine != null) {
            mUploadStateMachine.stopUpload();
            mUploadStateMachine = null;
        }


        if (mStateMachineThread != null) {
            // Quitting the looper discards any messages still queued, so state-machine work that
            // has not run yet is dropped and the thread ends.
            mStateMachineThread.getLooper().quit();
        }
    }

    @Override
    public void onEncrypted() {
        Logger.info(mTag, "[onCompressUploadDataFailed]");
        sendStateMessage(3);
    }

    @Override
    public void onTransFailed() {
        Logger.info(mTag, "[onTransDataFailed]");
        sendStateMessage(2);

    }

    @Override
    public void onUploadDone() {
        Logger.info(mTag, "[notifyUploadTaskSuccess]");
        // Only this success path sets mFinishUpload; the owner then gets message 2 carrying the
        // UploadData.
        mFinishUpload = true;
        Message msg  = mUploadHandler.obtainMessage(2);
        msg.obj = mUploadParams;
        mUploadHandler.sendMessage(msg);
    }

    @Override
    public void onTransDone() {
        Logger.info(mTag, "[onTransDataSuccess]");
        Message msg = mUploadHandler.obtainMessage(15);
        msg.obj = mUploadParams;
        mUploadHandler.sendMessage(msg);

    }

    @Override
    public boolean onVerified(String versionInfo) {
        Logger.info(mTag, "[onServiceConfigUpdate]");
        // The version string, not the UploadData, goes out as obj of message 7, and the state
        // machine is always answered with true.
        Message msg = mUploadHandler.obtainMessage(7);
        msg.obj = versionInfo;
        mUploadHandler.sendMessage(msg);
        return true;
    }

    @Override
    public void onSplitFailed() {
        Logger.info(mTag, "[onSplitFileFailed]");
        sendStateMessage(5);
    }

    @Override
    public void onUploadFailed(Message msg) {
        Logger.info(mTag, "[onUploadingDataFailed]");
        try {
            UploadCodeResult uploadCodeResult = (UploadCodeResult) msg.obj;
        } catch (Exception e) {
            Logger.error(mTag, e.toString());
        }
        sendStateMessage(6);
    }

    @Override
    public void onCompressFailed() {
        Logger.info(mTag, "[onCompressUploadDataFailed]");
        sendStateMessage(4);
    }

    /**
     * All failure paths share message 3 and put the stage in arg1: 2 transform, 3 from
     * onEncrypted, 4 compress, 5 split, 6 upload.
     */
    public final void sendStateMessage(int state) {
        Message msg = mUploadHandler.obtainMessage(3);
        msg.obj = mUploadParams;
        msg.arg1 = state;
        mUploadHandler.sendMessage(msg);
    }

    @Override
    public String toString() {

        // A non-null mUploadParams is printed with its own toString and followed by a newline.
        StringBuilder stateMessage = new StringBuilder(
                "UploadDataTask(taskId=" + mTaskId + "){\n"
                        + "mUploadParams="
                        + (mUploadParams == null ? "null" : mUploadParams + "\n")
                        + "mUploadStateMachine="
                        + (mUploadStateMachine == null ? "null" : mUploadStateMachine) + "\n"
                        + "mEnableTransform=" + mEnableTransform + ", mEnableEncrypt="
                        + mEnableEncrypt + ", mEnableCompress=" + mEnableCompress
                        + ", mEnableUploading=" + mEnableUploading + ", mFinishUpload="
                        + mFinishUpload + ", mUploadProgress=" + mUploadProgress + "\n}");
        return stateMessage.toString();
    }
}
