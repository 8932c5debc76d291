package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncQueue;
import net.dalsalix.mc.nfc.AsyncClientServerDataConnection;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

/**
 * This class implements the BLE transport protocol over an underlying
 * connection.
 */
public class TkBleTransport implements AsyncDataConnection, AsyncClientServerDataConnection
{
    private static final String LOG_TAG = "TkBleTransport";

    /**
     * Lower bound for the window size when it is reduced after receive timeouts.
     */
    private static final byte TK_BLE_TRANSPORT_MIN_WINDOW_SIZE_NOF_FRAMES = 6;

    /**
     * Maximum window size that may be negotiated.
     */
    private static final byte TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES = 63;

    /**
     * The window size assumed when the peer doesn't state one.
     */
    private static final byte TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES = 16;

    /**
     * Version of the BLE transport protocol.
     */
    private static final byte TK_BLE_TRANSPORT_VERSION = 2;

    /**
     * Size of the frame header (frame ID and acknowledged frame ID).
     */
    private static final int FRAME_HEADER_SIZE = 2;

    private enum ConnectionState {
        /** We are not connected, and there is no active activity. **/
        NotConnected,

        /** The connection is currently being established. **/
        Connecting,

        /** Data may be exchanged with the peer. **/
        Connected,
    }

    /**
    * The lower layer connection.
    */
    private final AsyncIoConnection innerConnection;

    /**
    * Queue where data received on the inner connection is buffered.
    */
    private final AsyncQueue<byte[]> rxInFramesQueue = new AsyncQueue<>();

    /**
    * Data available to be returned by ReceiveAsync
    */
    private final Queue<byte[]> rxOutBuffer = new ArrayDeque<>();

    /**
     * Starts at 20 bytes, giving 18 payload bytes. It is raised only after the peer accepts a
     * larger frame size with version 2 or higher.
     */
    private int currentMaxFrameSize = 20;

    private HelloFrameData peerParameters = null;
    /**
     * -1 until negotiation sets the peer's window.
     */
    private int currentWindowSizeNofFrames = -1;

    /** State value to track the last transmitted frame number. */
    private int lastTransmittedFrameNo;

    /** State value to track the last received frame number. */
    private int lastReceivedFrameNo;

    private long readTimeoutMs = 750;

    private long writeTimeoutMs = 2000;

    private ConnectionState connectionState = ConnectionState.NotConnected;

    private final int suggestedWindowSizeNofFrames;

      /**
   * Special Frame ID signifying an invalid frame ID, for example not having sent anything yet.
   */
    private static final int TK_BLE_TRANSPORT_INVALID_FRAMEID = 127;

    private static final byte TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR = -1;

    /**
    * The number of frame IDs; TK_BLE_TRANSPORT_INVALID_FRAMEID is
    * reserved.
    */
    private static final int TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS = TK_BLE_TRANSPORT_INVALID_FRAMEID;

    /**
     * Both flags use bit 7. In the frame-ID byte it requests confirmation; in the acknowledgement
     * byte it reports detected loss.
     */
    private static final int TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation = (1 << 7);
    private static final int TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss = (1 << 7);

    private static final int TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask = 0x7F;

    /**
    * Returns the frame ID following the given frame ID.
    */
    private static int TK_BLE_TRANSPORT_NEXT_FRAME_ID(int frameId) {
        // Frame IDs run 0..126 because 127 is reserved as the invalid ID. Example: 126 wraps to 0.
        return (frameId + 1)  % TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;
    }

    private static final byte TK_BLE_TRANSPORT_SIMPLE_CONTROL_CMD_Disconnect = 1;

    /**
    * Calculates the difference between frameId and subtrahend where subtrahend is
    * before frameId in the ring buffer of frame IDs. */
    private static int TK_BLE_TRANSPORT_FRAMEID_MINUS(int frameId, int subtrahend) {
        // Ring difference over 127 IDs. Example: FRAMEID_MINUS(2, 125) = 2 + 127 - 125 = 4.
        return (frameId < subtrahend
                ? (frameId + TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS) - subtrahend
                : frameId - subtrahend);
    }

