/*
 * Turns Android activity lifecycle callbacks into analytics records. The first activity start
 * records an app-open event. The last stop records an app-close event and, when a data hub manager
 * is available, reports that the package exited. Each pause records how long the activity was
 * shown. Records go to a DataProcessor, which posts them onto its own worker thread. One shared
 * instance is created lazily under a lock. Its constructor starts a private HandlerThread, whose
 * handler runs a delayed check after a pause and flushes pending events if no activity resumed in
 * time.
 */
package app.datahub;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import com.ralsalia.internal.gpdatahub.IDataHubManager;

import tct.datahub.support.ConfigStore;
import app.filemanager.util.Logger;

import app.calbetix.scheduler.DataHubManagerChooser;
import app.calbetix.service.ServiceLocator;

import tct.gpdatahub.sdk.TctDataHubEventType;
import tct.gpdatahub.sdk.internal.UploadSdkManager;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = ActivityLifecycleTracker.class.getSimpleName();
    /**
     * Guards the lazy creation in getInstance.
     */
    public static final Object lock = new Object();
    public static ActivityLifecycleTracker instance = null;
    public static IDataHubManager dataHubManager ;
    /**
     * Read from the config store at construction; isLogEnabled returns it, and the background
     * flush passes it to the data service.
     */
    public static boolean allowTracking = false;
    public HandlerThread lifecycleThread;
    public Context context;
    public Handler handler;
    public DataProcessor dataHubHelper;
    /**
     * Wall-clock millis of the latest start or resume; a pause subtracts it to get the shown
     * duration.
     */
    public long sessionStartTime;
    /**
     * Read from the config store at construction; onActivityPaused compares it with the background
     * insert type to decide whether to schedule the delayed flush.
     */
    public static String insertType;
    /**
     * Stays true until a delayed check finds a pause that no resume followed; resume and the
     * delayed task change isActive and isPaused together under this instance's monitor.
     */
    public volatile boolean isActive = true;
    public volatile boolean isPaused = true;
    /**
     * Activities started but not yet stopped; rising from zero records an open, and falling to
     * zero or below records a close.
     */
    public int foregroundActivityCount = 0;
    /**
     * The latest scheduled background check, kept so the next resume or pause can cancel it.
     */
    public Runnable delayedTask;
    /**
     * Keeps open and close events paired: an open is recorded only while this is false, and a
     * close only while it is true.
     */
    public boolean insertedOpen = false;

    public static String openEventType = "COMMON_APP_OPEN";
    public static String closeEventType = "COMMON_APP_CLOSE";

    /**
     * The thread must be started before getLooper is called for the handler; config values land in
     * static fields shared by every caller.
     */
    public ActivityLifecycleTracker(Context context, DataProcessor dataHubHelper) {
        this.lifecycleThread = new HandlerThread("activity_lifecycle_callbacks_thread");
        this.context = context;
        if (sessionStartTime == 0) {
            sessionStartTime = System.currentTimeMillis();
        }
        allowTracking = ConfigStore.getInstance(context).isGpVersion();
        insertType = ConfigStore.getInstance(context).getInsertType();
        this.dataHubHelper = dataHubHelper;
        this.lifecycleThread.start();
        this.handler = new Handler(lifecycleThread.getLooper());
        dataHubManager = DataHubManagerChooser.getDataHubManager(context);
    }

    /**
     * Later calls return the first instance and ignore their arguments.
     */
    public static final ActivityLifecycleTracker getInstance(Context context, DataProcessor dataHubHelper) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ActivityLifecycleTracker(context, dataHubHelper);
            }
        }
        return instance;
    }

    public void insertAppClose() {
        Logger.info(TAG, "ActivityLifecycleCallbacks, " + "trackActivitySession" + "," + "insertAppOpen" + "," + "mInsertOpen" + " = " + insertedOpen);

        if (insertedOpen) {
            insertedOpen = false;
            // Recorded as a time-based event with an empty tag; DataProcessor queues it, so this
            // returns before anything is written.
            dataHubHelper.recordEventWithParams(TctDataHubEventType.TYPE_RECORD_BY_TIME.getName(), "", closeEventType, null);
        }
    }

    public void insertAppOpen() {
        Logger.info(TAG, "ActivityLifecycleCallbacks, " + "trackActivitySession" + "," + "insertAppOpen" + "," + "mInsertOpen" + " = " + insertedOpen);
        if (!insertedOpen) {
            insertedOpen = true;
            dataHubHelper.recordEventWithParams(TctDataHubEventType.TYPE_RECORD_BY_TIME.getName(), "", openEventType, null);
        }
    }

    /**
     * Returns without recording when either the app switch or the server switch is off.
     */
    public final void trackActivitySession(String name, long sessionTime) {
        if (!ConfigStore.getInstance(this.context).isTrackEnabledFromApp()) {
            Logger.debug(TAG, "track behavior is not allowed from app");
            return;
        }
        if (!UploadSdkManager.getInstance(this.context).isTrackEnabled()) {
            Logger.debug(TAG, "track behavior is not allowed from server");
            return;
        }
        Logger.info(TAG, "ActivityLifecycleCallbacks, " + "trackActivitySession" +
                ", activityName:" + name + ",duration" + ":" + sessionTime);
        try {
            // The duration must fit in an int: 1500 ms passes, while a negative value (clock moved
            // back) or one at or above Integer.MAX_VALUE ms, about 24.8 days, is dropped.
            if (sessionTime < 0 || sessionTime >= Integer.MAX_VALUE) {
                Logger.info(TAG, "ActivityLifecycleCallbacks, " + "trackActivitySession" +
                        ", the Activity sessionTime is too large to track.");
                return;
            }
            // The range check above guarantees that parseInt of the decimal string succeeds; any
            // exception from recording is logged, not thrown.
            dataHubHelper.recordSession(name, Integer.parseInt(String.valueOf(sessionTime)));
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        String name = activity.getComponentName().getClassName();
        Logger.info(TAG, "ActivityLifecycleCallbacks, " + "onActivityCreated" + ", activityName:" + name);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sessionStartTime = System.currentTimeMillis();
        // An open is recorded only when the count is zero or below before this start; starting a
        // second activity while one is already started records nothing.
        if (foregroundActivityCount <= 0 && dataHubHelper != null) {
            insertAppOpen();
        }
        foregroundActivityCount += 1;
        String name = activity.getComponentName().getClassName();
        Logger.info(TAG, "ActivityLifecycleCallbacks, " + "onActivityStarted" + ", activityName:" + name + " " + "mForegroundActivityCount" + " " + foregroundActivityCount);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resetting here as well as in start makes the next pause measure from the last resume.
        sessionStartTime = System.currentTimeMillis();

        String name = activity.getComponentName().getClassName();
        Logger.info(TAG, "ActivityLifecycleCallbacks, " + "onActivityResumed" + ", activityName:" + name);
        synchronized (this) {
            isPaused = false;
            isActive = true;
        }
        // Cancels the check scheduled by the previous pause, so switching activities (pause of A,
        // then resume of B within 500 ms) does not flush.
        if (delayedTask != null) {
            handler.removeCallbacks(delayedTask);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String name = activity.getComponentName().getClassName();
        Logger.info(TAG, "ActivityLifecycleCallbacks, " + "onActivityPaused" + ", activityName:" + name);
        isPaused = true;
        // A newer pause replaces any earlier check rather than stacking them.
        if (delayedTask != null) {
            handler.removeCallbacks(delayedTask);
        }
        trackActivitySession(name, System.currentTimeMillis() - sessionStartTime);
        // The delayed flush is scheduled only for the background insert type; other types only
        // record the duration.
        if(insertType == "insert_type_background") {
            // Runs only if no activity resumed within the delay, i.e. the app went to the background
            handler.postDelayed(delayedTask = new Runnable() {
                @Override
                public void run() {
                    boolean wentBackground;
                    synchronized (ActivityLifecycleTracker.this) {
                        // Only the first check after leaving the foreground flushes: it clears
                        // isActive, so later checks see false until a resume sets it again.
                        wentBackground = isActive && isPaused;
                        if (wentBackground) {
                            isActive = false;
                        }
                    }
                    if (wentBackground) {
                        try {
                            // Runs outside the lock on the tracker's thread; a failure is logged
                            // and the tracker goes on.
                            ServiceLocator.getInstance().getDataService(isLogEnabled(), context).flushPendingEvents();
                        } catch (Exception e) {
                            Logger.error(e.toString());
                        }

                    }
                }
            }, 500);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        String name = activity.getComponentName().getClassName();
        // Reaching 0 or below means no started activity remains. A close is then recorded, and the
        // manager is told the package exited. With no manager, only the close is recorded.
        foregroundActivityCount -= 1;
        Logger.info(TAG, "ActivityLifecycleCallbacks, " + "onActivityStopped" + ", activityName:" + name + " " + "mForegroundActivityCount" + " " + foregroundActivityCount);
        if (foregroundActivityCount <= 0) {
            insertAppClose();
            if (dataHubManager != null && activity != null) {

                try {
                    Logger.info(TAG, "sDataHubManagerService, onApplicationExit");
                    // A failed remote call is logged, and the stop callback still completes.
                    dataHubManager.onApplicationExit(activity.getPackageName());
                } catch (RemoteException e) {
                    Logger.error(e.toString());
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Logger.info(TAG, "ActivityLifecycleCallbacks, " + "onActivitySaveInstanceState" + ", activityName:" + activity.getComponentName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        String name = activity.getComponentName().getClassName();
        Logger.info(TAG, "ActivityLifecycleCallbacks, " + "onActivityDestroyed" + ", activityName:" + name);
    }

    /**
     * These static accessors take the tracker explicitly; setActive returns the value it stored.
     */
    public static boolean isActive(ActivityLifecycleTracker tracker){return tracker.isActive;}
    public static boolean setActive(ActivityLifecycleTracker tracker,boolean isActive) {
        tracker.isActive = isActive;
        return isActive;
    }
    public static boolean isPaused(ActivityLifecycleTracker tracker){return tracker.isPaused;}
    /**
     * Returns the config flag read at construction, not a logger setting.
     */
    public static boolean isLogEnabled(){return allowTracking;}
    public static Context getContext(ActivityLifecycleTracker tracker){return tracker.context;}
}
