package net.dalsalix.mc.model.relay;

/**
 * A frame sent by the backend over the relay WebSocket: either a data frame for the tag or the
 * final result frame.
 */
public abstract class WebSocketRequestFrame {

    private String writeState;
    private Float progress;

    public String getWriteState() {
        return writeState;
    }

    /**
     * The backend's progress of the whole operation, from 0 to 1, or null if it sent none.
     */
    public Float getProgress() {
        return progress;
    }
}
