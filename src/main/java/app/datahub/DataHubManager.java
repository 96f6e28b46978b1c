/*
 * Entry point that gates and records analytics events. A process-wide instance wires a
 * DataProcessor, the shared ConfigStore and UploadSdkManager, crash handling and activity
 * lifecycle tracking, and every public tracking call first passes the shouldSkipTracking checks.
 * Construction must get far enough before tracking works, because sdkInitialized is set only by
 * logSdkVersion inside the constructor, and shouldSkipTracking refuses while it is false. Before
 * recording, trackEventInternal calls syncRomTeyeId when needed. That call resolves an id through
 * getTeyeId's fallback chain and copies it into UploadConfig when the two differ. Static fields
 * hold the shared stores and the sync flag for the whole process.
 */
package app.datahub;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralsalia.internal.gpdatahub.IDataHubManager;

import tct.datahub.support.ConfigStore;
import app.datahub.sdk.common.util.DeviceUtils;
import app.filemanager.util.Logger;
import app.datahub2.CrashHandler;
import app.calbetix.scheduler.DataHubManagerChooser;
import app.datahub.upload.UploadConfig;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import tct.gpdatahub.sdk.TctDataHubEventType;
import tct.gpdatahub.sdk.internal.UploadSdkManager;

@SuppressWarnings("deprecation")
public class DataHubManager {
    public static final String TAG = "c";

    public static final Object lock = new Object();
    /**
     * Volatile so that the unlocked read in getInstance sees a fully built object published by
     * another thread.
     */
    public static volatile DataHubManager instance;

    /**
     * Set once by logSdkVersion and read by isSdkNotInitialized, so tracking is refused until some
     * constructor has reached that call.
     */
    public static boolean sdkInitialized = false;
    public static UploadSdkManager uploadManager = null;
    public static ConfigStore configStore = null;
    /**
     * While false, the next trackEventInternal call runs syncRomTeyeId, so a failed or skipped
     * sync is retried on later events.
     */
    public static boolean teyeIdSynced = false;

    public Context context;
    /**
     * Filled by getTeyeId. An empty or null value makes the next call query the sources again.
     */
    public String cachedTeyeId = null;
    public DataProcessor eventTracker;
    public ActivityLifecycleTracker lifecycleCallbacks;

