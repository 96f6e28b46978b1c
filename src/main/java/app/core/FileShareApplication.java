/*
 * Keeps one process-wide object that tracks the app's live activities and the resumed one, and
 * listens for three notification broadcasts. init must run first: it stores the Application, sets
 * up DataHubManager, installs the lifecycle callbacks and registers the receiver. The register
 * methods dereference the stored application, so they fail if called before init. The callbacks
 * add created activities to the list, mark resumed ones as current and remove destroyed ones, and
 * getTopActivity reads that state. The registered flag pairs each receiver registration with at
 * most one unregister.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.app.LauncherActivity;
import android.content.IntentFilter;
import android.os.Bundle;

import app.core.util.FileShareLog;

import app.datahub.DataHubManager;

import com.ralsalia.pcshare.receiver.NotificationReceiver;

import java.util.ArrayList;
import java.util.List;

public class FileShareApplication {

    /**
     * Kept in creation order, so the last entry is the newest activity still alive;
     * LauncherActivity instances are never added.
     */
    public List<Activity> activities = new ArrayList<>();

    /**
     * Set on resume and cleared only when that same activity is destroyed, so it can still point
     * at a paused or stopped activity.
     */
    public Activity currentActivity;

    public NotificationReceiver notificationReceiver = new NotificationReceiver();

    public FileShareApplication() {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that creation thread-safe.
     */
    public static class InstanceHolder {
        public static final FileShareApplication instance = new FileShareApplication();
    }

    public static FileShareApplication getInstance() {
        return InstanceHolder.instance;
    }

    public Activity getTopActivity() {
        // With no current activity, scans from newest to oldest and caches the first non-null
        // entry; for a list [A, B] it returns B.
        if (currentActivity == null && activities.size() > 0) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                currentActivity = activities.get(i);
                if (currentActivity != null) {
                    break;
                }
            }
        }
        return currentActivity;
    }

    public Application application = null;

    public void init(Application app) {
        this.application = app;
        DataHubManager.getInstance(app);
        registerLifecycleCallbacks();
        registerNotificationReceiver();
    }

    public boolean registered;

    public final void registerNotificationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralsalia.filemanager.RESUME_ACTION");
        filter.addAction("com.ralsalia.filemanager.HISTORY_RECEIVE_ACTION");
        filter.addAction("com.ralsalia.filemanager.HISTORY_SEND_ACTION");
        // Only senders holding the named permission can reach the receiver, and the null handler
        // runs onReceive on the main thread.
        application.registerReceiver(notificationReceiver, filter, "com.tcl.tct.filemanager.fileshare.permission.NOTIFICATION", null);

        registered = true;
    }

    public final void registerLifecycleCallbacks() {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                FileShareLog.info("FileShareApplication.onActivityCreated: " + activity.getClass().getCanonicalName());
                // Compares the exact class, so a subclass of LauncherActivity is still added.
                if (activity.getClass() != LauncherActivity.class) {
                    activities.add(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clearing current here lets getTopActivity fall back to the newest remaining list
                // entry.
                if (currentActivity != null && currentActivity.equals(activity)) {
                    currentActivity = null;
                }
                activities.remove(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity.getClass() != LauncherActivity.class) {
                    currentActivity = activity;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

        });
    }

    public void unregisterNotificationReceiver() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so the flag stops a second call.
        if (registered && notificationReceiver != null) {
            application.unregisterReceiver(notificationReceiver);
            registered = false;
        }
    }

}
