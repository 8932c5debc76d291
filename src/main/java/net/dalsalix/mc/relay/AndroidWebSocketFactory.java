/*
 * Builds a WebSocket for a request by subclassing the Java-WebSocket client and forwarding its
 * four callbacks to the given listener. The client is then wrapped in a small WebSocket that
 * exposes only connect, send and close. An optional SSL context replaces the client's socket
 * factory, but only for wss addresses.
 */
package net.dalsalix.mc.relay;

import java.net.URI;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.utils.Log;

/**
 * Creates WebSockets on the Java-WebSocket client. The request's headers go with the opening
 * handshake. Callbacks arrive on the client's own thread.
 */
public class AndroidWebSocketFactory implements WebSocketFactory {

    private static final String LOG_TAG = "AndroidWebSocketFactory";

    private final SSLContext sslContext;

    /**
     * @param sslContext The SSL context for wss connections, or null for the platform default.
     */
    public AndroidWebSocketFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public WebSocket createWebSocket(HttpRequest request, Integer timeout, WebSocket.Listener listener) {
        // URI.create throws IllegalArgumentException for a malformed address, so a bad request
        // fails here before any socket exists.
        URI uri = URI.create(request.getUri());
        // A null timeout becomes 0, in line with the factory contract where null means no connect
        // timeout.
        WebSocketClient client = new WebSocketClient(uri, new Draft_6455(), request.getHeaders(),
                timeout == null ? 0 : timeout) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The remote flag is dropped; the listener learns only the close code and reason.
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                // The exception itself stays in the log; the listener gets only the generic
                // network error.
                Log.w(LOG_TAG, "WebSocket error.", ex);
                listener.onError(ValidityError.NetworkRelatedError);
            }
        };

        // Plain ws addresses and a null context both keep the client's default socket factory.
        if (sslContext != null && "wss".equalsIgnoreCase(uri.getScheme())) {
            client.setSocketFactory(sslContext.getSocketFactory());
        }

        return new WebSocket() {
            @Override
            public void connect() {
                client.connect();
            }

            @Override
            public void send(String message) {
                client.send(message);
            }

            @Override
            public void close() {
                client.close();
            }
        };
    }
}
