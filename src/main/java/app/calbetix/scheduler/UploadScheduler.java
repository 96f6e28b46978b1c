/*
 * Default scheduling policy. It queues upload tasks and runs them one at a time, and it sends a
 * heartbeat request on every interval. The heartbeat answer decides whether to reset upload state,
 * start a fixed-record upload, start the daily upload, or tell the listener to retry. Persisted
 * dates and settings live in the environment's UploadConfig; the in-memory fields nextExpectTime,
 * nextFixedRecTime and dailyLimitTime hold deadlines in milliseconds, where 0 means unset. Network
 * results arrive in callbacks, so the sendingHeartbeat and fixedRecRequested flags block a second
 * request of the same kind until the callback clears them. The static one-argument helpers take
 * the scheduler as a parameter, and the anonymous callbacks use them to reach its state.
 */
package app.calbetix.scheduler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import app.datahub.sdk.common.util.DeviceUtils;
import app.filemanager.util.Logger;
import tct.datahub.support.TimeUtil;

import app.datahub.upload.BaseInfoRecord;
import app.datahub.upload.ConfigSettings;
import app.datahub.upload.NetworkHelper;
import app.datahub.upload.UploadConfig;
import app.upload.task.UploadDataTask;
import app.upload.util.UploadData;
import app.upload.util.UploadUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tct.gpdatahub.sdk.gpupload.upload.UploadParams;

