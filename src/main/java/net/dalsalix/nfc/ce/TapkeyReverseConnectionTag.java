/*
 * Card-emulation tag that, after a command with class 0x74 and instruction 0x72 and empty data,
 * opens a reverse connection in which roles swap. Local code calls transceive; the request is sent
 * to the reader as the reply to its pending command, and the data of the reader's next 74 72
 * command is returned as the answer. connectionCount works as a version: it grows on each select
 * and deactivation, and frames from a connection with a stale version are refused. Connection
 * state lives behind syncObject. connect and transceive refuse the thread that created the
 * connection (the one delivering command APDUs) and block there for up to timeout milliseconds.
 */
package net.dalsalix.nfc.ce;

import java.io.IOException;

import net.dalsalix.nfc.APDU;
import net.dalsalix.nfc.DisconnectableIsoDepConnection;
import net.dalsalix.nfc.TapkeyApduContstants;

public class TapkeyReverseConnectionTag extends SelectableTag {

    public TapkeyReverseConnectionTag(byte[] aid, ConnectionCallback callback) {
        super(aid);
        connectionCallback = callback;
    }

    @Override
    protected void onSelected(APDU selectApdu) {
        super.onSelected(selectApdu);
        // A new select bumps the version, so any connection from an earlier session can no longer
        // send frames.
        connectionCount++;
    }

    private int connectionCount = 0;

    @Override
    protected boolean processCommandApduInternal(APDU commandApdu, ResponseConsumer responseConsumer) {
        if(commandApdu.getCla() == 0x74 && commandApdu.getIns() == 0x72) {
            if(currentConnection != null) {
                // The data becomes the reply to the waiting transceive. processCommandApdu throws
                // IllegalStateException if no transceive is waiting.
                currentConnection.processCommandApdu(commandApdu.getData());
            } else {
                // A new connection starts only on an empty 74 72 command; one carrying data with
                // no open connection is left unhandled by returning false.
                if(commandApdu.getData() == null || commandApdu.getData().length == 0) {
                    currentConnection = new ReverseConnection(connectionCount, new ReverseConnection.VersionedResponseConsumer() {
                        private void sendFrame(int version, byte[] response) throws IOException {
                            // A version mismatch means the tag was selected again or deactivated
                            // since this connection was made.
                            if(connectionCount != version) {
                                throw new IOException("Tag lost.");
                            }
                            responseConsumer.sendResponseApdu(response);
                        }
                        @Override
                        public void sendResponseApdu(int version, byte[] response) throws IOException
                        {
                            // The request is sent as response data followed by the SW_NO_ERROR
                            // bytes, e.g. a 3-byte request plus a 2-byte status word gives a
                            // 5-byte frame.
                            byte[] responseFrame = new byte[response.length + ISO7816Constants.SW_NO_ERROR.length];
                            System.arraycopy(response, 0, responseFrame, 0, response.length);
                            System.arraycopy(ISO7816Constants.SW_NO_ERROR, 0, responseFrame, response.length, ISO7816Constants.SW_NO_ERROR.length);
                            sendFrame(version, responseFrame);
                        }

                        @Override
                        public void forceDisconnection(int version) throws IOException
                        {
                            // Ends the reversed exchange with the fixed
                            // Response_UnreverseConnection frame instead of a request.
                            sendFrame(version, TapkeyApduContstants.Response_UnreverseConnection);
                        }
                    });
                    // The callback is optional; without one, the connection is reachable only
                    // through getIsoDepConnection.
                    if(connectionCallback != null) {
                        connectionCallback.onNewConnection(currentConnection);
                    }
                } else {
                    return false;
                }
            }
            // Handled without replying here; the reader's answer is the next request the
            // connection sends through responseConsumer.
            return true;
        }
        else {
            return false;
        }
    }
    private final ConnectionCallback connectionCallback;

    @Override
    public void onDeactivated(int reason) {
        super.onDeactivated(reason);
        // Bumping the version and moving the connection to Deactivated wakes a blocked transceive
        // with "Tag lost."
        connectionCount++;
        if(currentConnection != null) {
            currentConnection.onDeactivated();
            currentConnection = null;
        }
    }

    private ReverseConnection currentConnection;

    /**
     * Null when no reverse connection is open.
     */
    public DisconnectableIsoDepConnection getIsoDepConnection() {
        return currentConnection;
    }

    private static class ReverseConnection implements DisconnectableIsoDepConnection {

        public ReverseConnection(int version, ReverseConnection.VersionedResponseConsumer responseConsumer) {
            this.version = version;
            this.responseConsumer = responseConsumer;
            this.state = State.NotConnected;
            // Records the APDU-delivering thread so connect and transceive can refuse to block it.
            this.mainThreadId = Thread.currentThread().getId();
            // Default wait per transceive is 5000 ms; setTimeout can change it.
            this.timeout = 5000;
        }