    /**
     * Double-checked locking: once the instance exists, the fast path skips the lock. Only the
     * first call's context is used, and later callers get the same instance whatever context they
     * pass.
     */
    public static DataHubManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DataHubManager(context);
                }
                return instance;
            }
        }
    }

    public static synchronized void logSdkVersion(Context context) {
        if (context == null) {
            Logger.warn(TAG, "Context is null!");
            return;
        }

        if (!sdkInitialized) {
            sdkInitialized = true;
            String sdkVersion = "2.00.24";
            String dateStr = "2020-12-25 11:26";
            Logger.info(TAG,
                    "TctDataHub Sdk Version" + ":" + sdkVersion + "," + "Build Time" + ":" + dateStr);
        }
    }

    /**
     * Accepts an Activity, or any context whose application context is an Application. A null
     * context, or one that is neither, logs and stops construction.
     */
    public final boolean isContextValid(Context context) {
        if (context == null) {
            Logger.warn(TAG, "Context is null!");
            return false;
        }

        if (!(context.getApplicationContext() instanceof Application) &&
                !(context instanceof Activity)) {
            Logger.info(TAG, "Context is not an Application, quit TctDatahubManager!");
            return false;
        }
        return true;
    }

    public DataHubManager(Context context) {
        // On this early return every instance field stays null, including context and
        // eventTracker.
        if (!isContextValid(context) || !DeviceUtils.isSdkEnabled()) {
            Logger.info(TAG, "Exit initialization!!");
            return;
        }

        this.eventTracker = new DataProcessor(context);

        configStore = ConfigStore.getInstance(context);
        uploadManager = UploadSdkManager.getInstance(context);

        this.context = context;
        CrashHandler.install(context);
        // Must run before registerLifecycleCallbacks, because that method's shouldSkipTracking
        // check needs sdkInitialized already set.
        logSdkVersion(context);
        registerLifecycleCallbacks();

        // lifecycleCallbacks is still null when registration was skipped, for example in a
        // ROM-version module, so this guard avoids a null call.
        if (isAppInForeground() && lifecycleCallbacks != null) {
            // the app is already in the foreground, so record its open event now
            lifecycleCallbacks.insertAppOpen();
        }
    }

    /**
     * Returns "" when tracking is skipped. Otherwise it tries three sources in order and stops at
     * the first non-empty one: the system data hub service, then the TeyeIdStore value, then the
     * teyeId.xml file. If all are empty, the cache stays empty and the next call repeats the
     * lookup.
     */
    @Nullable
    public String getTeyeId() throws RemoteException {
        if (shouldSkipTracking()) {
            return "";
        }

        if (TextUtils.isEmpty(cachedTeyeId)) {
            cachedTeyeId = getRomTeyeId();
        }
        if (TextUtils.isEmpty(cachedTeyeId)) {
            cachedTeyeId = ConfigStore.getInstance(context).getStoredTeyeId();
        }
        if (TextUtils.isEmpty(cachedTeyeId)) {
            cachedTeyeId = ConfigStore.getInstance(context).getTeyeIdFromGp();
        }
        return cachedTeyeId;
    }

    public final String getRomTeyeId() throws RemoteException {
        // Null when the chooser finds no service, which makes getTeyeId fall through to local
        // storage.
        IDataHubManager dataHubManager = DataHubManagerChooser.getDataHubManager(context);
        if (dataHubManager != null) {
            return dataHubManager.getTeyeId();
        }
        return null;
    }

    /**
     * On non-ROM devices and in ROM-version modules, this only marks the id as synced. Otherwise
     * it compares the UploadConfig id with the resolved one and writes and saves a mismatch only
     * when the resolved id is non-empty. An empty id that differs from the stored one leaves the
     * flag false, as does a null id, so a later event retries.
     */
    public final void syncRomTeyeId() throws RemoteException {
        if (!isRomDevice()) {
            teyeIdSynced = true;
            Logger.info("syncRomTEyeId", "not rom device, no need to sync");
            return;
        }

        if (!configStore.isGpVersion()) {
            teyeIdSynced = true;
            Logger.info("syncRomTEyeId", "not gp version, no need to sync");
            return;
        }

        UploadConfig uploadConfig = UploadConfig.getInstance(context);
        String uploadConfigInfoTEyeId = uploadConfig.getTeyeId();
        String romTEyeId = this.getTeyeId();
        Logger.info("syncRomTEyeId", "packageName=" + context.getPackageName() + ", romTEyeId=" + romTEyeId + ", uploadConfigInfoTEyeId=" + uploadConfigInfoTEyeId);
        if (romTEyeId != null) {
            teyeIdSynced = Objects.equals(uploadConfigInfoTEyeId, cachedTeyeId);
            if (!teyeIdSynced) {
                if (!"".equals(romTEyeId)) {
                    Logger.info("syncRomTEyeId", "sync " + context.getPackageName());
                    uploadConfig.setTeyeId(cachedTeyeId);
                    uploadConfig.save();
                    teyeIdSynced = true;
                }
            }
        } else {
            teyeIdSynced = false;
            Logger.info("syncRomTEyeId", "stop sync");
        }
    }

    /**
     * Looks only at the single most recent task and compares its top activity's package with this
     * app's package. An empty task list counts as background.
     */
    public final boolean isAppInForeground() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> lists = manager.getRunningTasks(1);
        if (lists.size() < 1) {
            return false;
        }
        String name = lists.get(0).topActivity.getPackageName();
        Logger.debug("name is " + name + "context is " + context.getPackageName());
        if (name.equals(context.getPackageName())) {
            Logger.debug("app in Foreground");
            return true;
        } else {
            Logger.debug("app in background");
            return false;
        }
    }

    /**
     * Checks run in a fixed order, and the first one that fails logs and returns true. The result
     * is false only when every check passes.
     */
    public final boolean shouldSkipTracking() {
        if (isSdkNotInitialized()) {
            return true;
        }

        // uid / 100000 is the Android user id; only the primary user is tracked
        ApplicationInfo info = context.getApplicationInfo();
        // For example, uid 1010123 gives 10, a secondary user, so tracking stops, while uid 10123
        // gives 0 and continues.
        if (info != null && info.uid / 100000 > 0) {
            Logger.info(TAG,
                    "in other user, may not allow to user datahub services, stop track!");
            return true;
        }

        // A missing setting reads as 1, so only an explicit 0 turns tracking off. The
        // datahub_enabled check below works the same way.
        if (Settings.Global.getInt(context.getContentResolver(),
                "gdpr_user_action", 1) == 0) {
            Logger.info(TAG, "user not allow datahub, stop track!");
            return true;
        }
        if (!configStore.isTrackEnabledFromApp()) {
            Logger.warn(TAG, "track behavior is not allowed from app");
            return true;
        }

        if (!uploadManager.isTrackEnabled()) {
            Logger.warn(TAG, "track behavior is not allowed from server");
            return true;
        }

        // The datahub_enabled switch applies only to ROM-version modules. GP versions ignore it.
        if (!configStore.isGpVersion() && Settings.Global.getInt(context.getContentResolver(), "datahub_enabled", 1) == 0) {
            Logger.info(TAG, "track behavior is not allowed from server, for module using rom version");
            return true;
        }

        return false;
    }

    /**
     * A device counts as ROM when DeviceUtils reports a non-empty ROM version string.
     */
    public final boolean isRomDevice() {
        String link = DeviceUtils.getRomVersion();
        if ("".equals(link))
            return false;

        return true;
    }

    public final boolean isSdkNotInitialized() {
        if (!sdkInitialized) {
            Logger.warn(TAG, "SDK not init");
            return true;
        }

        return false;
    }

    /**
     * Registers only for GP versions where tracking is allowed and the application context is an
     * Application. In every other case lifecycleCallbacks stays null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void registerLifecycleCallbacks() {
        // ignore activity tracking if in ROM
        if (!ConfigStore.getInstance(context).isGpVersion()) {
            Logger.info(TAG,
                    "it's ROM version, quit registerActivityLifecycleCallbacks.");
            return;
        }

        if (this.shouldSkipTracking()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (context.getApplicationContext() instanceof Application) {
                Application app = (Application) context.getApplicationContext();

                // Built with this manager's DataProcessor, so lifecycle events go to the same
                // recorder as explicit events.
                lifecycleCallbacks = ActivityLifecycleTracker.getInstance(context, eventTracker);
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                Logger.info(TAG, "registerActivityLifecycleCallbacks.");
            } else {
                Logger.warn(TAG, "Context is not an Application, quit.");
            }
        }
    }

    /**
     * Asks the DataProcessor to drop expired data. Does nothing while tracking is skipped.
     */
    public void flush() {
        if (this.shouldSkipTracking()) {
            return;
        }
        eventTracker.clearExpired();
    }

    /**
     * Records with an empty category and no parameters, whereas trackEventWithParams passes a null
     * category.
     */
    public void trackEvent(@NonNull TctDataHubEventType eventType, @NonNull String eventId) {
        trackEventInternal(eventType, "", eventId, null);
    }

    /**
     * Shared path for both public track methods: gate the call, reject an empty eventId, sync the
     * id if needed, then record. Any exception, including a RemoteException from the id lookup, is
     * logged and swallowed, so callers never see a failure.
     */
    public final void trackEventInternal(TctDataHubEventType eventType,
                                         String eventCategory,
                                         String eventId, Map<String, Object> paramsMap) {
        try {
            if (this.shouldSkipTracking()) {
                return;
            }

            if (TextUtils.isEmpty(eventId)) {
                Logger.warn(TAG, "trackEventInfo , eventId is null");
                return;
            }
            if (!teyeIdSynced) {
                syncRomTeyeId();
            }
            // A null eventType passes the earlier checks and can still trigger the sync, but
            // records nothing.
            if (eventType != null) {
                eventTracker.recordEventWithParams(
                        eventType.getName(), eventCategory, eventId, paramsMap);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    public void trackEventWithParams(@NonNull TctDataHubEventType eventType, @NonNull String eventId,
                                     @Nullable Map<String, Object> paramsMap) {
        trackEventInternal(eventType, null, eventId, paramsMap);
    }

    /**
     * Stores a key/value pair through the DataProcessor behind the same gate. Exceptions are
     * logged, not thrown.
     */
    public void setProperty(String key, String value) {
        try {
            if (this.shouldSkipTracking()) {
                return;
            }
            eventTracker.saveValue(key, value);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }
}