    private static byte[] encodeControlFrame(byte command) {
        return new byte[] {
                command
        };
    }

    /**
    * Returns true if responseFrameId is in the window windowStartFrameId+windowSizeNofFrames.
    */
    private static boolean TK_BLE_TRANSPORT_IS_IN_WINDOW(int windowStartFrameId, int responseFrameId, int windowSizeNofFrames) {
        // Inclusive bound, and a difference of 0 counts as inside. Called with the last received
        // ID, a repeat of that frame is therefore treated as in the window too.
        return TK_BLE_TRANSPORT_FRAMEID_MINUS(
                responseFrameId,
                windowStartFrameId) <= windowSizeNofFrames;
    }

    /**
     * Sets up the BLE transport which works on top of another connection.
     * @param innerConnection Underlying connection.
     * @param suggestedWindowSizeNofFrames Window size in frames that we suggest to the peer.
     */
    public TkBleTransport(
            AsyncIoConnection innerConnection,
            int suggestedWindowSizeNofFrames) {

        // Suggested window must be within 1..63.
        if (suggestedWindowSizeNofFrames > TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES
                || suggestedWindowSizeNofFrames <= 0)
            throw new IllegalArgumentException();

        this.innerConnection = innerConnection;
        this.suggestedWindowSizeNofFrames = suggestedWindowSizeNofFrames;
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken cancellationToken) {
        if (connectionState != ConnectionState.NotConnected)
            return Async.PromiseFromException(new IllegalStateException("already connected"));

        // Observers are added only once per connection; cleanup nulls them so a later connect
        // registers again.
        if (connectionLostListenerRegistration == null) {
            connectionLostListenerRegistration =
                    innerConnection.getOnConnectionLost().addObserver(unused -> {
                        Holder<Boolean> receiveConnectionLost = pendingTransmitReceiveConnectionLost;
                        if (receiveConnectionLost != null)
                            receiveConnectionLost.value = true;
                        // A lost link also flags any pending operation and stops the transport
                        // without sending a disconnect frame.
                        connectionState = ConnectionState.NotConnected;
                        cleanup();
            });
        }

        if (dataReceivedListenerRegistration == null) {
            dataReceivedListenerRegistration =
                    innerConnection.getOnDataReceived().addObserver(data -> {
                        // Frames arriving after close are dropped rather than queued.
                        if (connectionState == ConnectionState.NotConnected)
                            return;
                        rxInFramesQueue.enqueue(data);
            });
        }

        peerParameters = null;
        connectionState = ConnectionState.Connecting;

        return Async.firstAsync(() -> innerConnection.connectAsync(cancellationToken))
                .continueAsyncOnUi(ignore -> {
                    // Connected is set before negotiation, so a failed negotiation still sends the
                    // disconnect frame from closeAsync.
                    connectionState = ConnectionState.Connected;
                    return negotiateParametersAsync(cancellationToken);
                })
                .catchAsyncOnUi(exception -> closeAsync().continueOnUi(ignore -> {
                    throw exception;
                }));
    }

