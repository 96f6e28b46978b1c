/*
 * Runs each scheduled Android job by building a task with JobHelper and handing it to the
 * JobScheduler class imported here, not the platform one. Returning true from onStartJob marks the
 * job as still running after the call; onStopJob returning false asks the platform not to
 * reschedule.
 */
package tct.gpdatahub.sdk.gpupload.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.datahub.core.upload.job.JobHelper;
import app.datahub.core.upload.job.JobScheduler;

public class JobsService extends JobService{
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        JobScheduler.schedule(JobHelper.createTask(this,jobParameters));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        return false;
    }

}
