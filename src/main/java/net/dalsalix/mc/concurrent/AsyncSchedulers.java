package net.dalsalix.mc.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.zallevo.mobile.concurrent.AsyncScheduler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Gives the scheduler of the current thread.
 */
public class AsyncSchedulers {

    /**
     * The scheduler that runs tasks on the current thread's Looper, or null if the thread has none.
     */
    public static AsyncScheduler current() {

        Executor executor = DefaultAsyncExecutors.buildForCurrentThread();
        if (executor == null)
            return null;

        Handler handler = new Handler(Looper.myLooper());
        return new AsyncScheduler() {
            @Override
            public boolean post(Runnable runnable) {
                try {
                    executor.execute(runnable);
                    return true;
                } catch (RejectedExecutionException e) {
                    return false;
                }
            }

            @Override
            public boolean postDelayed(Runnable runnable, long delayMillis) {
                return handler.postDelayed(runnable, delayMillis);
            }
        };
    }
}
