package app.datahub.core.upload.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.calbetix.scheduler.UploadManager;
import tct.gpdatahub.sdk.gpupload.DataHubLocalManagerService;

/**
 * The work of the periodic upload job: ask the local manager's uploader for an upload, then end
 * the job.
 */
public class JobHelper {

    public static Runnable createTask(final JobService service, final JobParameters params) {
        return new Runnable() {
            @Override
            public void run() {
                UploadManager manager = DataHubLocalManagerService.getInstance(service).uploadManager;
                manager.getScheduleListener().onPeriodicUpload();
                service.jobFinished(params, false);
            }
        };
    }
}
