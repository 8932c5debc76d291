/*
 * Turns the callback-driven WebSocket into promises: the public methods start connects, sends and
 * closes, and the socket's callbacks, posted to the creating thread's scheduler, settle whichever
 * promise is waiting. A message that arrives with no receive waiting is queued, and receiveAsync
 * drains that queue before it reports the end of the stream. State goes NotConnected, then
 * Connecting in connectAsync, Open on connect and Closed on disconnect, and nothing moves it back.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.HttpRequest;

/**
 * Adapts a listener-based WebSocket to AsyncWebSocketConnection. The socket's callbacks are
 * posted to the scheduler of the thread that created the adapter; all state lives there.
 */
public class AsyncWebSocketAdapter implements AsyncWebSocketConnection {

    private enum State { NotConnected, Connecting, Open, Closed }

    private final AsyncScheduler scheduler;
    private final WebSocket webSocket;
    /**
     * Messages that arrived while no receive was pending, kept in arrival order.
     */
    private final Queue<String> receivedMessages = new ArrayDeque<>();

    private State state = State.NotConnected;
    private ClosedMessage closedMessage;
    private PromiseSource<Void> pendingConnect;
    private PromiseSource<String> pendingReceive;
    private CancellationTokenRegistration pendingReceiveRegistration;
    private PromiseSource<ClosedMessage> pendingDisconnect;

    /**
     * Creates the WebSocket for the request through the factory; it connects on connectAsync.
     *
     * @param timeout The connect timeout in milliseconds, or null for none.
     */
    public static AsyncWebSocketConnection create(WebSocketFactory factory, HttpRequest request, Integer timeout) {
        return new AsyncWebSocketAdapter(factory, request, timeout);
    }

    private AsyncWebSocketAdapter(WebSocketFactory factory, HttpRequest request, Integer timeout) {
        // Captured here, so the constructor must run on a thread that has a scheduler, and the
        // public methods belong on that same thread, where the posted handlers also run.
        this.scheduler = AsyncSchedulers.current();
        this.webSocket = factory.createWebSocket(request, timeout, new WebSocket.Listener() {
            @Override
            public void onConnect() {
                scheduler.post(AsyncWebSocketAdapter.this::handleConnect);
            }

            @Override
            public void onDisconnect(int code, String reason) {
                scheduler.post(() -> handleDisconnect(code, reason));
            }

            @Override
            public void onError(ValidityError validityError) {
                scheduler.post(() -> handleError(validityError));
            }

            @Override
            public void onMessage(String message) {
                scheduler.post(() -> handleMessage(message));
            }
        });
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken cancellationToken) {
        state = State.Connecting;
        PromiseSource<Void> promiseSource = new PromiseSource<>(scheduler);
        pendingConnect = promiseSource;

        // Cancelling closes the socket only if it wins the race against the connect result; once
        // the connect has settled, cancelling this token does nothing.
        CancellationTokenRegistration registration = cancellationToken.register(() -> {
            if (promiseSource.trySetException(new CancellationException(cancellationToken.getMessage()))) {
                webSocket.close();
            }
        });

        // Skips the connect when the registration has already rejected the promise, that is, when
        // the cancellation callback has already run.
        if (!promiseSource.isCompleted()) {
            webSocket.connect();
        }

        // The registration is released once the connect settles, whether it succeeded or failed.
        return promiseSource.getPromise().finallyOnUi(registration::close);
    }

    @Override
    public Promise<String> receiveAsync(CancellationToken cancellationToken) {
        // Queued messages are returned even after the socket has closed, so nothing received is
        // lost; only an empty queue on a closed socket yields the null end marker.
        if (!receivedMessages.isEmpty()) {
            return Async.PromiseFromResult(receivedMessages.poll());
        }
        if (state == State.Closed) {
            return Async.PromiseFromResult(null);
        }

        PromiseSource<String> promiseSource = new PromiseSource<>(scheduler);
        pendingReceive = promiseSource;
        // Cancelling drops the waiting receive, so a message arriving afterwards goes to the queue
        // instead.
        pendingReceiveRegistration = cancellationToken.register(() -> {
            pendingReceive = null;
            promiseSource.trySetException(new CancellationException(cancellationToken.getMessage()));
        });
        return promiseSource.getPromise();
    }

    @Override
    public Promise<Void> transmitAsync(String message, CancellationToken cancellationToken) {
        // Cancellation is checked before the state, so a cancelled token wins even on a closed
        // socket.
        if (cancellationToken.isCancellationRequested()) {
            return Async.PromiseFromException(new CancellationException(cancellationToken.getMessage()));
        }
        if (state != State.Open) {
            return Async.PromiseFromException(new IOException("The WebSocket is not open."));
        }
        try {
            webSocket.send(message);
        } catch (RuntimeException e) {
            return Async.PromiseFromException(new IOException("Sending on the WebSocket failed.", e));
        }
        return Async.PromiseFromResult(null);
    }

    @Override
    public Promise<ClosedMessage> disconnectAsync() {
        // Once the socket has disconnected, every call resolves at once with the recorded close
        // code and reason.
        if (state == State.Closed) {
            return Async.PromiseFromResult(closedMessage);
        }
        pendingDisconnect = new PromiseSource<>(scheduler);
        webSocket.close();
        return pendingDisconnect.getPromise();
    }

    private void handleConnect() {
        state = State.Open;
        pendingConnect.trySetResult(null);
    }

    private void handleError(ValidityError validityError) {
        if (state == State.Connecting) {
            // Only a connect in progress is failed; errors in any other state change nothing here.
            pendingConnect.trySetException(new IOException("Connecting the WebSocket failed: " + validityError));
        }
    }

    private void handleMessage(String message) {
        if (pendingReceive != null) {
            takePendingReceive().trySetResult(message);
        } else {
            receivedMessages.add(message);
        }
    }

    private void handleDisconnect(int code, String reason) {
        if (state == State.Connecting) {
            // A close before the connect completed rejects the connect; if cancellation already
            // rejected it, this trySetException has no effect.
            pendingConnect.trySetException(new IOException("The WebSocket closed while connecting: " + code + " " + reason));
        }
        state = State.Closed;
        closedMessage = new ClosedMessage(code, reason);

        // A waiting receive gets null, the same end marker that receiveAsync returns for a closed
        // socket with an empty queue.
        if (pendingReceive != null) {
            takePendingReceive().trySetResult(null);
        }
        if (pendingDisconnect != null) {
            pendingDisconnect.trySetResult(closedMessage);
        }
    }

    private PromiseSource<String> takePendingReceive() {
        PromiseSource<String> promiseSource = pendingReceive;
        pendingReceive = null;
        // Closing the registration keeps a later cancel of that token from touching a receive that
        // has already settled.
        pendingReceiveRegistration.close();
        pendingReceiveRegistration = null;
        return promiseSource;
    }
}
