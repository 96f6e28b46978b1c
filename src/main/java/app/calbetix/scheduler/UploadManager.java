/*
 * Coordinates when recorded events are uploaded, reacting to boot, screen, network, battery,
 * insert and timer triggers. Callers reach it through screenCallback or the public interface, and
 * most triggers become messages on one background HandlerThread, where messageCallback runs each
 * handler in turn. Upload work is handed to a single uploader chosen in the constructor; this
 * class keeps the shared state it relies on: the flags, uploadConfig with its unUpload/unQuery
 * record indexes, and the uploadingTasks map of in-flight work. onResume must have loaded the
 * configuration before other paths run, since many methods read uploadConfig without a null check.
 */
package app.calbetix.scheduler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import app.datahub.DataHubManager;
import app.datahub.common.config.BlockedProducts;
import tct.datahub.config.FeatureFlags;
import tct.datahub.config.SdkSwitch;
import tct.datahub.support.ConfigStore;
import app.datahub.sdk.common.util.DeviceUtils;
import tct.datahub.support.FileUtil;
import app.filemanager.util.Logger;
import app.core.util.NetworkUtil;
import tct.datahub.support.TimeUtil;
import app.datahub.upload.ConfigSettings;
import app.datahub.upload.NetworkHelper;
import app.datahub.upload.UploadConfig;
import app.datahub.upload.UploadRecordHelper;
import app.upload.task.UploadDataTask;
import app.upload.util.UploadData;
import app.upload.util.UploadUrls;

