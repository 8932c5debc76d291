package net.dalsalix.mc.rest;

/**
 * Changes a request before it is sent, e.g. by adding headers.
 */
public interface HttpRequestInterceptor {

    /**
     * Returns the request to send in place of the given one.
     */
    HttpRequest intercept(HttpRequest request);
}
