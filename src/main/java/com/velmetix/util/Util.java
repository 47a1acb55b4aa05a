/*
 * Schedules TestJobService once through JobScheduler, to run no sooner than 1 second and no later
 * than 3 seconds after the call.
 */
package com.velmetix.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.velmetix.services.TestJobService;

public class Util{

    public static void scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, TestJobService.class);
        // Job id is fixed at 0, so scheduling again replaces any pending job with that id instead
        // of adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        builder.setMinimumLatency(1 * 1000); // wait at least
        builder.setOverrideDeadline(3 * 1000); // maximum delay
        JobScheduler jobScheduler;
        // From API 23 the typed getSystemService overload is used; older versions cast the result
        // of the name-based lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            jobScheduler = context.getSystemService(JobScheduler.class);
        } else {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        jobScheduler.schedule(builder.build());
    }

}
