package de.renvino.webweaver.api;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;

import de.renvino.webweaver.messenger.MessengerDataLoader;

/**
 * Job 1 of ApiHandler: polls the messenger and schedules itself again, until no user is logged
 * in.
 */
public class ApiJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        if (MessengerDataLoader.canServiceShutDown()) {
            ApiHandler.stopMessageService(this);
            return false;
        }

        MessengerDataLoader.loadMessages(this);

        // The request runs on its own, so the job is done here.
        long interval = MessengerDataLoader.nextInterval() * 1000L;
        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(this, ApiJobService.class));
        builder.setPersisted(true);
        builder.setMinimumLatency(interval);
        builder.setOverrideDeadline(interval * 2);

        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
