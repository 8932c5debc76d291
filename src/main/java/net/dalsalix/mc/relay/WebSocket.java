package net.dalsalix.mc.relay;

import net.dalsalix.mc.model.ValidityError;

/**
 * A text WebSocket. The listener may be called on any thread.
 */
public interface WebSocket {

    interface Listener {

        void onConnect();

        void onDisconnect(int code, String reason);

        void onError(ValidityError error);

        void onMessage(String message);
    }

    void connect();

    void send(String message);

    void close();
}
