package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * A text WebSocket with promises.
 */
public interface AsyncWebSocketConnection {

    /**
     * The close code and reason a WebSocket was closed with.
     */
    class ClosedMessage {

        private final int code;
        private final String reason;

        public ClosedMessage(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }
    }

    Promise<Void> connectAsync(CancellationToken cancellationToken);

    /**
     * Resolves with the next message received, or with null once the socket is closed and no
     * message is left.
     */
    Promise<String> receiveAsync(CancellationToken cancellationToken);

    Promise<Void> transmitAsync(String message, CancellationToken cancellationToken);

    /**
     * Closes the socket. Resolves with how it was closed.
     */
    Promise<ClosedMessage> disconnectAsync();
}
