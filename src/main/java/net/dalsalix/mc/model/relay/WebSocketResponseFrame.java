package net.dalsalix.mc.model.relay;

/**
 * A frame sent back to the backend: the tag's response to a data frame, or the state that
 * replaced it.
 */
public class WebSocketResponseFrame {

    public enum ResponseFrameState {
        Ok,
        UnexpectedResponse,
        TempError,
        PermError
    }

    private final int connSeq;
    private final ResponseFrameState state;
    private final byte[] data;

    public WebSocketResponseFrame(int connSeq, ResponseFrameState state) {
        this.connSeq = connSeq;
        this.state = state;
        this.data = null;
    }

    public WebSocketResponseFrame(int connSeq, byte[] data) {
        this.connSeq = connSeq;
        this.state = ResponseFrameState.Ok;
        this.data = data;
    }
}
