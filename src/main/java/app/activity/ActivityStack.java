/*
 * Keeps a process-wide stack of live activities and finishes or finds them by class or name.
 * AppLifecycleTracker pushes each activity when it is created and removes it when it is destroyed.
 * Finishing one here only asks it to finish; it leaves the stack once its destroy callback runs.
 */
package app.activity;

import android.app.Activity;
import android.text.TextUtils;

import app.filemanager.util.Logger;

import java.util.Stack;

public class ActivityStack {
    public static ActivityStack instance;
    /**
     * Static and shared across instances; it stays null until the first addActivity call.
     */
    public static Stack<Activity> activities;

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        if (activities == null) {
            activities = new Stack<>();
        }
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
        }
    }

    /**
     * Skips activities that are already finishing, so finish() is not called twice.
     */
    public void finishActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Finishes only the first, oldest activity whose class equals cls exactly; subclasses do not
     * match.
     */
    public void finishActivityByClass(Class<?> cls) {
        for (Activity activity : activities) {
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
                break;
            }
        }
    }

    /**
     * Unlike finishActivityByClass, this finishes every activity with a matching simple name, so
     * two instances of the same screen both close.
     */
    public void finishActivityBySimpleName(String clsName) {
        if (activities != null) {
            for (Activity activity : activities) {
                if (TextUtils.equals(activity.getClass().getSimpleName(), clsName)) {
                    finishActivity(activity);
                }
            }
        }
    }

    /**
     * Finishes the oldest other instance of the top activity's class and leaves the top one
     * running. It expects a non-empty stack, because lastElement throws on an empty one.
     */
    public void finishDuplicateActivity() {
        Activity top = activities.lastElement();
        for (Activity activity : activities) {
            if (activity.getClass().equals(top.getClass()) && activity != top) {
                finishActivity(activity);
                break;
            }
        }
    }

    public Activity findActivityBySimpleName(String clsName) {
        if (activities != null) {
            for (Activity activity : activities) {
                if (TextUtils.equals(activity.getClass().getSimpleName(), clsName)) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * Returns true when any tracked activity that is non-null, not finishing, and has a fully
     * qualified class name containing the fragment is found; each match is logged.
     */
    public boolean finishActivitiesContaining(String partialClassName) {
        boolean found = false;
        int activityNum = activities.size();
        for (int i = 0; i < activityNum; i++) {
            if (activities.get(i) != null
                    && !activities.get(i).isFinishing()
                    && activities.get(i).getClass().getName().contains(partialClassName)) {
                Logger.log("finish class : " + activities.get(i).getClass().getName());
                found = true;
            }
        }
        return found;
    }
}