import tct.gpdatahub.sdk.gpupload.provider.DataProvider;
import tct.gpdatahub.sdk.gpupload.upload.UploadParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager implements TaskScheduler, UploadEnvironment {
    public static final String TAG = "g";
    public Context context = null;
    public ConfigSettings configStore = null;
    public UploadConfig uploadConfig = null;
    /**
     * Set once in the constructor; every delegated call (onResume, scheduleTask, onInterval and so
     * on) goes to this one instance.
     */
    public TaskScheduler uploader = null;
    public HandlerThread uploadThread;
    public Handler uploadHandler;
    /**
     * Guards only the availability check and task build in handleOnRequestUploadNewTask; other
     * state is touched without it.
     */
    public Object lock = new Object();
    public UploadListener stateListener = null;
    /**
     * Presence of a key means that upload is in flight: isIdleForUpload and isUploadStarted test
     * emptiness, and success/failure results are acted on only for params still held here.
     */
    public HashMap<UploadParams, UploadDataTask> uploadingTasks = new HashMap<>();
    /**
     * True when ConfigStore reports the GP build; this picks GpDevice as the uploader and skips
     * the fixed-record, daily-upload and package-registration paths.
     */
    public boolean useLocalUploader = false;
    public boolean bootCompleted = false;
    /**
     * Set only after a server config response string has been applied in requestConfigFromServer;
     * gates screen handling and insert handling.
     */
    public boolean serverConfigInit = false;
    public boolean teyeIdInit = false;
    /**
     * Set once onResume has loaded the local configuration; uploadConfig is null before that.
     */
    public boolean localConfigInit = false;
    public boolean networkConnected = false;
    public boolean screenOn = false;
    /**
     * Keeps a second config request from starting while one is outstanding; the request callback
     * clears it whatever the result.
     */
    public boolean configRequesting = false;
    /**
     * When true, every server config applied in updateConfigFromServer has its interval replaced
     * by defaultIntervalSeconds.
     */
    public boolean useDefaultInterval = false;
    public int defaultIntervalSeconds = 300;//use 5 minutes as default interval.
    /**
     * Listener handed out by getScheduleListener. Its methods run on the caller's thread, so most
     * of them only queue messages for uploadHandler; onPackageChanged and onInsertEvent act in
     * place instead.
     */
    public ScheduleListener screenCallback = new ScheduleListener() {
        @Override
        public void onReady() {
            // Until boot and user setup are done (or, on the local uploader, until config is
            // loaded) the stop request is ignored; otherwise MSG_ON_STOP stops all tasks and quits
            // the upload thread.
            if (!isResetAllowed()) {
                return;
            }
            uploadHandler.sendEmptyMessage(MSG_ON_STOP);
        }
        @Override
        public void onNetworkChanged(boolean on) {
            Logger.info(TAG, "[onScreenChanged]: screenOn=" + on);
            // Removing any queued screen message means only the last state is applied: off then on
            // within 5 s drops the pending off and applies on at once. The interval runnable is
            // removed so it cannot fire between the change and its handling.
            if (serverConfigInit && uploadConfig != null && uploadConfig.isDatahubEnable()) {
                //remove the pending requests.
                uploadHandler.removeMessages(MSG_ON_SCREEN_CHANGED);
                uploadHandler.removeCallbacks(intervalRunnable);
                Message msg = uploadHandler.obtainMessage(MSG_ON_SCREEN_CHANGED);
                msg.obj = on;
                if (on) {
                    uploadHandler.sendMessage(msg);
                } else {
                    uploadHandler.sendMessageDelayed(msg, 5000);//delay 5 seconds when screen off.
                }
            }
        }
        @Override
        public void onRetry(int delayMs) {
            // Any earlier pending retry is replaced, so only the latest delay counts; the message
            // ends in onRequestUploadNewTaskMsg(null), which builds a fresh record task.
            uploadHandler.removeMessages(MSG_RETRY_SCHEDULE_UPLOAD);
            Message message = uploadHandler.obtainMessage(MSG_RETRY_SCHEDULE_UPLOAD);
            uploadHandler.sendMessageDelayed(message, delayMs);
        }
        @Override
        public void onPeriodicUpload() {
            // Same message as onRetry but sent without delay, replacing any retry still waiting.
            uploadHandler.removeMessages(MSG_RETRY_SCHEDULE_UPLOAD);
            Message message = uploadHandler.obtainMessage(MSG_RETRY_SCHEDULE_UPLOAD);
            uploadHandler.sendMessage(message);
        }
        @Override
        public void onPackageChanged(String packageName) {
            if (!isResetAllowed()) {
                return;
            }
            Logger.info(TAG, "[onPhoneStatusChanged]");
            // The parameter carries an intent action string. Regaining connectivity re-requests
            // config when server config or the id is still missing, then reschedules; losing it
            // cancels the interval job.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(packageName)) {
                if (NetworkUtil.isNetworkAvailable(context)) {
                    networkConnected = true;
                    if (!serverConfigInit || !teyeIdInit) {
                        setStatus(0);
                    }
                    scheduleUpload();
                } else {
                    networkConnected = false;
                    cancelIntervalJob();
                }
            } else if ("android.intent.action.BATTERY_CHANGED".equals(packageName)) { //检查是否到达了固定的上传时间
                // compareTime returning 1 is read as the current time being past the expected
                // upload time; only the non-local uploader does fixed-record uploads.
                if (!useLocalUploader && serverConfigInit && teyeIdInit &&
                        !TextUtils.isEmpty(uploadConfig.getExpectTime()) &&
                        TimeUtil.compareTime(TimeUtil.getCurrentTime(),
                                uploadConfig.getExpectTime()) == 1) { //当前时间超过了固定上传时间点
                    uploadFixedRecIfNeed();
                }
            }
        }
        @Override
        public void onApplicationExit(String packageName) {
            // Queued only when policy bit 8 is set with config loaded and datahub enabled; the
            // handler then acts only for the local uploader.
            if (isUploadRunning()) {
                uploadHandler.removeMessages(MSG_ON_USER_PRESENT);
                Message authenTask = uploadHandler.obtainMessage(MSG_ON_USER_PRESENT);
                uploadHandler.sendMessage(authenTask);
            }
        }
        @Override
        public void onInsertEvent(long inserType, int eventType) {
            // Runs directly on the calling thread, not on the upload thread.
            handleInsertEvent(inserType, eventType);
        }
        @Override
        public void onStart() {
            uploadHandler.sendEmptyMessage(MSG_ON_RESUME);
        }
    };
    /**
     * Codes dispatched by messageCallback; MSG_IGNORED is accepted and dropped, and any unlisted
     * code makes handleMessage return false.
     */
    private final static int MSG_ON_RESUME = 0;
    private final static int MSG_TASK_READY = 1;
    private final static int MSG_UPLOAD_TASK_SUCCESS = 2;
    private final static int MSG_UPLOAD_TASK_FAILED = 3;
    private final static int MSG_IGNORED = 4;
    private final static int MSG_ON_TASK_FINISHED = 6;
    private final static int MSG_UPDATE_SERVER_CONFIG = 7;
    private final static int MSG_GET_TEYEID_IF_NEED = 8;
    private final static int MSG_ON_PACKAGE_REGISTERED = 9;
    private final static int MSG_ON_USER_PRESENT = 10;
    private final static int MSG_ON_FIXED_REC = 12;
    private final static int MSG_ON_SCREEN_CHANGED = 13;
    private final static int MSG_ON_BOOT_COMPLETED = 14;
    private final static int MSG_ON_TRANSFORM_DATA_SUCCESS = 15;
    private final static int MSG_RESET_UPLOAD = 16;
    private final static int MSG_RETRY_SCHEDULE_UPLOAD = 17;
    private final static int MSG_ON_STOP = 99;
    /**
     * messageCallback is already set here because all field initializers run before the
     * constructor body, wherever they sit in the class. uploadConfig is not loaded yet, so nothing
     * here may read it.
     */
    public UploadManager(Context c) {
        context = c;
        // The thread must be started before getLooper, which waits for the looper to exist;
        // background priority keeps upload work below foreground threads.
        uploadThread = new HandlerThread(TAG + "-UploadThread", Process.THREAD_PRIORITY_BACKGROUND);
        uploadThread.start();
        uploadHandler = new Handler(uploadThread.getLooper(), messageCallback);
        useLocalUploader = ConfigStore.getInstance(context).isGpVersion();
        if (useLocalUploader) {
            uploader = new GpDevice(this, context);
        } else {
            uploader = new UploadScheduler(this, context);
        }
    }
    public Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Logger.info(TAG, "[UploadCallback] msg.what : " + msg.what);
            switch (msg.what) {
                case MSG_ON_RESUME:
                    onResume();
                    break;
                // Carries the UploadData posted by handleOnRequestUploadNewTask.
                case MSG_TASK_READY:
                    handleMessageObject(msg.obj);
                    break;
                case MSG_UPLOAD_TASK_SUCCESS:
                    Logger.info(TAG, "MSG_UPLOAD_TASK_SUCCESS success!!");
                    // A success for params no longer tracked (for example after onStop or a
                    // failure removed them) is only logged and changes no indexes.
                    UploadData uploadParams = (UploadData) msg.obj;
                    if (uploadParams != null && isTrackedUploadParams(uploadParams)) {
                        onTaskSuccess(uploadParams);
                    } else {
                        Logger.warn("upload success, but no UploadParams...WTF!");
                    }
                    break;
                case MSG_UPLOAD_TASK_FAILED:
                    int reason = msg.arg1;
                    UploadData mp = (UploadData) msg.obj;
                    Logger.info(TAG, "MSG_UPLOAD_TASK_FAILED failed!! path=" + mp.getLocalPath());
                    onTaskFailed(reason, mp);
                    break;
                case MSG_IGNORED:
                    break;
                case MSG_ON_STOP:
                    onStop();
                    break;
                // Arrives 60 s after the last onTaskFinished call and recomputes the expected
                // upload time.
                case MSG_ON_TASK_FINISHED:
                    updateExpectTime();
                    break;
                case MSG_UPDATE_SERVER_CONFIG:
                    String config = (String) msg.obj;
                    updateConfigFromServer(config);
                    break;
                case MSG_GET_TEYEID_IF_NEED:
                    requestConfigFromServer();
                    break;
                case MSG_ON_PACKAGE_REGISTERED:
                    String packageName = (String) msg.obj;
                    onPackageRegistered(packageName);
                    break;
                case MSG_ON_USER_PRESENT:
                    onUserPresent();
                    break;
                case MSG_ON_FIXED_REC:
                    requestFixedRecUpload();
                    break;
                case MSG_ON_SCREEN_CHANGED:
                    Object o = msg.obj;
                    if (o instanceof Boolean) {
                        boolean on = (boolean) o;
                        handleScreenChanged(on);
                    }
                    break;
                case MSG_ON_BOOT_COMPLETED:
                    onBootCompleted();
                    break;
                case MSG_ON_TRANSFORM_DATA_SUCCESS:
                    UploadData params = (UploadData) msg.obj;
                    onTransformDataSuccess(params);
                    break;
                case MSG_RESET_UPLOAD:
                    resetUploadTimers();
                    break;
                case MSG_RETRY_SCHEDULE_UPLOAD:
                    onRequestUploadNewTaskMsg(null);
                    break;
                default:
                    return false;
            }
            return true;
        }
    };
    @Override
    public Handler getHandler() {
        return uploadHandler;
    }
    /**
     * Params already tracked count as a failure with reason 1 rather than being scheduled a second
     * time. Any other object leads to onTaskFailed(0, null), which changes nothing because null is
     * never tracked.
     */
    private void handleMessageObject(Object object) {
        if (object instanceof UploadData) {
            UploadData params = (UploadData)object;
            if (isTrackedUploadParams(params)) {
                onTaskFailed(1, params);
            } else {
                scheduleTask(params);
            }
        } else {
            onTaskFailed(0, null);
        }
    }
    /**
     * Only the unQuery index moves to the end id, so later queries skip already transformed
     * records while the upload start stays where it was.
     */
    private void onTransformDataSuccess(UploadData params) {
        if (isTrackedUploadParams(params)) {
            long lastQueryIndex = params.getEndRecordId();
            uploadConfig.setUnQueryMobileEventIndex(lastQueryIndex);
            uploadConfig.save();
            Logger.info(TAG, "[handleTransformDataSuccess] lastQueryIndex=" + lastQueryIndex);
        }
    }
    /**
     * Null params and zero delay ask handleOnRequestUploadNewTask to build a new record task from
     * the stored indexes.
     */
    private void onRequestUploadNewTaskMsg(UploadData params) {
        handleOnRequestUploadNewTask(params, 0);
    }
    @Override
    public void onBootCompleted() {
        // Screen state is read here because no screen change may have arrived since boot, and
        // screenOn gates scheduleUpload.
        bootCompleted = true;
        // we need to query the screen status.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            screenOn = powerManager.isInteractive();
            Logger.info(TAG, "[handleOnBootCompleted]: mIsScreenON=" + screenOn);
        }
        networkConnected = NetworkUtil.isNetworkAvailable(context);
        uploader.onBootCompleted();
        if (!serverConfigInit) {
            setStatus(0);
        }
        // The non-local uploader waits for user setup to finish before any timer is scheduled; the
        // local one schedules right away.
        if (useLocalUploader || uploadConfig.isUserSetupComplete()) {
            scheduleUpload();
        }
    }
    @Override
    public boolean isUploadAllowed() {
        return uploader.isUploadAllowed();
    }
    @Override
    public boolean uploadFixedRecIfNeed() {
        Logger.info(TAG, "[uploadFixedRecIfNeed] fixDate=" + uploadConfig.getLastUploadFixedRecDate() +
                ", toDay=" + TimeUtil.getToday());
        // Both gates must pass: the daily check in isFixedRecNeeded and a non-local uploader;
        // otherwise nothing is sent and false is returned.
        if (isFixedRecNeeded() && !useLocalUploader) {
            return uploader.uploadFixedRecIfNeed();
        } else {
            return false;
        }
    }
    @Override
    public void setStatus(int delayMs) {
        // Despite the name, this queues a config request (MSG_GET_TEYEID_IF_NEED leads to
        // requestConfigFromServer); removing the pending one first merges repeated calls into a
        // single request after the latest delay.
        uploadHandler.removeMessages(MSG_GET_TEYEID_IF_NEED);
        final Message message = uploadHandler.obtainMessage(MSG_GET_TEYEID_IF_NEED);
        uploadHandler.sendMessageDelayed(message, delayMs);
    }
    @Override
    public void resetUploadTimers() {
        if (!isResetAllowed()) {
            return;
        }
        uploader.resetUploadTimers();
    }
    @Override
    public boolean isIntervalReady() {
        return teyeIdInit;
    }
    @Override
    public void startFixedRecUpload() {
        // Removing first merges repeated calls into one pending fixed-record request.
        uploadHandler.removeMessages(MSG_ON_FIXED_REC);
        Message fixedRecTask = uploadHandler.obtainMessage(MSG_ON_FIXED_REC);
        uploadHandler.sendMessage(fixedRecTask);
    }
    @Override
    public boolean isFixedRecReady() {
        // Bit 4 of the upload policy flag; false until config has been loaded.
        return uploadConfig != null &&
                (uploadConfig.getUploadPolicyFlag() & 4) != 0;
    }
    @Override
    public void scheduleTask(UploadData params) {
        uploader.scheduleTask(params);
    }
    @Override
    public boolean isHeartbeatEnabled() {
        // Bit 1 of the control flag enables heartbeat; isUploadAvailable uses bit 4 and
        // isFixedRecNeeded bit 8 of the same flag.
        return uploadConfig.isDatahubEnable() &&
                !TextUtils.isEmpty(uploadConfig.getTeyeId()) &&
                (uploadConfig.getUploadControlReqFlag() & 1) != 0 &&
                NetworkUtil.isNetworkAvailable(context);
    }
    @Override
    public ConfigSettings getUploadRecords() {
        return configStore;
    }
    @Override
    public void resetUploadState() {
        setStatus(0);
    }
    @Override
    public void onStop() {
        // Keys are iterated over a copy because removing from the map while walking its own key
        // set would throw ConcurrentModificationException.
        uploader.onStop();
        Logger.info(TAG, "[handleOnStop]:");
        if (uploadingTasks != null && uploadingTasks.size() > 0) {
            for (UploadParams key : new ArrayList<>(uploadingTasks.keySet())) {
                uploadingTasks.get(key).stopUploadTask();
                uploadingTasks.remove(key);
            }
        }
        // After the looper quits, no more messages are handled and later sends to uploadHandler
        // are not delivered; this class never starts a new thread.
        uploadHandler.getLooper().quit();
    }
    @Override
    public void onInterval() {
        uploader.onInterval();
        // Re-posting itself turns intervalRunnable into a repeating timer; an interval of 300 s
        // gives a 300000 ms delay. cancelIntervalJob removes the pending post.
        uploadHandler.postDelayed(intervalRunnable, (uploadConfig.getScheduleIntervalSecond() * 1000));
    }
    public Runnable intervalRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.info(TAG, "intervalRunnable..");
            onInterval();
        }
    };
    @Override
    public boolean isFixedRecNeeded() {
        // A non-null last fixed-record date that differs from today limits this to one upload per
        // day; the gdpr setting counts as granted when absent because the default is 1.
        return uploadConfig.isDatahubEnable() &&
                !TextUtils.isEmpty(uploadConfig.getTeyeId()) &&
                (uploadConfig.getUploadControlReqFlag() & 8) != 0 &&
                uploadConfig.getLastUploadFixedRecDate() != null &&
                !uploadConfig.getLastUploadFixedRecDate().equals(TimeUtil.getToday()) &&
                networkConnected && (Settings.Global.getInt(context.getContentResolver(),
                "gdpr_user_action", 1)
                == 1);
    }
    @Override
    public void onTaskFailed(int reason, UploadData params) {
        Logger.info(TAG, "[handleTaskFailed]: ");
        // Failures for params that are not tracked are ignored entirely.
        if (isTrackedUploadParams(params)) {
            if (stateListener != null) {
                stateListener.notifyUploadFailed(reason, params);
            }
            UploadParams failedTask = (UploadParams)params;
            UploadDataTask task = uploadingTasks.get(failedTask);
            // The returned count is the number of failures recorded for this start id, and it
            // decides whether the range is dropped.
            int failedNum = UploadRecordHelper.insertFailedRecord(context,
                    failedTask.getStartRecordId(), task.getStateFlags(), -1);
            Logger.info(TAG, "[handleTaskFailed]: failedTime=" + failedNum);
            // Example: with maxFailedTimes 3, the third failure of range 100..150 deletes those
            // records and moves the unUpload index to 150; before that the index stays, so the
            // next task retries the same range.
            if (failedNum >= uploadConfig.getMaxFailedTimes()) {
                Logger.error(TAG, "[handleTaskFailed]: failed more time, drop the data " +
                        " start=" + failedTask.getStartRecordId() +
                        ", end=" + failedTask.getEndRecordId());
                long endRecordId = failedTask.getEndRecordId();
                UploadRecordHelper.deleteUploadRecords(context,
                        failedTask.getStartRecordId(), failedTask.getEndRecordId());
                // The local upload file is kept on GP builds.
                if (!FeatureFlags.gpBuild) {
                    FileUtil.deleteFile(task.getUploadParams().getLocalPath());
                }
                uploadConfig.setUnUploadMobileEventIndex(endRecordId);
            }
            // Whether dropped or not, the next scheduled time moves one counts-policy interval
            // ahead and the unQuery index passes the failed range.
            uploadConfig.setScheduleNextTime(System.currentTimeMillis() +
                    uploadConfig.getCountsPolicyIntervalMillis());
            uploadConfig.setUnQueryMobileEventIndex(failedTask.getEndRecordId());
            uploadConfig.save();
            uploader.onTaskFailed(reason, failedTask);
            uploadingTasks.remove(params);
            // The task is removed from tracking before it is stopped; an exception from stopping
            // is swallowed.
            try {
                task.stopUploadTask();
            } catch (Exception ignore) {
                // ignored
            }
        }
    }
    @Override
    public void onResume() {
        // Config is loaded only on the first resume; later resumes go straight to the uploader.
        if (!localConfigInit) {
            collectPendingPackages();
            localConfigInit = true;
        }
        uploader.onResume();
    }
    @Override
    public void scheduleUpload() {
        // Cancelling first keeps at most one pending timer. Screen off or upload not allowed
        // leaves no timer at all.
        cancelIntervalJob();
        if (isUploadAllowed() && screenOn) {
            Logger.info(TAG, "[schedulerIntervalJobIfNeed]");
            // With the SDK switch on, an in-process runnable fires after 30 s and then repeats
            // through onInterval; otherwise job 4 is scheduled with the configured interval.
            if (SdkSwitch.isEnabled()) {
                uploadHandler.postDelayed(intervalRunnable, 30000);
            } else {
                JobSchedulerHelper.scheduleJob(context, 4, uploadConfig.getScheduleIntervalSecond());
            }
        }
    }
    @Override
    public void registerListener(UploadListener listener) {
        stateListener = listener;
    }
    public boolean startDailyUpload() {
        // True when the newest stored record id is beyond the last uploaded index, e.g. newest 120
        // against index 100.
        return UploadRecordHelper.queryNewestEventId(context) >
                uploadConfig.getUnUploadMobileEventIndex();
    }
    @Override
    public UploadConfig getUploadState() {
        return uploadConfig;
    }
    @Override
    public void onTaskFinished() {
        // Removing first makes repeated finishes within 60 s produce a single expected-time
        // update.
        uploadHandler.removeMessages(MSG_ON_TASK_FINISHED);
        uploadHandler.sendEmptyMessageDelayed(MSG_ON_TASK_FINISHED, 60 * 1000);
    }
    @Override
    public void requestFixedRecUpload() {
        Logger.info(TAG, "[requestUploadFixedRec]: ");
        if (!useLocalUploader && isFixedRecNeeded()) {
            uploader.requestFixedRecUpload();
        }
    }
    @Override
    public boolean isResetAllowed() {
        // The local uploader only needs loaded config; the other one needs both completed user
        // setup and boot.
        if (useLocalUploader) {
            return localConfigInit;
        }
        if (uploadConfig.isUserSetupComplete() && bootCompleted) {
            return true;
        }
        Logger.info(TAG, "[readyReceiveEvent] return false!!" +
                " userComplete=" + uploadConfig.isUserSetupComplete() + ", mIsBootCompeted=" +
                bootCompleted);
        return false;
    }
    @Override
    public HashMap<UploadParams, UploadDataTask> getRunningTasks() {
        return uploadingTasks;
    }
    @Override
    public boolean isUploadRunning() {
        // Bit 8 of the upload policy flag, with config loaded and datahub enabled.
        return localConfigInit
                && uploadConfig.isDatahubEnable()
                && (uploadConfig.getUploadPolicyFlag() & 8) != 0;
    }
    @Override
    public void onUserPresent() {
        if (useLocalUploader) {
            uploader.onUserPresent();
        }
    }
    @Override
    public void onPackageRegistered(String packageName) {
        if (!useLocalUploader) {
            uploader.onPackageRegistered(packageName);
        }
    }
    public boolean isTrackedUploadParams(UploadData params) {
        // False for null or for any UploadData that is not an UploadParams key in uploadingTasks.
        return params instanceof UploadParams && uploadingTasks.containsKey(params);
    }
    /**
     * Returns -1 when there is nothing to upload, which makes handleOnRequestUploadNewTask stop.
     */
    private long computeEndRecordId(long lastUnUploadDataIndex) {
        long endRecordId = -1;
        int eventCountsLimit = uploadConfig.getMaxMobileEventsForUpload();
        long newestIndex = UploadRecordHelper.queryNewestEventId(context);
        // With count policy bit 1 set and at least one full batch waiting, the end is cut to whole
        // batches: last 100, limit 50, newest 275 gives 100 + (175/50)*50 = 250.
        if ((uploadConfig.getUploadPolicyFlag() & 1) != 0 &&
                newestIndex >= (lastUnUploadDataIndex + eventCountsLimit)) {
            endRecordId = lastUnUploadDataIndex + ((newestIndex - lastUnUploadDataIndex) /
                    eventCountsLimit) * eventCountsLimit;
            Logger.info(TAG, "[computeEndRecordId] endRecordId=" + endRecordId);
            return endRecordId;
        }
        Logger.info(TAG, "[computeEndRecordId] newest=" + newestIndex +
                ", lastUnUploadDataIndex=" + lastUnUploadDataIndex);
        // Newest of -1 or 0, or no new records, yields -1; the non-local uploader is told through
        // the no-argument overload, whose outcome does not change the returned value.
        if (newestIndex == -1 || newestIndex == 0 ||
                (newestIndex != 1 && newestIndex == lastUnUploadDataIndex)) {
            if (!useLocalUploader) {
                computeEndRecordId();
            }
        } else {
            // Newest 1 gives last+1; otherwise the end is one past newest, e.g. last 100, newest
            // 130 gives 131.
            if (newestIndex == 1) {
                endRecordId = lastUnUploadDataIndex + 1;
            } else {
                endRecordId = newestIndex + 1;
            }
        }
        return endRecordId;
    }
    @Override
    public String getDeviceId() {
        String tEyeId = null;
        if (uploadConfig != null) {
            Logger.info(TAG, "[getTEyeId]: id =" + uploadConfig.getTeyeId());
            tEyeId = uploadConfig.getTeyeId();
        } else {
            Logger.info(TAG, "[getTEyeId]:  mUploadConfigInfo = null!!!");
        }
        // With no id in config and no stored id in ConfigStore, a new config and id request is
        // queued; the method still returns null this time.
        if (tEyeId == null && "".equalsIgnoreCase(ConfigStore.getInstance(context).getStoredTeyeId())) {
            resetUploadState();
        }
        return tEyeId;
    }

    /**
     * Deletes the records beyond maxFailedTimes * maxMobileEventsForUpload.
     *
     * @return the new un-uploaded record index
     */
    private long deleteOverflowDataIfNeeded(long endRecordIndex, long unloadRecordIndex) {
        Logger.info(TAG, "[deleteOverflowDataIfNeed]," + "newInsertId:" +
                endRecordIndex + " unloadIndex:" + unloadRecordIndex);
        // Example: maxFailedTimes 3 and limit 100 cap the backlog at 300; end 1000 against unload
        // 600 is 400 over, so records 600..900 are deleted and both indexes become 900.
        long result = unloadRecordIndex;
        int maxCacheCounts = uploadConfig.getMaxFailedTimes() *
                uploadConfig.getMaxMobileEventsForUpload();
        if ((endRecordIndex - unloadRecordIndex) > maxCacheCounts) {
            Logger.info(TAG, "[deleteOverflowDataIfNeed]," + "newInsertId - unloadIndex > "
                    + maxCacheCounts + ", now start to delete these overflow data...");
            result = unloadRecordIndex + maxCacheCounts;
            UploadRecordHelper.deleteUploadRecords(context, unloadRecordIndex,
                    unloadRecordIndex + maxCacheCounts);
            uploadConfig.setUnUploadMobileEventIndex(unloadRecordIndex + maxCacheCounts);
            uploadConfig.setUnQueryMobileEventIndex(unloadRecordIndex + maxCacheCounts);
            uploadConfig.save();
            // Besides the records, the whole datahub directory is deleted on overflow.
            FileUtil.deleteFile(FileUtil.getDataHubDir(context));
        }
        return result;
    }
    public void handleInsertEvent(long endRecordIndex, int eventType) {
        // Runs on the caller's thread, and only once both configs are loaded and events may be
        // received; end ids of 0 or less are ignored.
        if (endRecordIndex > 0 && localConfigInit && serverConfigInit && isResetAllowed()) {
            int eventCountsLimit = uploadConfig.getMaxMobileEventsForUpload();
            long unloadRecordIndex = uploadConfig.getUnUploadMobileEventIndex();
            // Events of type 0 return here, before any overflow trimming.
            if (eventType == 0) {
                return;
            }
            unloadRecordIndex = deleteOverflowDataIfNeeded(endRecordIndex, unloadRecordIndex);
            int uploadFlag = uploadConfig.getUploadPolicyFlag();
            Logger.info(TAG, "[onInsertEvent]: maxCount=" + eventCountsLimit + ", unloadIndex=" +
                    unloadRecordIndex + ", isIdleForUploadTask=" + isIdleForUpload() +
                    ", uploadFlag=" + Integer.toHexString(uploadFlag));
            // Uploads at once when idle and either policy bit 1 holds with the gap an exact
            // multiple of the limit or the scheduled time passed, or bit 0x100 holds with any new
            // record. Limit 50, unload 100: end 150 triggers, end 149 does not unless the time
            // passed. A positive limit also keeps the modulo from dividing by zero.
            if ((eventCountsLimit > 0 && unloadRecordIndex > 0 && isIdleForUpload()) &&
                    (((uploadFlag & 1) != 0) &&
                            (((endRecordIndex > unloadRecordIndex) &&
                                    (((endRecordIndex - unloadRecordIndex) %
                                            eventCountsLimit == 0)) ||
                                    (uploadConfig.getScheduleNextTime() != 0 &&
                                            System.currentTimeMillis() >
                                                    uploadConfig.getScheduleNextTime()))) ||
                            ((uploadFlag & 0x100) != 0 &&
                                    endRecordIndex >= (unloadRecordIndex + 1)))) {
                screenCallback.onPeriodicUpload();
            }
            // The daily upload is tried again only if the periodic trigger left the uploader idle.
            if (!useLocalUploader && isIdleForUpload()) {
                uploadDailyData();
            }
        }
    }
    @Override
    public boolean isUploadAvailable() {
        return uploadConfig.isDatahubEnable() &&
                !TextUtils.isEmpty(uploadConfig.getTeyeId()) &&
                (uploadConfig.getUploadControlReqFlag() & 4) != 0 &&
                NetworkHelper.isUploadPolicyAllowed(context, uploadConfig.getUploadPolicyFlag()) &&
                (Settings.Global.getInt(context.getContentResolver(),
                        "gdpr_user_action", 1) == 1);
    }
    @Override
    public boolean isIdleForUpload() {
        // Nothing in flight means a new task may be built.
        return uploadingTasks.isEmpty();
    }
    private void handleOnRequestUploadNewTask(UploadData params, int delayTime) {
        Logger.info(TAG, "[handleOnRequestUploadNewTask]: delayMs=" + delayTime +
                ", isServerConfigInit=" + serverConfigInit + ", mIsTeyeIdInit=" + teyeIdInit);
        // The lock holds only while checking and building; the task itself is scheduled later on
        // the upload thread.
        synchronized (lock) {
            if (isUploadAvailable() && isIdleForUpload()) {
                if (params == null) {
                    // Flushed before reading the newest id so that the range is computed after the
                    // flush.
                    DataHubManager.getInstance(context).flush();
                    long lastUnUploadDataIndex = uploadConfig.getUnUploadMobileEventIndex();
                    long lastUnQueryDataIndex = uploadConfig.getUnQueryMobileEventIndex();
                    long endRecordId = computeEndRecordId(lastUnUploadDataIndex);
                    // No upload when the computed end is -1 or not past the start; example start
                    // 250 with end 250 returns.
                    if (endRecordId <= 0 || lastUnUploadDataIndex >= endRecordId) {
                        Logger.info(TAG, "[handleOnRequestUploadNewTask] " +
                                "endRecordId=0 or lastUnUploadDataIndex >= endRecordId, return!!");
                        return;
                    }
                    UploadParams.Builder holder = new UploadParams.Builder();
                    holder.setFileType("record");
                    holder.setStartRecordId(lastUnUploadDataIndex); //start from last upload index.
                    holder.setUnloadRecordId(lastUnQueryDataIndex);
                    holder.setEndRecordId(endRecordId);
                    holder.setDate(TimeUtil.getToday());
                    holder.setUrl(UploadUrls.getDailyDataUrl());
                    params = holder.build();
                } else if (!"record".equals(params.getFileType())) {
                    return;
                }
                Message message = uploadHandler.obtainMessage(MSG_TASK_READY);
                message.obj = params;
                uploadHandler.sendMessageDelayed(message, delayTime);
            }
        }
    }
    private void getTEyeIdFromServer() {
        Logger.info(TAG, "[getTEyeIdFromServer]: getTEyeIdFromServer start");
        // Nothing happens when an id is already stored.
        if (TextUtils.isEmpty(uploadConfig.getTeyeId())) {
            String localId = null;
            // Only the local uploader tries the ConfigStore id and then DataProvider before the
            // network; on success the id goes into config and the "teyeId" preferences.
            if (useLocalUploader) {
                if (!"".equalsIgnoreCase(ConfigStore.getInstance(context).getStoredTeyeId())) {
                    localId = ConfigStore.getInstance(context).getStoredTeyeId();
                } else {
                    localId = DataProvider.queryTeyeId(context);
                }
                Logger.info(TAG, "[getTEyeIdFromServer]: teyeId=" + localId);
                if (!TextUtils.isEmpty(localId)) {
                    uploadConfig.setTeyeId(localId);
                    uploadConfig.save();
                    teyeIdInit = true;
                    try {
                        SharedPreferences.Editor editor = context.getSharedPreferences("teyeId",
                                Context.MODE_PRIVATE).edit();
                        editor.putString("teyeId", localId);
                        editor.apply();
                    } catch (Exception ex) {
                        Logger.exception(TAG, "[getTEyeIdFromServer]: getSharedPreferences failed:", ex);
                    }
                }
            }
            // For the non-local uploader localId stays null, so the network request is always
            // made.
            if (TextUtils.isEmpty(localId)) {
                NetworkHelper.requestJsonInfo(context, new NetworkHelper.ResultCallback() {
                    @Override
                    public void onResult(Message msg) {
                        Logger.info(TAG, "[getTEyeIdFromServer]: getTEyeIdFromServer  onResult" +
                                " what=" + msg.what);
                        switch (msg.what) {
                            case 0:
                                if (msg.obj instanceof String) {
                                    Logger.info(TAG, "[getTEyeIdFromServer]: getTEyeIdFromServer "
                                            + "success msg=" + msg.obj);
                                    // Only result code 0 with a string body is parsed; a non-empty
                                    // id is saved and a timer is scheduled.
                                    String teyeId = NetworkHelper.parseTeyeId((String) msg.obj);
                                    if (!TextUtils.isEmpty(teyeId)) {
                                        uploadConfig.setTeyeId(teyeId);
                                        uploadConfig.save();
                                        teyeIdInit = true;
                                        if (useLocalUploader) {
                                            try {
                                                SharedPreferences.Editor editor = context.
                                                        getSharedPreferences("teyeId",
                                                        Context.MODE_PRIVATE).edit();
                                                editor.putString("teyeId", teyeId);
                                                editor.apply();
                                            } catch (Exception ex) {
                                                Logger.exception(TAG, "[getTEyeIdFromServer]: getSharedPreferences failed:", ex);
                                            }
                                        }
                                        scheduleUpload();
                                    }
                                }
                                break;
                            case 1:
                                Logger.info(TAG, "[getTEyeIdFromServer]: getTEyeIdFromServer failed");
                                break;
                            default:
                                break;
                        }
                    }
                }, 0, 1, UploadUrls.getTeyeIdUrl(), null);
            }
        }
    }
    @Override
    public void computeEndRecordId() {
        // Delegates to the uploader; the private overload above calls this when no range is
        // available.
        uploader.computeEndRecordId();
    }
    public boolean isServerConfigInit() {
        return serverConfigInit;
    }
    @Override
    public ScheduleListener getScheduleListener() {
        return screenCallback;
    }
    public boolean isBatchUploadEnabled() {
        // Bit 2 of the policy flag enables batch upload, bit 4 fixed info.
        return localConfigInit && uploadConfig.isDatahubEnable()
                && (uploadConfig.getUploadPolicyFlag() & 2) != 0;
    }
    public boolean isFixedInfoUploadEnabled() {
        return localConfigInit && uploadConfig.isDatahubEnable()
                && (uploadConfig.getUploadPolicyFlag() & 4) != 0;
    }
    @Override
    public void onConfigUpdated() {
        uploader.onConfigUpdated();
    }
    /**
     * Runs on the upload thread; the timer is cancelled and not rescheduled here, and the uploader
     * receives the new state.
     */
    private void handleScreenChanged(boolean on) {
        Logger.info(TAG, "[handleScreenChanged]: screenOn=" + on);
        cancelIntervalJob();
        screenOn = on;
        uploader.onScreenChanged(on);
    }
    @Override
    public void collectPendingPackages() {
        // uploadConfig and configStore are bound to each other before load(). A load failure is
        // only logged.
        try {
            uploadConfig = UploadConfig.getInstance(context);
            configStore = ConfigSettings.getInstance(context);
            configStore.setUploadConfig(uploadConfig);
            uploadConfig.setOwner(configStore);
            uploadConfig.load();
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
        }
        // Any non-null stored id counts as initialised.
        if (uploadConfig.getTeyeId() != null) {
            teyeIdInit = true;
        }
        uploader.collectPendingPackages();
    }
    // Parses the server configuration; returns false only when the JSON or its "datahub" key is unreadable.
    private boolean updateConfigFromJson(String json) {
        JSONObject object;
        boolean enabled;
        try {
            // Only a parse error on the JSON text or the "datahub" key returns false; the enable
            // flag is "on" exactly.
            object = new JSONObject(json);
            enabled = "on".equals(object.getString("datahub"));
            uploadConfig.setDatahubEnable(enabled);
        } catch (JSONException ex) {
            Logger.error(TAG, ex.toString());
            return false;
        }
        // A missing key from here on is logged and returns true, keeping the fields set before it;
        // while enabled, a missing switch_off_versions stops parsing before
        // upload_control_req_flag.
        try {
            uploadConfig.setMaxMobileEventsForUpload(object.getInt("max_mobile_events_un_upload"));
            uploadConfig.setUploadPolicyFlag(object.getInt("upload_policy_flag"));
            uploadConfig.setMaxFailedTimes(object.getInt("max_failed_times"));
            uploadConfig.setScheduleIntervalSecond(object.getInt("schedule_interval_second"));
            uploadConfig.setCountsPolicyIntervalHours(object.getInt("counts_policy_schedule_interval_hours"));
            boolean versionAllowed = true;
            if (uploadConfig.isDatahubEnable()) {
                // Each entry is compared with the literal version string; a match disables datahub
                // and ends the scan.
                JSONArray versions = object.getJSONArray("switch_off_versions");
                if (versions != null && versions.length() > 0) {
                    for (int index = 0; index < versions.length(); index++) {
                        if ("2.00.24".equals(versions.getString(index))) {
                            uploadConfig.setDatahubEnable(false);
                            Logger.log("datahub need to turn off by version because of server config");
                            versionAllowed = false;
                            break;
                        }
                    }
                }
            }
            uploadConfig.setUploadControlReqFlag(object.getInt("upload_control_req_flag"));
            uploadConfig.setRequestConfigIntervalHours(object.getInt("request_service_config_interval_hours"));
            boolean countryAllowed = true;
            if (uploadConfig.isDatahubEnable()) {
                JSONArray countries = object.getJSONArray("switch_off_countries");
                if (countries != null && countries.length() > 0) {
                    for (int index = 0; index < countries.length(); index++) {
                        // Only the first entry is ever compared with the device country code; in
                        // ["XX","YY"] only XX can disable datahub.
                        if (index == 0 && !"".equals(countries.getString(index))
                                && countries.getString(index).equals(DeviceUtils.getCountryCode(context))) {
                            uploadConfig.setDatahubEnable(false);
                            Logger.log("datahub need to turn off by country because of server config");
                            countryAllowed = false;
                            break;
                        }
                    }
                }
            }
            // On non-GP builds the global datahub_enabled setting is written: 1 when the server
            // enabled it and neither switch-off applied, 0 otherwise.
            if (!ConfigStore.getInstance(context).isGpVersion()) {
                if (enabled && versionAllowed && countryAllowed) {
                    Settings.Global.putInt(context.getContentResolver(), "datahub_enabled", 1);
                    return true;
                }
                Settings.Global.putInt(context.getContentResolver(), "datahub_enabled", 0);
            }
            return true;
        } catch (JSONException ex) {
            Logger.error(TAG, ex.toString());
        }
        return true;
    }
    /**
     * Undoes scheduleUpload in the same mode, removing the runnable or cancelling job 4.
     */
    private void cancelIntervalJob() {
        if (SdkSwitch.isEnabled()) {
            try {
                uploadHandler.removeCallbacks(intervalRunnable);
            } catch (Exception ex) {
                Logger.error(TAG, ex.toString());
            }
        } else if (JobSchedulerHelper.isJobPending(context, 4)) {
            JobSchedulerHelper.cancelJob(context, 4);
        }
    }
    private void requestConfigFromServer() {
        Logger.info(TAG, "[requestConfigFromServer]: productName=" + Build.PRODUCT);
        // No request without network or while one is outstanding.
        if (NetworkUtil.isNetworkAvailable(context) && !configRequesting) {
            configRequesting = true;
            // The id is requested alongside the config when config holds none.
            if (uploadConfig.getTeyeId() == null) {
                getTEyeIdFromServer();
            }
            Bundle bundle = new Bundle();
            String packageName = context.getPackageName();
            bundle.putString("url", UploadUrls.getConfigUrl(context, packageName));
            NetworkHelper.requestServerConfig(context, new NetworkHelper.ResultCallback() {
                @Override
                public void onResult(Message msg) {
                    Logger.info(TAG, "[requestConfigFromServer]: onResult=" + msg.what);
                    if (msg.what == 0) {
                        Object obj = msg.obj;
                        if (obj instanceof String) {
                            // serverConfigInit is set after applying, so the first response is
                            // seen as initial and the listener is notified.
                            updateConfigFromServer((String) obj);
                            serverConfigInit = true;
                        }
                    }
                    // Cleared for every result code so that a later request may start.
                    configRequesting = false;
                }
            }, 0, 1, bundle);
        }
    }
    private void updateConfigFromServer(String config) {
        Logger.info(TAG, "[updateConfigFromServer]: jsonStr =" + config);
        // Old values are kept to detect what the new config changed.
        boolean wasEnabled = uploadConfig.isDatahubEnable();
        int oldPolicyFlag = uploadConfig.getUploadPolicyFlag();
        int oldControlFlag = uploadConfig.getUploadControlReqFlag();
        boolean parsed = updateConfigFromJson(config);
        // The default interval wins over the server interval.
        if (useDefaultInterval) {
            uploadConfig.setScheduleIntervalSecond(defaultIntervalSeconds);
        }
        // Config is saved only when the JSON could be read; listeners are still told of updates.
        if (parsed) {
            uploadConfig.save();
        }
        onConfigUpdated();
        Logger.info(TAG, "[updateConfigFromServer]: onConfigFromServerUpdate (mDatahubStateCallback != null)="
                + (stateListener != null));
        // The listener hears of a changed enable state or of the first config.
        if (wasEnabled != uploadConfig.isDatahubEnable() || !serverConfigInit) {
            Logger.info(TAG, "[updateConfigFromServer]: onConfigFromServerUpdate isServerConfigInit=" + serverConfigInit);
            if (stateListener != null) {
                stateListener.notifyConfigFromServerUpdate(uploadConfig.isDatahubEnable());
            }
        }
        if (uploadConfig.isDatahubEnable() && NetworkUtil.isNetworkAvailable(context)
                && uploadConfig.getTeyeId() != null) {
            // startServiceIfNeed in this class returns false without side effects.
            startServiceIfNeed();
        }
        // A changed policy flag, control flag or enable state reschedules the timer.
        if (oldPolicyFlag != uploadConfig.getUploadPolicyFlag()
                || oldControlFlag != uploadConfig.getUploadControlReqFlag()
                || wasEnabled != uploadConfig.isDatahubEnable()) {
            scheduleUpload();
        }
    }
    @Override
    public void onTaskSuccess(UploadData params) {
        Logger.info(TAG, "[handleTaskSuccess]: ");
        // Results for params that are not tracked are ignored.
        if (params instanceof UploadParams && uploadingTasks.containsKey(params)) {
            UploadParams successTask = (UploadParams) params;
            UploadDataTask task = uploadingTasks.get(successTask);
            if (stateListener != null) {
                stateListener.notifyUploadSuccess(params);
            }
            String extra;
            // The upload size is stored as a JSON extra; an empty extra is used if building it
            // fails.
            try {
                JSONObject object = new JSONObject();
                object.put("uploadSize", params.getUploadSize());
                extra = object.toString();
            } catch (JSONException ex) {
                Logger.error(TAG, ex.toString());
                extra = "";
            }
            // The success is recorded and the uploaded range deleted from the records store.
            UploadRecordHelper.insertSuccessRecord(context, successTask.getStartRecordId(),
                    0, task.getStateFlags(), extra);
            UploadRecordHelper.deleteUploadRecords(context,
                    successTask.getStartRecordId(), successTask.getEndRecordId());
            uploadConfig.setScheduleNextTime(System.currentTimeMillis() +
                    uploadConfig.getCountsPolicyIntervalMillis());
            long endRecordId = successTask.getEndRecordId();
            // Both indexes move to the end id, so the next task starts after this range: start
            // 100, end 150 gives 150.
            uploadConfig.setUnUploadMobileEventIndex(endRecordId);
            uploadConfig.setUnQueryMobileEventIndex(endRecordId);
            uploadConfig.save();
            uploader.onTaskSuccess(params);
            Logger.info(TAG, "[handleTaskSuccess]: update lastUnUploadDataIndex=" + endRecordId
                    + ", size=" + params.getUploadSize());
            uploadingTasks.remove(params);
            task.stopUploadTask();
        }
    }
    public void updateExpectTime() {
        // The expected time comes from past successful upload times, or the current time when
        // there are none.
        List<String> uploadTimes = UploadRecordHelper.querySuccessUploadTimes(context);
        uploadConfig.getExpectTime();
        String expectTime;
        if (uploadTimes != null && uploadTimes.size() > 0) {
            expectTime = TimeUtil.computeExpectTime(uploadTimes);
        } else {
            expectTime = TimeUtil.getCurrentTime();
        }
        Logger.info(TAG, "[updateExpectTime]: setExpectTime=" + expectTime);
        uploadConfig.setExpectTime(expectTime);
        uploadConfig.save();
    }
    public boolean isDataHubEnabled() {
        // Reports disabled until config is loaded.
        if (!localConfigInit) {
            Logger.info(TAG, "[isEnableDataHub]: Local configuration not init !");
            return false;
        }
        // Blocked product models stay disabled even when the server enabled datahub.
        return uploadConfig != null && uploadConfig.isDatahubEnable()
                && !BlockedProducts.getList().contains(DeviceUtils.getProductModel());
    }
    @Override
    public boolean uploadDailyData() {
        Logger.info(TAG, "[uploadDailyDataIfNeed] enter..");
        // No daily upload unless isUploadAvailable passes; false is returned then.
        if (isUploadAvailable()) {
            return uploader.uploadDailyData();
        }
        return false;
    }
    @Override
    public void onScreenChanged(boolean on) {
    }
    /**
     * Always returns false.
     */
    public boolean startServiceIfNeed() {
        return false;
    }
    @Override
    public boolean isUploadStarted() {
        // Any tracked task counts as started.
        return !uploadingTasks.isEmpty();
    }
    @Override
    public boolean isRetryAllowed() {
        return isResetAllowed();
    }
    @Override
    public boolean isIntervalEnabled() {
        // Until the server config is in, an interval run requests it again instead of uploading.
        return isServerConfigInit();
    }
    @Override
    public boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkAvailable(context);
    }
    @Override
    public boolean isUploadPending() {
        // Reports pending records past the last uploaded index.
        return startDailyUpload();
    }
    @Override
    public void onIdleChanged(boolean isIdle) {
        uploader.onIdleChanged(isIdle);
    }
    @Override
    public void updateDailyLimit() {
        uploader.updateDailyLimit();
    }
}
