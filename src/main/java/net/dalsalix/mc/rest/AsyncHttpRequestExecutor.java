package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * Executes HTTP requests off the calling thread. The promise continues on the caller's
 * scheduler. Any status code resolves the promise; only a failed exchange rejects it.
 */
public interface AsyncHttpRequestExecutor {

    Promise<HttpResponse> executeAsync(HttpRequest request, CancellationToken cancellationToken);

    /**
     * Returns an executor that hands every request to the interceptor before executing it.
     */
    default AsyncHttpRequestExecutor withInterceptor(HttpRequestInterceptor interceptor) {
        return (request, cancellationToken) ->
                executeAsync(interceptor.intercept(request), cancellationToken);
    }
}
