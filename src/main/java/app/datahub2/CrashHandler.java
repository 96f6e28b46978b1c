/*
 * Records an uncaught exception's class and top stack frame as a DataHubManager property, then
 * hands the crash to whatever default handler was registered before, or kills the process if there
 * was none. install creates one shared instance under a lock with a second null check, and only
 * while the static enabled flag is true. Constructing the handler registers it as the process-wide
 * default, so install has to run before the crash it is meant to catch.
 */
package app.datahub2;

import android.content.Context;

import app.datahub.DataHubManager;
import app.filemanager.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static CrashHandler instance;
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public Context context;

    public static final Object lock = new Object();
    public static AtomicBoolean enabled = new AtomicBoolean(true);
    public CrashHandler(Context context) {
        this.context = context;
        // The previous handler is read before this one replaces it, so uncaughtException can chain
        // to it; reading after the set call would return this handler itself.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static void install(Context ctx) {
        // When enabled is false, nothing is installed and uncaught exceptions go to whatever
        // handler was already in place.
        if (!enabled.get()) {
            Logger.info("ExceptionHandler", "ExceptionHandler, " +
                    "do not catch exception atomatically, quit.");
            return;
        }
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CrashHandler(ctx);
                }
            }
        }
    }

    /**
     * Pauses 400 ms before killing its own process; an interrupt during the pause restores the
     * thread's interrupt flag and still goes on to the kill.
     */
    public final void killProcessAndExit() {
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            Logger.error(e.toString());
            Thread.currentThread().interrupt();
        }
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        Logger.info("ExceptionHandler", "killProcessAndExit, killing process pid: " + pid);
        System.exit(10);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            DataHubManager dataHubManager = DataHubManager.getInstance(context);
            // The key is the exception class name and the value is its text plus the first stack
            // frame. Any failure here, including an empty stack trace that makes index 0 throw, is
            // only logged, so the crash still reaches the chaining below.
            dataHubManager.setProperty(e.getClass().getName(),
                    e.toString() + " at " + e.getStackTrace()[0].toString());
        } catch (Exception dataHubEx) {
            Logger.info("ExceptionHandler", "uncaughtException:" + dataHubEx.getMessage());
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            killProcessAndExit();
        }
    }
}