        private final int version;
        private final ReverseConnection.VersionedResponseConsumer responseConsumer;

        public boolean processCommandApdu(byte[] commandApdu) {

            if (commandApdu == null) {
                return false;
            }

            synchronized (syncObject) {
                // Data is only accepted while a transceive is waiting and no earlier data is still
                // unclaimed.
                if(state != State.WaitingForData || data != null) {
                    throw new IllegalStateException();
                }
                data = commandApdu;
                state = State.DataAvailable;
                syncObject.notifyAll();
            }
            return true;
        }


        public void onDeactivated() {
            synchronized (syncObject) {
                state = State.Deactivated;
                data = null;
                syncObject.notifyAll();
            }
        }

        private void verifyThread() {
            if (Thread.currentThread().getId() == mainThreadId) {
                throw new IllegalStateException("Must not be called on main thread.");
            }
        }

        @Override
        public void connect() throws IOException {
            verifyThread();

            // Only NotConnected moves to Idle; a deactivated connection reports a lost tag
            // instead.
            synchronized (syncObject) {
                if(state == State.Deactivated) {
                    throw new IOException("Tag lost.");
                }
                if(state != State.NotConnected) {
                    throw new IllegalStateException("Already connected.");
                }
                state = State.Idle;
            }
        }

        @Override
        public byte[] transceive(byte[] request) throws IOException {
            verifyThread();

            synchronized (syncObject) {
                if(state == State.Deactivated) {
                    throw new IOException("Tag lost.");
                }
                if(state != State.Idle) {
                    throw new IllegalStateException();
                }
                // The state changes before sending, so a reply arriving immediately finds
                // WaitingForData rather than being rejected.
                state = State.WaitingForData;
            }
            try {
                responseConsumer.sendResponseApdu(version, request);
            }
            catch(IOException e) {
                // A failed send, for example because of a stale version, marks the connection
                // deactivated.
                onDeactivated();
                throw e;
            }

            synchronized (syncObject) {
                long startWaitTime = System.currentTimeMillis();
                long elapsedTime = 0;
                // Waits only the time remaining. Example: timeout 5000 and woken after 1200 ms by
                // setTimeout's notifyAll, it waits 3800 ms more. Any state change ends the loop.
                while(state == State.WaitingForData && elapsedTime < timeout) {
                    try {
                        syncObject.wait(timeout - elapsedTime);
                    } catch(InterruptedException e) {
                        throw new IOException("Interrupted.");
                    }
                    elapsedTime = System.currentTimeMillis() - startWaitTime;
                }

                switch(state) {
                    case DataAvailable: {
                        byte[] responseData = data;
                        data = null;
                        state = State.Idle;
                        return responseData;
                    }
                    case WaitingForData:
                        // A timeout deactivates the connection, so later calls report a lost tag.
                        onDeactivated();
                        throw new IOException("Timeout.");
                    case Deactivated:
                        throw new IOException("Tag lost.");
                    case NotConnected:
                        // close was called while this transceive was waiting.
                        throw new IOException("Connection closed.");
                    default:
                        throw new IllegalStateException();
                }
            }
        }

        @Override
        public void close() throws IOException {
            synchronized (syncObject) {
                // A deactivated connection stays Deactivated, so later calls keep reporting a lost
                // tag.
                if (state == State.Deactivated) {
                    return;
                }
                if (state != State.Idle) {
                    // Any reply that was not yet collected is discarded.
                    data = null;
                }
                state = State.NotConnected;
                syncObject.notifyAll();
            }
        }

        @Override
        public int getTimeout() {
            return timeout;
        }

        @Override
        public void setTimeout(int timeout) {
            synchronized (syncObject) {
                this.timeout = timeout;
                syncObject.notifyAll();
            }
        }

        @Override
        public String describe() {
            return "reverseCE(" + version + ")";
        }


        @Override
        public void forceDisconnection() throws IOException
        {
            synchronized (syncObject) {
                if(state == State.Deactivated) {
                    return;
                }
                // State is updated before the disconnect frame is sent, so waiting threads see
                // Deactivated. A repeated call returns early without sending a second frame.
                state = State.Deactivated;
                data = null;
                syncObject.notifyAll();
            }
            responseConsumer.forceDisconnection(version);
        }

        public interface VersionedResponseConsumer {
            void sendResponseApdu(int version, byte[] response) throws IOException;
            void forceDisconnection(int version) throws IOException;
        }

        private enum State {
            NotConnected,
            Idle,
            WaitingForData,
            DataAvailable,
            Deactivated
        }

        private final Object syncObject = new Object();
        private int timeout;
        private ReverseConnection.State state;
        private byte[] data;
        private final long mainThreadId;
    }

    public interface ConnectionCallback {
        void onNewConnection(DisconnectableIsoDepConnection connection);
    }
}
