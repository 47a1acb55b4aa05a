/*
 * Each time this job runs, it schedules a persisted job with id 1 for BookLoadingService, to run
 * at least 15 seconds (15*1000 ms) later. Rescheduling under the same id replaces any pending job
 * with that id.
 */
package com.velmetix.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class TestJobService extends JobService {

    private static final String TAG = "SyncService";


    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        scheduleJob();
        // Returning false reports that no work continues on another thread, so the job finishes at
        // once.
        return false;
    }



    public void scheduleJob(){
        JobScheduler jobScheduler = (JobScheduler)getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo jobInfo = new JobInfo.Builder(1,new ComponentName(getApplicationContext(), BookLoadingService.class))
                .setMinimumLatency(15*1000)
                .setPersisted(true)
                .build();

        jobScheduler.schedule(jobInfo);
    }
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the system not to reschedule this job when it is stopped.
        return false;
    }
}
