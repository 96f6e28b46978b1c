package app.datahub.core.upload.job;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs job work off the main thread, one task at a time.
 */
public class JobScheduler {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void schedule(Runnable task) {
        executor.execute(task);
    }
}
