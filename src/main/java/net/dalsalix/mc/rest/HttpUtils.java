/*
 * Provides an interceptor that stamps client identity headers onto each request, and a logging
 * wrapper for asynchronous executors. Both return new functions built around their inputs.
 */
package net.dalsalix.mc.rest;

import net.dalsalix.mc.model.ClientInfo;
import net.dalsalix.mc.utils.Log;

/**
 * Interceptors and wrappers for HTTP executors.
 */
public class HttpUtils {

    private static final String LOG_TAG = "HttpUtils";

    /**
     * Returns an interceptor that tells the backend about this client in the default headers. A
     * value that is null is left out.
     */
    public static HttpRequestInterceptor buildDefaultHeadersRequestInterceptor(ClientInfo clientInfo) {
        return request -> {
            // Copying into a builder leaves the original request intact; any headers it already
            // has with these names are replaced.
            HttpRequest.Builder builder = new HttpRequest.Builder(request);
            setIfPresent(builder, "X-Client-Platform", clientInfo.getPlatform());
            setIfPresent(builder, "X-Client-Platform-Version", clientInfo.getPlatformVersion());
            setIfPresent(builder, "X-Client-Package", clientInfo.getPackageId());
            // Integer.toString never returns null, so this header is always set.
            setIfPresent(builder, "X-Client-Sdk-Version", Integer.toString(clientInfo.getSdkVersionCode()));
            setIfPresent(builder, "X-Client-Version", clientInfo.getClientVersion());
            setIfPresent(builder, "X-Client-Framework", clientInfo.getFramework());
            return builder.build();
        };
    }

    private static void setIfPresent(HttpRequest.Builder builder, String name, String value) {
        if (value != null) {
            builder.setHeader(name, value);
        }
    }

    /**
     * Returns an executor that logs each request, and its status code or failure.
     */
    public static AsyncHttpRequestExecutor applyLogging(AsyncHttpRequestExecutor executor) {
        return (request, cancellationToken) -> {
            // The start time is taken per request, so the logged duration runs from this call
            // until the response arrives.
            long start = System.currentTimeMillis();
            Log.d(LOG_TAG, "--> " + request.getMethod() + " " + request.getUri());
            return executor.executeAsync(request, cancellationToken)
                    .continueOnUi(response -> {
                        // Every status reaches this branch, error codes included, because the
                        // executor resolves on any status.
                        Log.d(LOG_TAG, "<-- " + response.getStatusCode() + " " + request.getUri()
                                + " (" + (System.currentTimeMillis() - start) + " ms)");
                        return response;
                    })
                    .catchOnUi(e -> {
                        Log.w(LOG_TAG, "<-- failed " + request.getUri(), e.getSyncSrcException());
                        // Rethrown so the caller still sees the failure.
                        throw e;
                    });
        };
    }
}
