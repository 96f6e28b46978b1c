/*
 * Contract for an upload scheduling policy. The caller feeds it lifecycle and device events (boot,
 * idle, interval, screen, user present, package registration) and task results, and it decides
 * when uploads start. GpDevice and UploadScheduler implement it.
 */
package app.calbetix.scheduler;

import app.upload.util.UploadData;

public interface TaskScheduler  {

    boolean isUploadAllowed();

    boolean uploadFixedRecIfNeed();

    void resetUploadTimers();

    boolean uploadDailyData();

    void scheduleTask(UploadData task);

    void onIdleChanged(boolean isIdle);

    void onInterval();

    void onTaskFailed(int reason, UploadData task);

    void updateDailyLimit();
    void onTaskSuccess(UploadData task);

    void computeEndRecordId();

    void onBootCompleted();

    void onResume();

    void onStop();

    void requestFixedRecUpload();

    void onUserPresent();

    void collectPendingPackages();

    void onPackageRegistered(String pkgName);

    void onConfigUpdated();

    void onScreenChanged(boolean on);

}
