package com.zallevo.mobile.broadcast;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokenSource;

import net.dalsalix.mc.utils.Log;

/**
 * The periodic job that PollingScheduler schedules: polls the backend through the service factory
 * that was built last in this process, then finishes the job.
 */
public class PollingJobService extends JobService {

    private static final String TAG = "PollingJobService";

    private static volatile TapkeyServiceFactory serviceFactory;

    private CancellationTokenSource cancellationTokenSource;

    /**
     * Called by TapkeyServiceFactoryBuilder.build() with the factory it built.
     */
    public static void setServiceFactory(TapkeyServiceFactory factory) {
        serviceFactory = factory;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        TapkeyServiceFactory factory = serviceFactory;
        if (factory == null) {
            Log.w(TAG, "No service factory built in this process; nothing to poll with.");
            return false;
        }
        cancellationTokenSource = new CancellationTokenSource();
        factory.getNotificationManager().pollForNotificationsAsync(cancellationTokenSource.getToken())
                .catchOnUi(e -> {
                    Log.e(TAG, "Poll failed.", e);
                    return null;
                })
                .finallyOnUi(() -> jobFinished(params, false))
                .conclude();
        return true;
    }

    /**
     * Cancels a poll still running; the job is run again later.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        if (cancellationTokenSource != null) {
            cancellationTokenSource.requestCancellation();
        }
        return true;
    }
}
