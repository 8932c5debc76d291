package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.util.concurrent.CancellationException;

/**
 * Runs a blocking HttpRequestExecutorImpl through Async.executeAsync, so each outcome comes back
 * on the scheduler of the thread that started the request.
 */
public class AsyncHttpRequestExecutorImpl implements AsyncHttpRequestExecutor {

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
        PromiseSource<HttpResponse> promiseSource = new PromiseSource<>();

        CancellationTokenRegistration registration = cancellationToken.register(() ->
                promiseSource.trySetException(new CancellationException(cancellationToken.getMessage())));

        if (!promiseSource.isCompleted()) {
            Async.executeAsync(() -> executor.execute(request)).register(result -> {
                registration.close();
                promiseSource.trySetAsyncResult(result);
            });
        }

        return promiseSource.getPromise();
    }
}
