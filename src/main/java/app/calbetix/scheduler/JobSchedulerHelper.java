/*
 * Wraps the platform JobScheduler for jobs handled by JobsService. A job can be scheduled as a
 * persisted one-shot job, cancelled, or checked for being pending, each by its integer id. Each
 * method does nothing, or returns false, when the JobScheduler system service is unavailable.
 */
package app.calbetix.scheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import tct.gpdatahub.sdk.gpupload.job.JobsService;

/**
 * Helper class to schedule jobs.
 */

public class JobSchedulerHelper {

    // initial back off, 30 seconds.
    private static final long LINEAR_BACKOFF_DELAY_MILLIS = 1000 * 30L;

    public static void cancelJob(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(jobId);
        }
    }

    public static boolean isJobPending(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            List<JobInfo> list = scheduler.getAllPendingJobs();
            for (JobInfo info : list) {
                if (info.getId() == jobId) return true;
            }
        }
        return false;
    }

    /**
     * Any earlier job with this id is cancelled first, so calling this again restarts the delay
     * rather than keeping the old timing.
     */
    public static boolean scheduleJob(Context context, int jobId, int intervalSecs) {
        boolean scheduleSucceed = false;

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {

            scheduler.cancel(jobId);

            JobInfo.Builder jobBuilder = new JobInfo.Builder(jobId, new ComponentName(context, JobsService.class));

            // Keeps the job across reboots, which the platform allows only if the app holds
            // RECEIVE_BOOT_COMPLETED.
            jobBuilder.setPersisted(true);

            // Latency and deadline are equal, so the job runs about intervalSecs after scheduling
            // whether or not the network constraint is met. For example, 60 becomes 60000 ms.
            final long intervalMillis = 1000 * intervalSecs;
            jobBuilder.setMinimumLatency(intervalMillis);
            jobBuilder.setOverrideDeadline(intervalMillis);
            jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            long backoffDelay = LINEAR_BACKOFF_DELAY_MILLIS;
            // linear back off.
            jobBuilder.setBackoffCriteria(backoffDelay, JobInfo.BACKOFF_POLICY_LINEAR);

            int ret = scheduler.schedule(jobBuilder.build());
            // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so any positive value
            // means the job was accepted.
            if (ret > 0) {
                scheduleSucceed = true;
            }
        }
        return scheduleSucceed;
    }
}
