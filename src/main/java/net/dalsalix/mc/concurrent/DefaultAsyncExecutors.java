package net.dalsalix.mc.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.utils.Log;

class DefaultAsyncExecutors {

    /**
     * Returns an executor that posts to the calling thread's Looper, or null when the thread has
     * none.
     */
    static Executor buildForCurrentThread() {

        // Try to use a handler to run the continuation on the
        // target thread.
        Looper currentLooper = Looper.myLooper();
        if (currentLooper != null) {
            Handler currentThreadHandler = new Handler(currentLooper);
            return (runnable) -> {
                boolean executionInitiated = currentThreadHandler.post(runnable);
                // Handler.post returns false when the looper is exiting; callers see that as a
                // rejection.
                if (!executionInitiated) {
                    throw new RejectedExecutionException();
                }
            };
        } else {
            // Without looper, we can't do anything useful.
            Log.w(DefaultAsyncExecutors.class.getSimpleName(), "Executor couldn't be acquired for thread without looper.");
            return null;
        }
    }
}
