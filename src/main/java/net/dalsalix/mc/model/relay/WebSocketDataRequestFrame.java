package net.dalsalix.mc.model.relay;

/**
 * A frame carrying data to be transceived with the tag, as part of a connection sequence.
 */
public class WebSocketDataRequestFrame extends WebSocketRequestFrame {

    private int connSeq;
    private byte[] data;
    private byte[] k0;
    private byte[] responseDigest;

    public int getConnSeq() {
        return connSeq;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The key of the first frame of an encrypted sequence, or null.
     */
    public byte[] getK0() {
        return k0;
    }

    /**
     * The expected tail of the response digest, or null if the response is not checked.
     */
    public byte[] getResponseDigest() {
        return responseDigest;
    }
}
