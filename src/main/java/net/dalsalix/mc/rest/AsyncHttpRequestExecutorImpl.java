package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dalsalix.mc.concurrent.AsyncSchedulers;

/**
 * Runs a blocking HttpRequestExecutorImpl on background threads and posts each outcome back to
 * the scheduler of the thread that started the request.
 */
public class AsyncHttpRequestExecutorImpl implements AsyncHttpRequestExecutor {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "http-request");
        thread.setDaemon(true);
        return thread;
    });

    private final HttpRequestExecutorImpl executor;

    public AsyncHttpRequestExecutorImpl(HttpRequestExecutorImpl executor) {
        this.executor = executor;
    }

    /**
     * Cancelling rejects the promise with a CancellationException; a request already sent still
     * runs to its end, and its outcome is dropped.
     */
    @Override
    public Promise<HttpResponse> executeAsync(HttpRequest request, CancellationToken cancellationToken) {
        AsyncScheduler scheduler = AsyncSchedulers.current();
        PromiseSource<HttpResponse> promiseSource = new PromiseSource<>(scheduler);

        CancellationTokenRegistration registration = cancellationToken.register(() ->
                promiseSource.trySetException(new CancellationException(cancellationToken.getMessage())));

        if (!promiseSource.isCompleted()) {
            BACKGROUND.execute(() -> {
                HttpResponse response = null;
                Exception error = null;
                try {
                    response = executor.execute(request);
                } catch (Exception e) {
                    error = e;
                }
                final HttpResponse finalResponse = response;
                final Exception finalError = error;
                scheduler.post(() -> {
                    registration.close();
                    if (finalError != null) {
                        promiseSource.trySetException(finalError);
                    } else {
                        promiseSource.trySetResult(finalResponse);
                    }
                });
            });
        }

        return promiseSource.getPromise();
    }
}
