package net.dalsalix.mc.relay;

import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;

/**
 * Creates WebSockets for requests.
 */
public interface WebSocketFactory {

    /**
     * @param timeout The connect timeout in milliseconds, or null for none.
     */
    WebSocket createWebSocket(HttpRequest request, Integer timeout, WebSocket.Listener listener);

    /**
     * Returns a factory that hands every request to the interceptor before creating the socket.
     */
    default WebSocketFactory withInterceptor(HttpRequestInterceptor interceptor) {
        return (request, timeout, listener) ->
                createWebSocket(interceptor.intercept(request), timeout, listener);
    }
}
