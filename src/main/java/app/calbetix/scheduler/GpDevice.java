/*
 * Upload scheduling policy for GP builds that keeps no upload timers of its own and reads every
 * decision from the UploadEnvironment. A record task starts only when the environment reports it
 * is idle for upload. Idle, interval, resume and user-present events are passed on to
 * scheduleUpload, to resetUploadState or to the schedule listener's onPeriodicUpload. Many
 * callbacks have empty bodies, and the fixed-record and daily upload methods return false. The
 * only persisted change is in collectPendingPackages, which resets the base-info flag when the app
 * version changes.
 */
package app.calbetix.scheduler;

import android.content.Context;

import app.filemanager.util.Logger;
import tct.datahub.support.ProcessUtils;

import app.datahub.upload.UploadConfig;
import app.upload.task.UploadDataTask;
import app.upload.util.UploadData;

import tct.gpdatahub.sdk.gpupload.upload.UploadParams;

public class GpDevice implements TaskScheduler {

    public UploadEnvironment environment;
    public Context context;
    /**
     * Serialises scheduleTask, so that the idle recheck, the range check and the insertion into
     * the running-task map run as one step for concurrent callers.
     */
    public Object lock = new Object();

    public GpDevice(UploadEnvironment env, Context con) {
        environment = env;
        context = con;
    }

    @Override
    public void onBootCompleted() {

    }

    @Override
    public boolean isUploadAllowed() {
        // Here, whether an upload is allowed depends only on network availability, unlike
        // UploadScheduler, which uses the heartbeat setting.
        return environment.isNetworkAvailable();
    }

    @Override
    public boolean uploadFixedRecIfNeed() {
        return false ;
    }

    @Override
    public void resetUploadTimers() {

    }

    @Override
    public void scheduleTask(UploadData task) {
        Logger.info("GPDevice","[scheduleNewTask] ");
        // Only UploadParams whose type is "record" are accepted. Any other task is dropped without
        // being queued.
        boolean isRecordTask = task instanceof UploadParams && "record".equals(task.getType());
        if(isRecordTask && environment.isIdleForUpload()){
            synchronized (lock) {
                Logger.info("GPDevice","[scheduleNewTask]: isIdleForUploadTask=" + environment.isIdleForUpload());
                // Idle is checked again under the lock, so the decision uses the state as it is
                // after any other scheduleTask call holding the lock has finished.
                if(!environment.isIdleForUpload()) return ;
                UploadParams params =(UploadParams)task;
                // A usable range needs both ids set (not -1) and start strictly below end. For
                // example, start 5 and end 5 is rejected, while start 5 and end 9 goes on.
                if (params.getStartRecordId() == -1 || params.getEndRecordId() == -1
                        || params.getStartRecordId() >= params.getEndRecordId()) {
                    Logger.info("GPDevice","[scheduleNewTask]: return! startId=" + params.getStartRecordId() + ", endId=" + params.getEndRecordId());
                    return;
                }
                UploadDataTask uploadTask = new UploadDataTask(context, task, environment.getHandler());
                // Pipeline settings: transform, compress and upload are on, and encryption is off;
                // UploadScheduler uses the same settings.
                uploadTask.setEnableTransform(true);
                uploadTask.setEnableEncrypt(false);
                uploadTask.setEnableCompress(true);
                uploadTask.setEnableUploading(true);
                // Without a running-task map the task is neither registered nor started. When the
                // map exists, the task is put into it before its state machine starts.
                if(environment.getRunningTasks() != null) {
                    environment.getRunningTasks().put((UploadParams) task, uploadTask);
                    uploadTask.startStateMachine();
                }
            }
        }
    }

    @Override
    public void onIdleChanged(boolean idle) {
        // Nothing happens unless the environment allows a retry. Becoming idle schedules an
        // upload; leaving idle starts a periodic upload only if the environment still reports it
        // is idle for upload.
        if(environment.isRetryAllowed()) {
           if (idle) {
                environment.scheduleUpload();
            } else if (environment.isIdleForUpload()) {
               if(environment.getScheduleListener() != null){
                   environment.getScheduleListener().onPeriodicUpload();
               }
            }
        }
    }

    @Override
    public void onInterval() {
        Logger.info("GPDevice","intervalRunnable..");
        // When interval uploads are disabled or not yet due, the environment's upload state is
        // reset instead of starting an upload.
        if(environment.isIntervalEnabled() && environment.isIntervalReady()) {
            if(environment.getScheduleListener() != null){
                environment.getScheduleListener().onPeriodicUpload();
            }
        }else{
            environment.resetUploadState();
        }
    }

    @Override
    public void onTaskFailed(int what, UploadData task) {

    }

    @Override
    public void onResume() {
        environment.scheduleUpload();
    }

    @Override
    public void requestFixedRecUpload() {
    }

    @Override
    public void onUserPresent() {
        // A periodic upload is requested only when an upload is already running and the
        // environment reports it is idle for upload.
        if(environment.isUploadRunning() && environment.isIdleForUpload()){
            if(environment.getScheduleListener() != null){
                environment.getScheduleListener().onPeriodicUpload();
            }
        }
    }

    @Override
    public void computeEndRecordId() {

    }

    @Override
    public void onPackageRegistered(String pkgName) {

    }

    @Override
    public boolean uploadDailyData() {
        return false;
    }

    @Override
    public void updateDailyLimit() {

    }

    @Override
    public void collectPendingPackages() {
        int versionCode = ProcessUtils.getVersionCode(context);
        UploadConfig mUploadConfig = environment.getUploadState();
        // Examples: a stored value of -1 always forces base info to be uploaded again; stored 12
        // with current 13 also forces it; a current value of -1 (lookup failed) with stored 12
        // leaves the state as it is.
        if (mUploadConfig.getVersionCode() == -1
                || ((versionCode != -1) && (versionCode != mUploadConfig.getVersionCode()))) {
            // version code unknown or changed: base info has to be uploaded again
            mUploadConfig.setUploadBaseInfo(false);
            mUploadConfig.setVersionCode(versionCode);
            mUploadConfig.save();
        }
    }

    @Override
    public void onTaskSuccess(UploadData task) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onConfigUpdated() {

    }

    @Override
    public void onScreenChanged(boolean on) {

    }
}
