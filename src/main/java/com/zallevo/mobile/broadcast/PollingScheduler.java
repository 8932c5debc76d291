package com.zallevo.mobile.broadcast;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/**
 * Schedules the periodic Android job that polls the backend for notifications.
 */
public class PollingScheduler {

    /**
     * Schedules the poll job with the given id every intervalMillis. Scheduling again under the
     * same id replaces the earlier job.
     */
    public static void register(Context context, int jobId, long intervalMillis) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(jobId, new ComponentName(context, PollingJobService.class))
                .setPeriodic(intervalMillis)
                .build();
        jobScheduler.schedule(job);
    }
}
