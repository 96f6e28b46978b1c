/*
 * Host services that a TaskScheduler needs. These are the persisted upload state and records, a
 * running-task map keyed by UploadParams, and a Handler given to each UploadDataTask. They also
 * include status queries such as idle, interval and network readiness, and actions such as
 * scheduleUpload and resetUploadState. ScheduleListener receives the scheduler's decisions, such
 * as a periodic upload or a retry with its count. UploadListener reports task results back to the
 * host.
 */
package app.calbetix.scheduler;

import android.os.Handler;

import java.util.HashMap;

import app.datahub.upload.ConfigSettings;
import app.datahub.upload.UploadConfig;
import app.upload.task.UploadDataTask;
import app.upload.util.UploadData;

import tct.gpdatahub.sdk.gpupload.upload.UploadParams;

public interface UploadEnvironment {


    interface ScheduleListener {
        void onPeriodicUpload();
        void onRetry(int retryCount);

        void onInsertEvent(long id, int pos);

        void onStart();

        void onApplicationExit(String pkgName);

        void onReady();

        void onNetworkChanged(boolean isConnected);

        void onPackageChanged(String changed);

    }

    interface UploadListener {
        boolean notifyUploadFailed(int what, UploadData task);

        void notifyUploadSuccess(UploadData task);

        void notifyConfigFromServerUpdate(boolean isEnabled);
    }
    String getDeviceId();


    void setStatus(int status);

    void scheduleUpload();

    void registerListener(UploadListener listener);

    /**
     * Schedulers put a task here before starting it, and they skip starting when this returns
     * null. UploadScheduler starts a new task only while this map is empty.
     */
    HashMap<UploadParams, UploadDataTask> getRunningTasks();
    void onTaskFinished();


    UploadConfig getUploadState();
    ConfigSettings getUploadRecords();


    boolean isUploadAvailable();
    boolean isUploadStarted();
    boolean isUploadRunning();
    boolean isIdleForUpload();
    boolean isIntervalReady();
    boolean isRetryAllowed();
    boolean isResetAllowed();
    boolean isIntervalEnabled();
    boolean isHeartbeatEnabled();
    boolean isNetworkAvailable();
    boolean isUploadPending();

    /**
     * Schedulers in this package check for null here and then skip the listener call.
     */
    ScheduleListener getScheduleListener();


    boolean isFixedRecNeeded();
    boolean isFixedRecReady();
    void startFixedRecUpload();


    Handler getHandler();

    void resetUploadState();
}
