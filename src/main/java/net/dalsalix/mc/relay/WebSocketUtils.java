/*
 * Wraps a WebSocket factory or an AsyncWebSocketConnection so that calls and outcomes go to the
 * debug log and are then passed on unchanged. The factory wrapper sits on both sides of each
 * socket: it logs listener callbacks on their way to the caller's listener, and calls on their way
 * to the real socket. The connection wrapper logs the calls and the settling of each promise it
 * returns.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.utils.Log;

/**
 * Logging wrappers for WebSockets.
 */
public class WebSocketUtils {

    private static final String LOG_TAG = "WebSocket";

    /**
     * Returns a factory whose sockets log what is called on them and what their listener is told.
     */
    public static WebSocketFactory applyLogging(WebSocketFactory factory) {
        return (request, timeout, listener) -> {
            Log.d(LOG_TAG, "Creating WebSocket for " + request.getUri());
            // The caller's listener is replaced by a logging one that forwards each callback with
            // the same arguments.
            WebSocket webSocket = factory.createWebSocket(request, timeout, new WebSocket.Listener() {
                @Override
                public void onConnect() {
                    Log.d(LOG_TAG, "Connected.");
                    listener.onConnect();
                }

                @Override
                public void onDisconnect(int code, String reason) {
                    Log.d(LOG_TAG, "Disconnected: " + code + " '" + reason + "'.");
                    listener.onDisconnect(code, reason);
                }

                @Override
                public void onError(ValidityError error) {
                    Log.d(LOG_TAG, "Error: " + error);
                    listener.onError(error);
                }

                @Override
                public void onMessage(String message) {
                    // Message contents are logged in full, in both directions.
                    Log.d(LOG_TAG, "Received: " + message);
                    listener.onMessage(message);
                }
            });
            // The returned socket logs each call before delegating to the socket the wrapped
            // factory created.
            return new WebSocket() {
                @Override
                public void connect() {
                    Log.d(LOG_TAG, "Connecting to " + request.getUri());
                    webSocket.connect();
                }

                @Override
                public void send(String message) {
                    Log.d(LOG_TAG, "Sending: " + message);
                    webSocket.send(message);
                }

                @Override
                public void close() {
                    Log.d(LOG_TAG, "Closing.");
                    webSocket.close();
                }
            };
        };
    }

    /**
     * Returns a connection that logs each call and its outcome.
     */
    public static AsyncWebSocketConnection applyLogging(AsyncWebSocketConnection connection) {
        return new AsyncWebSocketConnection() {
            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken) {
                Log.d(LOG_TAG, "connectAsync");
                return logged("connectAsync", connection.connectAsync(cancellationToken));
            }

            @Override
            public Promise<String> receiveAsync(CancellationToken cancellationToken) {
                // For receives only the outcome is logged, not the call itself.
                return logged("receiveAsync", connection.receiveAsync(cancellationToken));
            }

            @Override
            public Promise<Void> transmitAsync(String message, CancellationToken cancellationToken) {
                Log.d(LOG_TAG, "transmitAsync: " + message);
                return logged("transmitAsync", connection.transmitAsync(message, cancellationToken));
            }

            @Override
            public Promise<ClosedMessage> disconnectAsync() {
                Log.d(LOG_TAG, "disconnectAsync");
                return logged("disconnectAsync", connection.disconnectAsync());
            }
        };
    }

    /**
     * Attaches logging to a promise without changing its outcome: the result is handed through,
     * and a failure is logged and rethrown so the returned promise still rejects.
     */
    private static <T> Promise<T> logged(String operation, Promise<T> promise) {
        return promise
                .continueOnUi(result -> {
                    // Only String results are printed, so a received message shows up, while null
                    // (the end marker from receiveAsync) and Void results log just done.
                    Log.d(LOG_TAG, operation + " done" + (result instanceof String ? ": " + result : "."));
                    return result;
                })
                .catchOnUi(e -> {
                    Log.d(LOG_TAG, operation + " failed.", e.getSyncSrcException());
                    // Rethrowing keeps the failure visible to whoever continues the returned
                    // promise.
                    throw e;
                });
    }
}