public class
UploadScheduler implements TaskScheduler {

    public static final String TAG = "f";
    public UploadEnvironment environment = null;
    public final UploadConfig getState(){
        return environment.getUploadState();
    }

    public final ConfigSettings getRecords(){
        return environment.getUploadRecords();
    }
    public Context context=null;
    /**
     * Packages whose base info has not been uploaded yet, kept in insertion order without
     * duplicates; onPackageRegistered and collectPendingPackages fill it.
     */
    public List<String> pendingPackages = new LinkedList<String>();
    /**
     * Queued tasks keyed by their params; insertion order makes scheduleTaskIfNeeded start the
     * oldest one first.
     */
    public LinkedHashMap<UploadParams, UploadDataTask> pendingTasks = new LinkedHashMap<UploadParams, UploadDataTask>();
    /**
     * Cleared when a fixed-record request returns result 0.
     */
    public HashSet<Long> completedIds = new HashSet<Long> ();

    /**
     * Millisecond deadline for the next daily upload attempt. 0 means the configured expect time
     * of day applies instead.
     */
    public long nextExpectTime = 0;
    /**
     * Deadline after which a change to idle resets upload state. 0 turns this off.
     */
    public long dailyLimitTime = 0;

    /**
     * Earliest time for the next fixed-record attempt. 0 means an attempt may start now.
     */
    public long nextFixedRecTime = 0;
    public boolean fixedRecRequested = false;

    public boolean uploadEnabled = false;
    /**
     * Version from the last heartbeat response. The first parsed version counts as a change unless
     * it equals this initial value.
     */
    public String lastVersion = "";

    public int retryCount = 0;

    public boolean sendingHeartbeat = false;

    public static String getTag() {
        return TAG;
    }

    public static boolean setSendingHeartbeat(UploadScheduler f, boolean sendingHeartbeat) {
        f.sendingHeartbeat = sendingHeartbeat;
        return sendingHeartbeat;
    }

    /**
     * Every method dereferences environment and context without checking, so both must be
     * non-null.
     */
    public UploadScheduler(UploadEnvironment environment, Context context) {
        new ArrayList<>();
        new ArrayList<>();
        new LinkedList<>();
        new LinkedList<>();
        new HashMap<>();
        this.environment = environment;
        this.context = context;
    }

    @Override
    public void onBootCompleted(){
        Logger.info(TAG, "[onBootCompleted]: ");
        boolean dirty = false;
        UploadConfig mUploadConfig = getState();
        if (mUploadConfig.getLastUploadDate() == null) {
            mUploadConfig.setLastUploadDate(TimeUtil.getYesterday());
            dirty = true;
         }
        if (mUploadConfig.getLastUploadFixedRecDate() == null) {
            mUploadConfig.setLastUploadFixedRecDate(TimeUtil.getYesterday());
            dirty = true;
         }
        if (mUploadConfig.getLastQueryTime() == null) {
            Logger.info(TAG, "[onStart]: getYesterday=" + TimeUtil.getYesterday());
            // The query start becomes yesterday's date with a time suffix one second past
            // midnight.
            mUploadConfig.setLastQueryTime(TimeUtil.getYesterday() + "-00:00:01");
            dirty = true;
         }

        if (mUploadConfig.getExpectTime() == null) {
            mUploadConfig.setExpectTime(TimeUtil.getCurrentTime());
            dirty = true;
        }

        if (dirty) {
            mUploadConfig.save();
        }
    }

    @Override
    public boolean isUploadAllowed() {
        // Here, permission to upload follows the heartbeat setting rather than network state.
        return environment.isHeartbeatEnabled();
    }

    @Override
    public boolean uploadFixedRecIfNeed(){
        Logger.info(TAG, "[uploadFixedRecIfNeed] mNextTryUploadFixedRecTime=" + nextFixedRecTime
                + ", mNextTryUploadFixedRecTime=" + nextFixedRecTime + ", curTime="
                + System.currentTimeMillis());
        boolean started = false;
        if (!(environment.isFixedRecNeeded())) {
            return started;
        }
        // Due when no retry time is set or the retry time has passed, and no fixed-record request
        // is already pending. The environment starts the actual upload.
        if ((nextFixedRecTime == 0)
                || (nextFixedRecTime <= System.currentTimeMillis())) {
            if (!fixedRecRequested) {
                environment.startFixedRecUpload();
                started = true;
            }
        }
        return started;
    }

    @Override
    public void resetUploadTimers(){
        // The environment can veto the reset; otherwise both deadlines go back to 0, making the
        // daily and fixed-record attempts due again.
        if(!environment.isResetAllowed()) return ;
        nextExpectTime = 0;
        nextFixedRecTime = 0;
    }


    @Override
    public void scheduleTask(UploadData task){
        // A task must be an UploadParams, because it is cast below. A task already queued (by map
        // key equality) is ignored, and the new task starts at once only if nothing else is
        // running.
        if(task == null) return ;
        if(pendingTasks.containsKey(task)){
            return ;
        }
        UploadParams params = (UploadParams) task;
        UploadDataTask pending = new UploadDataTask(context, params, environment.getHandler());
        pendingTasks.put(params ,pending);
        scheduleTaskIfNeeded();
    }

    @Override
    public void onStop(){

    }

    @Override
    public void onIdleChanged(boolean isIdle) {
        // Only the change to idle matters. When a request-config interval is set and the daily
        // limit has passed, upload state is reset first, and then an upload is scheduled in either
        // case.
        if(isIdle) {
            UploadConfig mUploadConfig = getState();
            if (mUploadConfig.getRequestConfigIntervalHours() != 0) {
                if (dailyLimitTime != 0
                        && dailyLimitTime < System.currentTimeMillis()) {
                    environment.resetUploadState();
                }
            }
            environment.scheduleUpload();
        }
    }

    @Override
    public void onInterval(){
        sendHeartbeat();
    }

    @Override
    public void onTaskFailed(int reason, UploadData task){
        // Any failure, whatever the reason, postpones the next daily attempt by 30 minutes
        // (1800000 ms).
        nextExpectTime = System.currentTimeMillis() + 1800000;
    }

    @Override
    public void onResume(){

    }

    @Override
    public void requestFixedRecUpload(){
         Logger.info(TAG, "[requestUploadFixedRec]: ");
         // The flag blocks a second request until the callback clears it, which the callback does
         // for every result code.
         if (!fixedRecRequested) {
            fixedRecRequested = true;
            Bundle data = new Bundle();
            data.putString("url", UploadUrls.getDailyDataUrl());
            NetworkHelper.requestDatahubUpload(context, new NetworkHelper.ResultCallback() {
                @Override
                public void onResult(Message msg) {
                    Logger.info(getTag(), "[requestUploadFixedRec]: onResult="
                            + msg.what);
                    switch (msg.what) {
                        // Result 0 records today as the fixed-record date, saves it, clears
                        // completedIds and lets the next attempt start immediately. Any result
                        // other than 0 or 1 only clears the request flag.
                        case 0:
                            getStateOf(UploadScheduler.this).setLastUploadFixedRecDate(TimeUtil
                                            .getToday());
                            getStateOf(UploadScheduler.this).save();
                            getCompletedIds(UploadScheduler.this).clear();
                            nextFixedRecTime = 0;
                            break;

                        case 1:
                            // retry after the query interval
                            nextFixedRecTime = System.currentTimeMillis()
                                    + getStateOf(UploadScheduler.this).getQueryIntervalMillis();
                            break;
                    }

                    setFixedRecRequested(UploadScheduler.this, false);
                }
            }, 0, 1, data);
        }
    }


    @Override
    public void onUserPresent() {

    }

    @Override
    public void computeEndRecordId() {
        // Same 30-minute postponement as onTaskFailed: a call at time t allows the next daily
        // attempt only after t + 1800000.
        nextExpectTime = System.currentTimeMillis() + 1800000;
        Logger.info(TAG, "[computeEndRecordId] mNextTryUploadExpectTime=" + nextExpectTime
                + ", curMillis=" + System.currentTimeMillis());
    }

    @Override
    public void onPackageRegistered(String pkgName){
        // The state is saved before the checks, so it is saved even for packages that are already
        // known.
        getState().save();
        if(getRecords().isUploaded(pkgName)) return ;
        if(pendingPackages.contains(pkgName)) return;
        Logger.info(TAG, "[updateBaseInfoConfigWhenRegister] pkgName=" + pkgName);
        pendingPackages.add(pkgName);
    }


    public static HashSet getCompletedIds(UploadScheduler f) {
        return f.completedIds;
    }

    @Override
    public void updateDailyLimit(){
        // Example: an interval of 24 hours sets the limit to now + 86400000 ms. An interval of 0
        // clears it, so onIdleChanged never resets on that account.
        if (getState().getRequestConfigIntervalHours() != 0) {
            dailyLimitTime = System.currentTimeMillis()
                    + getState().getRequestConfigIntervalHours()*3600000L;
        }else {
            dailyLimitTime = 0;
        }
    }


    public static UploadConfig getStateOf(UploadScheduler f){
        return f.getState();
    }

    public static long setNextFixedRecTime(UploadScheduler f,
                                            long nextTryUploadFixedRecTime) {
        f.nextFixedRecTime = nextTryUploadFixedRecTime;
        return nextTryUploadFixedRecTime;
    }

    /**
     * Expects an object whose "data" member holds a "version" string. A parse error or a missing
     * key is logged, reports no change and leaves lastVersion as it was.
     */
    public final boolean parseVersion(String jsonStr) {
        JSONObject jsonObject = null;
        boolean changed = false;
        try {
            jsonObject = new JSONObject(jsonStr);
            JSONObject dataObject = jsonObject.getJSONObject("data");
            String newVersion = dataObject.getString("version");
            if (!lastVersion.equals(newVersion)) {
                lastVersion = newVersion;
                changed = true;
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
        }
        return changed;
    }

    public static boolean setFixedRecRequested(UploadScheduler f, boolean m) {
        f.fixedRecRequested = m;
        return m;
    }

    @Override
    public void collectPendingPackages() {
        // Adds every record that is not yet uploaded and has a non-empty package name, skipping
        // names already queued. Does nothing when there are no records.
        if (null == environment.getUploadRecords().getBaseInfoRecords()) return ;
        for (BaseInfoRecord baseInfoRec  : environment.getUploadRecords().getBaseInfoRecords().values()) {
            if(baseInfoRec.isUploaded()) continue ;
            if(TextUtils.isEmpty(baseInfoRec.getPackageName())) continue;
            if(pendingPackages.contains(baseInfoRec.getPackageName())) continue ;
            pendingPackages.add(baseInfoRec.getPackageName());
        }
    }

    public static boolean checkVersionChanged(UploadScheduler f, String jsonStr) {
        return f.parseVersion(jsonStr);
    }

    public static UploadEnvironment getEnvironment(UploadScheduler f) {
        return f.environment;
    }

    public static boolean isUploadEnabled(UploadScheduler f) {
        return f.uploadEnabled;
    }

    public static int getRetryCount(UploadScheduler f) {
        return f.retryCount;
    }

    public final void scheduleTaskIfNeeded(){
        // At most one task runs at a time. The method returns when the queue is empty, there is no
        // running map, or any task is already running.
        if(pendingTasks.isEmpty() || environment.getRunningTasks() == null || environment.getRunningTasks().size() >= 1){
            Logger.info(TAG, "[scheduleTaskOnGoingIfNeed]: nothing to do " );
            return ;
        }
        UploadParams taskKey = null;
        if(pendingTasks.keySet() != null && pendingTasks.keySet().size() > 0 && pendingTasks.keySet().iterator() != null){
            taskKey = pendingTasks.keySet().iterator().next();
        }else{
            return ;
        }

        UploadDataTask currentTask = pendingTasks.get(taskKey);
        currentTask.setEnableTransform(true);
        currentTask.setEnableEncrypt(false);
        currentTask.setEnableCompress(true);
        currentTask.setEnableUploading(true);

        // The task moves from the queue to the running map before its state machine starts. The
        // map key comes from the task's own params.
        environment.getRunningTasks().put((UploadParams) currentTask.getUploadParams(), currentTask);
        pendingTasks.remove(currentTask.getUploadParams());
        currentTask.startStateMachine();
    }

    public final void sendHeartbeat() {
        Logger.info(TAG, "[sendHeadBeatToServerIfNeed].."
                + "mSendingHeadBeat = " + sendingHeartbeat);
        if(!environment.isHeartbeatEnabled()) return ;
        if (sendingHeartbeat) return ;
        // Set before the request is sent; the callback clears it for every result, so heartbeats
        // never overlap.
        sendingHeartbeat = true;
        String teyeId = getState().getTeyeId();
        context.getPackageName();
        String url = UploadUrls
                .getUploadUrl(teyeId,
                        DeviceUtils.getDeviceId(context));
        Logger.info(TAG, "[sendHeadBeatToServerIfNeed].." + "url = " + url);
        NetworkHelper.requestJsonInfoByUrl(context, new NetworkHelper.ResultCallback() {
            @Override
            public void onResult(Message msg) {
                Logger.info(getTag(),
                        "[sendHeadBeatToServerIfNeed]: "
                                + " onResult what=" + msg.what);
                // On result 0, a changed version resets upload state. Otherwise a fixed-record
                // upload takes precedence, and only if none started does the daily upload or a
                // listener retry follow. A payload that is not a String counts as no version
                // change.
                if (msg.what == 0) {
                    boolean isVersionChanged = false;
                    if (msg.obj instanceof String) {
                        Logger.info(getTag(),
                                "[sendHeadBeatToServerIfNeed]: success msg="
                                        + msg.obj);
                        isVersionChanged = checkVersionChanged(UploadScheduler.this, (String) msg.obj);
                    }

                    if (isVersionChanged) {
                        getEnvironment(UploadScheduler.this)
                                .resetUploadState();
                    } else {
                        // start fixed rec upload task if needed
                        boolean res = uploadFixedRecIfNeed();
                        if (!res) {
                            // bit 0x2 of the upload policy flag skips the daily upload
                            if (!isUploadEnabled(UploadScheduler.this)
                                    && (((getStateOf(UploadScheduler.this)
                                    .getUploadPolicyFlag()) & 2) == 0)) {
                                uploadDailyData();
                            } else {
                                UploadEnvironment.ScheduleListener listener = getEnvironment(
                                        UploadScheduler.this)
                                        .getScheduleListener();
                                if (listener != null) {
                                    listener.onRetry(getRetryCount(
                                                    UploadScheduler.this));
                                }
                            }
                        }
                    }
                } else {
                    Logger.info(getTag(),
                            "[sendHeadBeatToServerIfNeed]: failed");
                }
                setSendingHeartbeat(UploadScheduler.this, false);
            }
        }, 0, 1, url, null);
    }


    public final void updateLastUploadDate(String date) {
        Logger.info(TAG, "[updateLastUploadDate]: curDate=" + date);
         // An empty or null date leaves the stored date unchanged.
         if(TextUtils.isEmpty(date)) return ;
        getState().setLastUploadDate(date);
        getState().save();
     }

    @Override
    public void onTaskSuccess(UploadData task){
        Logger.info(TAG, "[handleTaskSuccess]: ");
        // Clearing the deadline makes uploadDailyData use the configured expect time again. When
        // the recorded date equals today, the task date also stops further daily uploads that day.
        nextExpectTime = 0;
        updateLastUploadDate(task.getDate());
        environment.onTaskFinished();
    }

    @Override
    public boolean uploadDailyData(){
        boolean started = false;
        if(!environment.isUploadAvailable()) return started;
        String today = TimeUtil.getToday();
        UploadEnvironment.ScheduleListener listener = environment.getScheduleListener();
        Logger.info(TAG, "[uploadDailyDataIfNeed] enter..");
        if (listener == null || getState().getLastUploadDate().equals(today)) return started;
        boolean needStart = false;
        String curTime = TimeUtil.getCurrentTime();
        String expectTime = getState().getExpectTime();
        if (nextExpectTime == 0 && !TextUtils.isEmpty(expectTime)
                && TimeUtil.compareTime(curTime, expectTime) == 1) {
            // check expect time first.
            needStart = true;
            Logger.info(TAG, "[uploadDailyDataIfNeed]: time to expect time to schedule");
        } else if (nextExpectTime != 0
                && nextExpectTime < System.currentTimeMillis()) {

            needStart = true;
            Logger.info(TAG, "[uploadDailyDataIfNeed]: time to next expect time to schedule");
        }
        if (needStart) {
            listener.onPeriodicUpload();
            started = true;
        }
        return started;
    }


    @Override
    public void onConfigUpdated() {

    }

    @Override
    public void onScreenChanged(boolean on) {

    }
}
