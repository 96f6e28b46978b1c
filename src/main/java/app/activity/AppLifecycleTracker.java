/*
 * Turns activity lifecycle callbacks into app-level foreground and background events, and keeps
 * ActivityStack in step with created and destroyed activities. A single tracker comes from
 * getInstance, and no callback fires until register() is called. It counts activities between
 * start and stop: the first start reports foreground, and the count returning to zero reports
 * background.
 */
package app.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.filemanager.util.Logger;

public class AppLifecycleTracker {
    public static AppLifecycleTracker instance;
    public Context context;
    /**
     * Number of activities started but not yet stopped. A value of 1 right after a start means the
     * app just became visible.
     */
    public int startCount = 0;
    /**
     * Stops the callbacks from being registered twice, which would count each start and stop
     * twice.
     */
    public boolean mHasRegistered = false;
    /**
     * Optional; both events are skipped while it is null.
     */
    public ForegroundListener listener;

    public Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    public AppLifecycleTracker(Context context) {
        this.context = context;
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityStack.getInstance().addActivity(activity);
                Logger.info("onActivityCreated: activity.name : " + activity.getClass().getSimpleName());
            }
            @Override
            public void onActivityStarted(Activity activity) {
                startCount++;
                Logger.info("onActivityStarted: mStartCount = " + startCount);
                Logger.info("onActivityStarted: activity.name : " + activity.getClass().getSimpleName());
                // Only the change from 0 to 1 fires onForeground. Switching screens, where the new
                // activity starts before the old one stops (count 1, 2, 1), reports nothing.
                if (startCount == 1 && listener != null) {
                    listener.onForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startCount--;
                Logger.info("onActivityStopped: activity.name : " + activity.getClass().getSimpleName());
                Logger.info("onActivityStopped: mStartCount = " + startCount);
                // Clamps at zero, so a stop with no counted start, such as for an activity started
                // before register() ran, cannot leave the count negative. A clamped stop still
                // reports background.
                if (startCount < 0) {
                    startCount = 0;
                }
                if (startCount == 0 && listener != null) {
                    listener.onBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.getInstance().removeActivity(activity);
                Logger.info("onActivityDestroyed: activity.name : " + activity.getClass().getSimpleName());
            }
        };
    }

    /**
     * The context is used only on the first call; later calls return the existing tracker and
     * ignore their argument.
     */
    public static AppLifecycleTracker getInstance(Context context) {
        Logger.info("getInstance: context = " + context);
        if (instance == null) {
            instance = new AppLifecycleTracker(context);
        }
        return instance;
    }

    public void register() {
        Logger.info("mHasRegistered = " + mHasRegistered);
        if (!mHasRegistered) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            mHasRegistered = true;
        }
    }

    public interface ForegroundListener {
        void onForeground();
        void onBackground();
    }
}