    @Override
    public Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken) {
        return transmitReceiveAsync(data, false, cancellationToken).asVoid();
    }

    @Override
    public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {
        return transmitReceiveAsync(null,true, cancellationToken);
    }

    @Override
    public Promise<Void> closeAsync() {

        // The disconnect frame is only sent if the transport reached Connected.
        boolean needDisconnect = connectionState == ConnectionState.Connected;

        connectionState = ConnectionState.NotConnected;
        cleanup();

        Promise<Void> disconnectCompletion;

        if (needDisconnect) {
            // Sending the disconnect frame and the 50 ms pause share one 500 ms budget. Failures
            // are logged and swallowed, so the inner connection is always closed.
            CancellationToken timeoutCancellationToken = CancellationTokens.fromTimeout(500);
            disconnectCompletion = innerConnection
                    .transmitAsync(encodeControlFrame(TK_BLE_TRANSPORT_SIMPLE_CONTROL_CMD_Disconnect), timeoutCancellationToken)
                    .continueAsyncOnUi(ignore -> Async.delayAsync(50, timeoutCancellationToken))
                    .catchOnUi(ex -> {
                        Log.i(LOG_TAG, "Couldn't send disconnect frame to BLE peer. " + ex.getMessage());
                        return null;
                    });
        } else {
            disconnectCompletion = Async.first();
        }

        return disconnectCompletion.continueAsyncOnUiWithAsyncResult(ar -> innerConnection.closeAsync());
    }

    private Promise<Void> negotiateParametersAsync(CancellationToken cancellationToken) {
        // Hello is resent every readTimeoutMs until a hello reply arrives; any other frame, e.g. the
        // peer's own hello with the reset flag, is passed over. The loop ends only on a hello
        // reply, cancellation or an error.
        return Async.loopAsync(() -> Async
                .firstAsync(() -> innerConnection.transmitAsync(
                        encodeHelloControlFrame(
                                new HelloFrameData(
                                        TK_BLE_TRANSPORT_VERSION,
                                        0xFFFF,
                                        suggestedWindowSizeNofFrames),
                                true),
                        cancellationToken))
                .continueAsyncOnUi(ignore -> rxInFramesQueue.dequeueAsync(
                        readTimeoutMs,
                        cancellationToken))
                .continueOnUi(receiveResult -> {
                    if (receiveResult == null || receiveResult.value == null)
                        return LoopResult.Continue;

                    cancellationToken.throwIfCancellationRequested();

                    this.peerParameters =
                            decodeHelloFrame(receiveResult.value, false);
                    if (this.peerParameters == null)
                        return LoopResult.Continue;
                    currentWindowSizeNofFrames = this.peerParameters.getWindowSizeNofFrames();

                    return LoopResult.Break;
                }));
    }

    private ObserverRegistration dataReceivedListenerRegistration;

    private ObserverRegistration connectionLostListenerRegistration;

    // connection lost flag of the pending transmit/receive operation, if any
    private Holder<Boolean> pendingTransmitReceiveConnectionLost;

    /**
     * Handles internal send / receive requests.
     * @param dataToSend The data for sending. Pass null for receiving.
     * @param transceive true if data should be received.
     * @param cancellationToken CancellationToken to observe.
     */
    private Promise<byte[]> transmitReceiveAsync(
            byte[] dataToSend,
            boolean transceive,
            CancellationToken cancellationToken) {

        // Null means receive only; an empty array would produce only header-only frames and never
        // finish.
        if (dataToSend != null && dataToSend.length == 0) {
            return Async.PromiseFromException(new IllegalArgumentException());
        }

        // The pending operation's flag doubles as a busy marker; only one transmit or receive may
        // run at a time.
        if (pendingTransmitReceiveConnectionLost != null) {
            return Async.PromiseFromException(new IllegalStateException("operation already pending"));
        }

        if (connectionState != ConnectionState.Connected)
            return Async.PromiseFromException(new IOException("not connected"));

        if (transceive && dataToSend == null) {
            // A receive hands out frames already received in order without touching the link.
            byte[] readyData = rxOutBuffer.poll();
            if (readyData != null)
                return Async.PromiseFromResult(readyData);
        }

        // Per-operation flag that the connection-lost observer sets, so this loop fails with
        // ConnectionLostException instead of waiting out timeouts.
        final Holder<Boolean> connectionLost = pendingTransmitReceiveConnectionLost =
                new Holder<>(false);

        final int totalDataLength = dataToSend == null ? 0 : dataToSend.length;

        // total amount of data whose frame was ACKed by the peer
        final Holder<Integer> dataTransmittedBytes = new Holder<>(0);

        // next frameId expected by the peer
        final Holder<Integer> dataTransmittedPeerExpectedFrameId =
                new Holder<>(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo));

        // highest transmit position reached so far
        final Holder<Integer> dataTransmittedBytesAttempted = new Holder<>(0);

        // current transmit position; reset on packet loss or receive timeout
        final Holder<Integer> dataTransmittedBytesForCurrentFrame = new Holder<>(0);

        // number of frames sent since the last confirmation request
        final Holder<Integer> dataTransmissionBurstCount = new Holder<>(0);

        // flag set once data has been received, or if none is expected
        final Holder<Boolean> dataReceived = new Holder<>(!transceive);

        // flag set once we transmitted everything at least once
        final Holder<Boolean> allDataTransmittedOnce = new Holder<>(dataToSend == null || totalDataLength == 0);

        return Async.firstWithAsyncStackTraceEnabled(false).continueAsyncOnUi(ignore1 -> Async.loopAsync(() -> {

            // flag set once a frame has to be sent to the peer, e.g. due to packet loss
            final Holder<Boolean> needRestart = new Holder<>(false);

            // set if a frame within the window was received out of order
            final Holder<Boolean> packageLossDetected = new Holder<>(false);

            int dataInFlightFrames = TK_BLE_TRANSPORT_FRAMEID_MINUS(
                    TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo),
                    dataTransmittedPeerExpectedFrameId.value);

            // True while data remains and the window has room. The dequeue then uses timeout 0, so
            // sending is not held up by waiting for input.
            boolean sendQueueFull =
                    dataToSend != null &&
                            dataInFlightFrames < currentWindowSizeNofFrames &&
                            dataTransmittedBytesForCurrentFrame.value < totalDataLength;

            return Async.firstAsync(() -> {
                if (connectionLost.value)
                    return Async.PromiseFromException(new ConnectionLostException());

                // Don't wait for incoming frames while more frames may be sent.
                return rxInFramesQueue.dequeueAsync(
                        sendQueueFull ? 0 : readTimeoutMs,
                        cancellationToken)
                        .catchOnUi(e -> {
                            if (connectionLost.value)
                                throw new ConnectionLostException();
                            else
                                throw e;
                        });
            }).continueAsyncOnUi(receiveResult -> {

                // receiveResult is null if no frame was received in time
                if (receiveResult != null) {
                    byte[] receivedData = receiveResult.value;

                    final int totalFrameLength = receivedData.length;

                    if (totalFrameLength < FRAME_HEADER_SIZE)
                        throw new IOException();

                    final int frame_data_length = totalFrameLength - FRAME_HEADER_SIZE;

                    // Data frame layout is payload, frame-ID byte (bit 7 requests confirmation),
                    // then acknowledgement byte (last in-order ID received, bit 7 reports loss). A
                    // 20-byte frame carries 18 payload bytes.
                    int frame_flags = receivedData[frame_data_length] & 0xFF;

                    int peerRxFrameId = receivedData[totalFrameLength - 1] & 0xFF;
                    int peerRxFrameIdCode = peerRxFrameId & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;

                    // A last byte of 0xFF marks a control frame. A nonzero second-to-last byte
                    // means a hello with the reset flag, which is answered with our own hello
                    // without reset.
                    if ((byte) peerRxFrameId == TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR) {

                        if (frame_flags > 0) {
                            HelloFrameData helloFrameData = decodeHelloFrame(receivedData, true);
                            if (helloFrameData != null) {

                                peerParameters = helloFrameData;
                                currentWindowSizeNofFrames = helloFrameData.getWindowSizeNofFrames();

                                needRestart.value = false;

                                return innerConnection.transmitAsync(
                                        encodeHelloControlFrame(
                                                new HelloFrameData(
                                                        TK_BLE_TRANSPORT_VERSION,
                                                        0xFFFF,
                                                        suggestedWindowSizeNofFrames),
                                                false),
                                        cancellationToken);
                            }
                        }
                    } else if (peerRxFrameIdCode != TK_BLE_TRANSPORT_INVALID_FRAMEID) {
                        // Valid Frame ID.

                        if (tkBleTrans_isBetweenFrameIds(
                                dataTransmittedPeerExpectedFrameId.value,
                                TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo),
                                peerRxFrameIdCode)) {

                            // The peer acknowledges the last frame it received in order. Example:
                            // expected 5, acknowledged 7, so frames 5, 6 and 7 are confirmed,
                            // giving 3.
                            int nofConfirmedFrames = 1 + TK_BLE_TRANSPORT_FRAMEID_MINUS(
                                    peerRxFrameIdCode,
                                    dataTransmittedPeerExpectedFrameId.value);

                            dataTransmittedPeerExpectedFrameId.value =
                                    TK_BLE_TRANSPORT_NEXT_FRAME_ID(peerRxFrameIdCode);

                            // Every confirmed frame is counted as a full payload, so the last,
                            // shorter frame overshoots. Example: 3 frames at payload 18 add 54
                            // bytes. Loop exits therefore test with >=.
                            dataTransmittedBytes.value +=
                                    nofConfirmedFrames * getFrameMaxPayloadSize();

                            // If the peer detected packet loss, resend everything after
                            // the last confirmed frame.
                            if ((peerRxFrameId & TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss) != 0) {
                                // On reported loss, sending rewinds to just after the acknowledged
                                // frame and to the confirmed byte position, so everything later is
                                // sent again.
                                this.lastTransmittedFrameNo = peerRxFrameIdCode;
                                dataTransmittedBytesForCurrentFrame.value = dataTransmittedBytes.value;

                                dataTransmissionBurstCount.value = 0;

                                Log.i(LOG_TAG, "Peer detected package loss after frame " + peerRxFrameIdCode
                                        + "; retransmitting.");
                            }
                        } else {
                            // ACK for a frame that is not in flight.
                            int ackWindowStartId = TK_BLE_TRANSPORT_FRAMEID_MINUS(
                                    dataTransmittedPeerExpectedFrameId.value,
                                    TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES);

                            if (!tkBleTrans_isBetweenFrameIds(
                                    ackWindowStartId,
                                    dataTransmittedPeerExpectedFrameId.value,
                                    peerRxFrameIdCode)) {
                                Log.d(LOG_TAG,
                                "Peer confirmed unexpected frame ID; expected between "
                                        + ackWindowStartId + " and "
                                        + dataTransmittedPeerExpectedFrameId.value + " but received "
                                        + peerRxFrameIdCode + "; ignoring.");
                            }
                        }
                    }

                    /* Learning about the frame counter of the peer. */
                    final int rxFrameIdCode = receivedData[frame_data_length] & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;
                    if (rxFrameIdCode != TK_BLE_TRANSPORT_INVALID_FRAMEID) {
                        final int rxExpectedFrameId = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastReceivedFrameNo);

                        // Check if the peer requests a confirmation.
                        needRestart.value = (receivedData[frame_data_length] & TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation) != 0;

                        if (rxFrameIdCode == rxExpectedFrameId) {
                            rxOutBuffer.add(Arrays.copyOfRange(
                                    receivedData,
                                    0,
                                    frame_data_length));

                            lastReceivedFrameNo = rxFrameIdCode;
                            dataReceived.value = true;
                            // An in-order frame clears the out-of-order flag so the next
                            // acknowledgement doesn't request a resend.
                            packageLossDetected.value = false;
                        } else {
                            // An out-of-order ID within 63 of the last good frame counts as a gap.
                            // The flag makes the next acknowledgement byte carry bit 7, asking the
                            // peer to resend.
                            packageLossDetected.value = TK_BLE_TRANSPORT_IS_IN_WINDOW(
                                    lastReceivedFrameNo,
                                    rxFrameIdCode,
                                    TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES);

                            if (packageLossDetected.value) {
                                needRestart.value = true;

                                Log.i(LOG_TAG,
                                        "Packages lost, retransmitting; expected "
                                                + rxExpectedFrameId + ", received " + rxFrameIdCode + ".");
                            } else {
                                Log.i(LOG_TAG,
                                        "Received unexpected frame ID; ignoring; expected "
                                                + rxExpectedFrameId + ", received " + rxFrameIdCode + ".");
                            }
                        }
                    } else if (totalFrameLength != FRAME_HEADER_SIZE) {
                        // A frame without frame ID must not carry payload.
                        throw new IOException();
                    }
                } else {
                    final int rxExpectedFrameId = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastReceivedFrameNo);

                    // The receive operation timed out.
                    if (!sendQueueFull) {
                        // Receive timed out with unconfirmed data. Setting the last sent ID to one
                        // before the expected ID makes the next frame reuse the expected ID.
                        if (dataTransmittedBytesForCurrentFrame.value > dataTransmittedBytes.value) {
                            // Resend unconfirmed frames with a smaller window.
                            lastTransmittedFrameNo = TK_BLE_TRANSPORT_FRAMEID_MINUS(
                                    dataTransmittedPeerExpectedFrameId.value, 1);
                            dataTransmittedBytesForCurrentFrame.value = dataTransmittedBytes.value;
                            dataTransmissionBurstCount.value = 0;
                            // The window shrinks by a quarter per timeout, down to 6; a smaller
                            // negotiated window is kept. Example: 16 → 12 → 9 → 6 → 6.
                            currentWindowSizeNofFrames = Math.max(currentWindowSizeNofFrames * 3 / 4,
                                    Math.min(currentWindowSizeNofFrames, TK_BLE_TRANSPORT_MIN_WINDOW_SIZE_NOF_FRAMES));

                            Log.i(LOG_TAG, "Receive timeout while expecting frame " + rxExpectedFrameId
                                    + ". Requesting retransmission. New window size: "
                                    + currentWindowSizeNofFrames + " frames");
                        } else {
                            Log.i(LOG_TAG, "Receive timeout while expecting frame " + rxExpectedFrameId + ".");
                        }
                    }
                }

                // With nothing left to send and no confirmation or loss to report, no frame goes
                // out. A receive-only call thus only acknowledges on request.
                if (!needRestart.value && dataTransmittedBytesForCurrentFrame.value >= totalDataLength)
                    return Async.first();

                // Max frame size is only raised while nothing is unconfirmed, because acknowledged
                // bytes are counted as frames times the current payload size; changing the size
                // with frames in flight would miscount them.
                if (dataTransmittedBytes.value == dataTransmittedBytesAttempted.value) {
                    if (peerParameters != null && peerParameters.getVersion() >= 2) {
                        // When all data was successfully transferred, increase max frame size
                        currentMaxFrameSize = Math.min(innerConnection.getMaxFrameSize(),
                                peerParameters.getWillAcceptMaxFrameSize());
                    }
                }

                int payloadSize = Math.min(
                        getFrameMaxPayloadSize(),
                        dataTransmittedBytesForCurrentFrame.value >= totalDataLength ?
                                0 :
                                totalDataLength - dataTransmittedBytesForCurrentFrame.value);

                final int txFrameId;
                final int txFrameIdFlags;

                int framesInFlight = TK_BLE_TRANSPORT_FRAMEID_MINUS(
                        TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo),
                        dataTransmittedPeerExpectedFrameId.value);

                // A full window still sends a header-only frame, carrying just the acknowledgement
                // byte.
                if (framesInFlight >= currentWindowSizeNofFrames) {
                    Log.d(LOG_TAG, "Window size limit reached; pausing.");
                    // enough data in flight.
                    payloadSize = 0;
                }

                int payload_data_length = payloadSize + FRAME_HEADER_SIZE;

                byte[] txResponse = new byte[payload_data_length];

                // flag last frame received so far
                txFrameId = lastReceivedFrameNo;
                // The acknowledgement byte is the last in-order ID received; bit 7 is set after an
                // out-of-order frame.
                txFrameIdFlags = txFrameId | (packageLossDetected.value ? TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss : 0);

                if (payloadSize == 0) {
                    // A header-only frame carries the invalid ID so the peer doesn't count it.
                    // This is also why empty send data is rejected up front.
                    txResponse[payload_data_length - FRAME_HEADER_SIZE] =
                            TK_BLE_TRANSPORT_INVALID_FRAMEID;

                } else {
                    int nextTxFrameId =
                            TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo);

                    // Request confirmation from the peer once half the window size has
                    // been sent in a burst, or with the last frame of the data.
                    if (dataTransmissionBurstCount.value < currentWindowSizeNofFrames / 2 &&
                            dataTransmittedBytesForCurrentFrame.value + payloadSize < totalDataLength) {

                        ++dataTransmissionBurstCount.value;

                        txResponse[payload_data_length - FRAME_HEADER_SIZE] = (byte)nextTxFrameId;
                    } else {
                        txResponse[payload_data_length - FRAME_HEADER_SIZE] =
                                (byte)(nextTxFrameId | TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation);

                        dataTransmissionBurstCount.value = 1;
                    }

                    System.arraycopy(
                            dataToSend,
                            dataTransmittedBytesForCurrentFrame.value,
                            txResponse,
                            0,
                            payloadSize);

                    lastTransmittedFrameNo = nextTxFrameId;
                    dataTransmittedBytesForCurrentFrame.value += payloadSize;
                    dataTransmittedBytesAttempted.value =
                            Math.max(dataTransmittedBytesForCurrentFrame.value,
                                    dataTransmittedBytesAttempted.value);

                    allDataTransmittedOnce.value = allDataTransmittedOnce.value || dataTransmittedBytesForCurrentFrame.value >= totalDataLength;
                }
                txResponse[payload_data_length - 1] = (byte)txFrameIdFlags;


                return innerConnection.transmitAsync(
                        txResponse,
                        CancellationTokens.withTimeout(cancellationToken, (int) writeTimeoutMs));
            })
            .continueOnUi(ignore2 -> {
                // Done once the reply has arrived, or none is expected, and all bytes are
                // confirmed.
                if (dataReceived.value && dataTransmittedBytes.value >= totalDataLength)
                    return LoopResult.Break;

                cancellationToken.throwIfCancellationRequested();
                return LoopResult.Continue;
            })
            .catchOnUi(exception -> {

                Exception srcException = exception;
                if (exception instanceof AsyncException)
                    srcException = ((AsyncException)exception).getSyncSrcException();

                // After all data was sent at least once and the reply arrived, a lost link or
                // cancellation before the final acknowledgement still counts as success.
                if ((srcException instanceof ConnectionLostException ||
                        srcException instanceof CancellationException)
                        && dataReceived.value
                        && allDataTransmittedOnce.value)
                    // Not having received the last acknowledgement is acceptable,
                    // if the connection has been lost and every byte of data has been
                    // transmitted at least once.
                    return LoopResult.Break;

                throw exception;
            });
        }).continueOnUi(ignore3 -> transceive
                ? rxOutBuffer.remove()
                : null)
        .finallyOnUi(() -> {
            // Marks the finished operation's flag so a late loss event can't affect it. Clearing
            // the field lets the next operation start.
            connectionLost.value = true;
            pendingTransmitReceiveConnectionLost = null;
        }));
    }

    public void setReadTimeoutMs(long readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

    public void setWriteTimeoutMs(long writeTimeoutMs) {
        this.writeTimeoutMs = writeTimeoutMs;
    }

    public Promise<byte[]> transceiveAsync(byte[] dataToSend, CancellationToken cancellationToken)
    {
        return transmitReceiveAsync(dataToSend, true, cancellationToken);
    }

    private static final byte TK_BLE_CONTROL_FRAME_TYPE_Hello = 1;

    private byte[] encodeHelloControlFrame(HelloFrameData helloFrameData, boolean reset) {
        return new byte[] {
                TK_BLE_CONTROL_FRAME_TYPE_Hello,
                (byte)helloFrameData.getVersion(),
                (byte)(helloFrameData.getWillAcceptMaxFrameSize() & 0xFF),
                (byte)(helloFrameData.getWillAcceptMaxFrameSize() >> 8 & 0xFF),
                (byte)helloFrameData.getWindowSizeNofFrames(),
                (byte)((reset ? (0x80 | TK_BLE_TRANSPORT_NEXT_FRAME_ID(TK_BLE_TRANSPORT_NEXT_FRAME_ID(this.lastTransmittedFrameNo))) : 0x00)),
                TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR,
        };
    }

    private static HelloFrameData decodeHelloFrame(byte[] frame, boolean withInfo) throws IOException {
        if (frame == null)
            return null;

        // A two-byte frame carries no parameters; assume protocol version 1 defaults.
        if (frame.length == 2)
            return new HelloFrameData(1, 20, TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES);

        // the beginning performs length and rough validity checks on the control frame
        if (frame.length < 6) {
            Log.i(LOG_TAG, "Unexpected hello response length.");

        } else if (frame[frame.length - 1] != TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR) {
            Log.i(LOG_TAG, "Unexpected hello response indicator.");

        } else if(((frame[frame.length - 2] != 0) != withInfo)) {
            Log.i(LOG_TAG, "Unexpected hello response flags.");

        } else if (frame[0] != TK_BLE_CONTROL_FRAME_TYPE_Hello) {
            Log.i(LOG_TAG, "Unexpected hello response message type.");

        } else {
            int protocolVersion = frame[1];
            // A full hello must state version 2 or higher; version 1 is accepted only in the
            // two-byte form.
            if (protocolVersion <= 1)
                throw new IOException();

            // Little-endian. Example: F4 01 gives 500, which passes the minimum of 20.
            int peerMaxFrameSize = (frame[2] & 0xFF) +
                    ((frame[3] & 0xFF) << 8);

            if (peerMaxFrameSize < 20)
                throw new IOException();

            int nofElementsRemaining = frame.length - 2;
            int windowSizeNofFrames = TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES;
            // The window byte is read only when the frame has 7 or more bytes; a 6-byte hello
            // keeps the default of 16.
            if (4 < nofElementsRemaining) {
                windowSizeNofFrames = (frame[4] & 0xFF);

                // correct for out-of-range values.
                if (windowSizeNofFrames < 1)
                    windowSizeNofFrames = 1;
                if (windowSizeNofFrames > TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES)
                    windowSizeNofFrames = TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES;
            }

            return new HelloFrameData(protocolVersion, peerMaxFrameSize, windowSizeNofFrames);
        }

        return null;
    }

    private int getFrameMaxPayloadSize()
    {
        return currentMaxFrameSize - FRAME_HEADER_SIZE;
    }

    /**
     * Removes the observers from the inner connection and cancels pending receive operations.
     */
    private void cleanup() {
        if (connectionLostListenerRegistration != null) {
            connectionLostListenerRegistration.close();
            connectionLostListenerRegistration = null;
        }
        if (dataReceivedListenerRegistration != null) {
            dataReceivedListenerRegistration.close();
            dataReceivedListenerRegistration = null;
        }
        // Cancels a waiting dequeue, so a pending loop doesn't have to run out its timeout.
        rxInFramesQueue.clearAndCancelPending();
    }

    static boolean tkBleTrans_isBetweenFrameIds(int first, int last, int id)
    {
        // Half-open range [first, last) on the 127-ID ring. Example: first 120, last 3, id 1
        // become 120, 130, 128, which is inside.
        if (last < first) last += TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;
        if (id < first) id += TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;

        return first <= id && id < last;
    }


    /**
     * The data included in Hello-Frames as used by the BLE Transport Protocol.
     */
    private static class HelloFrameData {
        private final int version;
        private final int willAcceptMaxFrameSize;
        private final int windowSizeNofFrames;

        public HelloFrameData(int version, int willAcceptMaxFrameSize, int windowSizeNofFrames) {
            this.version = version;
            this.willAcceptMaxFrameSize = willAcceptMaxFrameSize;
            this.windowSizeNofFrames = windowSizeNofFrames;
        }

        public int getVersion() {
            return version;
        }

        public int getWillAcceptMaxFrameSize() {
            return willAcceptMaxFrameSize;
        }

        public int getWindowSizeNofFrames() {
            return windowSizeNofFrames;
        }
    }
}
