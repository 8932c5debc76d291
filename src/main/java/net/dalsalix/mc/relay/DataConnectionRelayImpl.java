/*
 * Relays a tag session between a backend reached over a WebSocket and a local data connection to
 * the tag. Both connections are opened together. A loop then reads request frames from the
 * backend, decrypts each payload when a key is available, passes it to the tag and queues a
 * response frame, until a result frame arrives or the socket closes. Per-relay state lives in
 * Holder objects shared by the lambdas: the current connection sequence, the broken flag, the
 * chained digest, an early-started receive and the transmission chain. Both connections are then
 * closed whatever the outcome, and the result frame's code decides between returning its string
 * result and throwing a TkException.
 */
package net.dalsalix.mc.relay;

import com.google.gson.TypeAdapter;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.MessageDigest;
import net.dalsalix.crypt.MessageDigests;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResponseFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;
import net.dalsalix.mc.nfc.AsyncClientServerDataConnection;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.tlcp.crypt.CipherAlgorithmFactory;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

/**
 * Relays data between a remote client, connected via a WebSocket connection, and a tag,
 * reached through an AsyncClientServerDataConnection.
 */
public class DataConnectionRelayImpl implements DataConnectionRelay {

    /**
     * Read at the start of each relay to decide whether the factory and socket get logging
     * wrappers, and again when that relay ends to decide whether timing statistics are printed.
     */
    private static boolean DEBUG = false;
    private static final String LOG_TAG = DataConnectionRelayImpl.class.getSimpleName();

    /**
     * Phone-to-backend protocol version.
     */
    public static final int PROTOCOL_VERSION = 5;

    /**
     * relayAsync works on a local variable derived from this per relay, adding logging or an
     * interceptor; the final field itself is never reassigned.
     */
    private final WebSocketFactory webSocketFactory;

    /**
     * Constructor.
     *
     * @param webSocketFactory The factory used to create WebSocket connections.
     */
    public DataConnectionRelayImpl(WebSocketFactory webSocketFactory) {
        this.webSocketFactory = webSocketFactory;
    }

    /**
     * Builds a TkException to be thrown by the relay companion methods.
     *
     * @param validityError A concrete error. If null, ValidityError.Generic is used.
     * @param resultFrame The frame received from the backend. If not null, and it contains an error
     *                    descriptor, that one is preferred. Otherwise, the error is built using the
     *                    validity error.
     * @return The exception created from the error descriptor.
     */
    private static TkException buildException(
            ValidityError validityError,
            WebSocketResultFrame resultFrame) {

        // The descriptor comes from getErrorDescriptor, so an error descriptor sent by the backend
        // wins over the validity error passed in.
        return new TkException(getErrorDescriptor(validityError, resultFrame));
    }

    private static String buildResponseFrame(WebSocketResponseFrame responseFrame) {
        // The JSON produced here is the exact text queued for transmission on the WebSocket in the
        // relay loop.
        return GsonUtils.toJson(responseFrame);
    }

    /**
     * Enables or disables verbose debug logging.
     *
     * @param enable True to enable verbose logging.
     */
    public static void enableDebugLogging(boolean enable) {
        // Static, so it affects every instance; a relay already running keeps the wrappers chosen
        // at its start but still reads this flag when it logs its statistics.
        DEBUG = enable;
    }

    /**
     * Gets an error descriptor for the given validity error and result frame, preferring
     * the error descriptor returned from the backend, using a default (generic) one if
     * none was returned by the backend.
     *
     * @param validityError The validity error to be used, may be null.
     * @param resultFrame The result frame received from the backend.
     * @return An error descriptor for the frame and error.
     */
    private static TkErrorDescriptor getErrorDescriptor(
            ValidityError validityError,
            WebSocketResultFrame resultFrame) {

        // All three conditions must hold; for example, a frame with result type
        // "TkErrorDescriptor" but a null result skips straight to the validity-error fallback.
        if (resultFrame != null
                && resultFrame.getResult() != null
                && "TkErrorDescriptor".equals(resultFrame.getResultType())) {

            // The frame holds its result as an already parsed JSON tree, so the adapter converts
            // that tree directly instead of re-reading text.
            TypeAdapter<TkErrorDescriptor> typeAdapter = GsonUtils.getInstance().getAdapter(TkErrorDescriptor.class);
            TkErrorDescriptor errorDescriptor = typeAdapter.fromJsonTree(resultFrame.getResult());

            // A null parse result is only logged; the code then falls through to the
            // validity-error fallback instead of failing.
            if (errorDescriptor != null) {
                return errorDescriptor;
            }
            else {
                Log.e(LOG_TAG, "Failed to parse TkErrorDescriptor from result frame: " + resultFrame.getResult());
            }
        }

        // For example, buildException(null, null) yields a descriptor whose first field is the
        // string form of ValidityError.Generic and whose other two fields are null.
        if (validityError == null) {
            validityError = ValidityError.Generic;
        }

        return new TkErrorDescriptor(validityError.toString(), null, null);
    }

    /**
     * The relay loop branches on the runtime subclass of what this returns, so the GsonUtils setup
     * decides whether a message counts as a result frame or a data frame; any exception thrown
     * here becomes a TransportProtocolError in the receive pipeline.
     */
    private static WebSocketRequestFrame parseMessage(String message) {
        return GsonUtils.fromJson(message, WebSocketRequestFrame.class);
    }

    @Override
    public int getProtocolVersion() {
        // Reports the constant above, the phone-to-backend protocol version this relay implements.
        return PROTOCOL_VERSION;
    }

    @Override
    public Promise<String> relayAsync(
            HttpRequestInterceptor interceptor,
            AsyncClientServerDataConnection serverDataConnection, String endpointUrl,
            Integer timeout, Action1<Float, RuntimeException> progressAction, CancellationToken ct) {

        /**
         * Local cancellation token source, used to cancel the operation as soon as transmitting
         * a response frame fails.
         */
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

        // Create an effective CancellationToken that is canceled as soon as the original token
        // or the local cancellation token source is canceled.
        final CancellationToken cancellationToken = CancellationTokens.any(ct, cancellationTokenSource.getToken());

        // Builds a fresh socket for each relay without connecting it. The chain returned here then
        // connects both sides, runs the relay loop, closes both connections and finally interprets
        // the result frame.
        return Async.first(() -> {

            // The endpoint URL is the only request setting; the timeout is handed to the socket
            // adapter instead.
            HttpRequest request = new HttpRequest.Builder().setUri(endpointUrl).build();
            WebSocketFactory wsf = this.webSocketFactory;

            if (DEBUG) {
                wsf = WebSocketUtils.applyLogging(wsf);
            }

            if (interceptor != null) {
                wsf = wsf.withInterceptor(interceptor);
            }

            // The timeout is an Integer and is passed on as given, including null.
            AsyncWebSocketConnection wSocket = AsyncWebSocketAdapter.create(wsf, request, timeout);

            if (DEBUG) {
                wSocket = WebSocketUtils.applyLogging(wSocket);
            }

            return wSocket;
        }).continueAsyncOnUi(wSocket -> { return Async.firstAsync(() -> Async.whenAll(
            wSocket.connectAsync(ct),
            serverDataConnection.connectAsync(ct))).continueAsyncOnUi(voidList -> {

                /** Set up objects and variables working throughout the relay loop: */

                Holder<WebSocketResultFrame> resultFrameHolder = new Holder<>();
                // Connection sequence currently being relayed. It stays null until the first data
                // frame arrives, which lets that first frame be adopted unconditionally.
                Holder<Integer> trSeqHolder = new Holder<>();
                // Set to true when the current sequence fails (digest mismatch or transceive
                // error). It stays true until a frame with a newer sequence number arrives, and
                // meanwhile also suppresses progress callbacks.
                Holder<Boolean> connectionBrokenHolder = new Holder<>(false);
                // One cipher and one digest instance are reused for every frame; each use first
                // sets the key and IV or resets the digest.
                final CipherAlgorithm aes128Cipher = CipherAlgorithmFactory.create(SymmetricCipherAlgorithm.Aes);
                final MessageDigest sha256Digest = MessageDigests.getInstance("SHA-256");
                // Last 32-byte chained digest of the current sequence. Its first 16 bytes key the
                // next frame when that frame carries no K0, and it is cleared when a new sequence
                // starts.
                Holder<byte[]> digest = new Holder<>();
                // Accumulated wait times in milliseconds: each wait subtracts its start time and
                // adds its end time, so a wait from 1000 to 1250 adds 250.
                Holder<Long> nfcWaitTime = new Holder<>(0L);
                Holder<Long> wsTxWaitTime = new Holder<>(0L);
                Holder<Long> wsRxWaitTime = new Holder<>(0L);
                // Counts data frames and, among them, frames carrying an expected response digest;
                // both feed only the debug statistics and include frames later ignored.
                Holder<Integer> frameCount = new Holder<>(0);
                Holder<Integer> dFrameCount = new Holder<>(0);
                // Reference point for the overall duration in the debug statistics.
                final long startTime = System.currentTimeMillis();
                // One receive step: times the wait, maps a closed socket to null and parses any
                // message into a frame.
                Func<Promise<WebSocketRequestFrame>, RuntimeException> receiveFrame = () ->
                        Async.firstAsync(() -> {
                            // The start time is subtracted before the receive, and the finally
                            // stage adds the end time even on failure, so the total stays
                            // balanced.
                            wsRxWaitTime.setValue(wsRxWaitTime.getValue() - System.currentTimeMillis());
                            return wSocket.receiveAsync(cancellationToken);
                        })
                                .finallyOnUi(() -> wsRxWaitTime.setValue(wsRxWaitTime.getValue() + System.currentTimeMillis()))
                                .continueOnUi(frame -> {
                                    // A null message is passed on as null, which the loop treats
                                    // as the socket having closed and ends without a result frame.
                                    if (frame == null) {
                                        return null;
                                    }

                                    try {
                                        return parseMessage(frame);
                                    } catch (Exception ex) {
                                        Log.e(LOG_TAG, "Couldn't parse received message.", ex);
                                        // The parse failure is only logged; the caller sees a
                                        // TransportProtocolError built without a result frame.
                                        throw buildException(ValidityError.TransportProtocolError, null);
                                    }
                                });

                // Holds a receive started early while the tag is transceiving. The next iteration
                // consumes it instead of starting another, and any failure of that receive
                // surfaces when it is consumed.
                Holder<Promise<WebSocketRequestFrame>> receiveFramePromiseHolder = new Holder<>();

                /**
                 * Chain of pending response frame transmissions. Each response is sent after the
                 * previous one, and the relay waits for this chain before completing.
                 */
                Holder<Promise<Void>> pendingTransmissionsHolder = new Holder<>(Async.first());

                // The relay loop runs inside this chain. Afterwards the queued transmissions are
                // awaited, the stored result frame is returned and the statistics are logged.
                return Async.firstWithAsyncStackTraceEnabled(false).continueAsyncOnUi(unused -> {

                    /** Start relay loop: */

                    return Async.loopAsync(() ->
                            Async.firstAsync(() -> {
                                /**
                                 * Receive new frame. A receive might have been started before -- the holder
                                 * value would then be set. Otherwise a new receive is started now.
                                 */
                                Promise<WebSocketRequestFrame> pendingPromise =
                                        receiveFramePromiseHolder.getValue();

                                // Cleared before use so an early-started receive is consumed only
                                // once.
                                receiveFramePromiseHolder.setValue(null);

                                return pendingPromise == null ? receiveFrame.invoke() : pendingPromise;

                            }).continueAsyncOnUi((Func1<WebSocketRequestFrame, Promise<LoopResult>, Exception>) frame -> {

                                // The socket closed: the loop ends without a result frame.
                                if (frame == null) {
                                    return Async.PromiseFromResult(LoopResult.Break);
                                }

                                // Progress is logged as a percentage, for example 0.425 becomes
                                // "42.5".
                                Log.d(LOG_TAG, "Relay state '" + frame.getWriteState() + "', progress: "
                                        + (frame.getProgress() == null ? "n/a"
                                        : String.format("%.1f", frame.getProgress() * 100f)));

                                // Progress is reported for every frame, result frames included,
                                // except while the current sequence is broken; the value passed
                                // may be null.
                                if (progressAction != null && !connectionBrokenHolder.getValue()) {
                                    progressAction.invoke(frame.getProgress());
                                }

                                // A result frame ends the loop and is kept for the final stage; no
                                // further frames are read after it.
                                if (frame instanceof WebSocketResultFrame) {
                                    resultFrameHolder.setValue((WebSocketResultFrame)frame);
                                    return Async.PromiseFromResult(LoopResult.Break);
                                }

                                // Any frame that is not a result frame is treated as a data frame;
                                // another subtype would make this cast throw and fail the relay.
                                WebSocketDataRequestFrame wsRequestFrame = (WebSocketDataRequestFrame)frame;

                                // Counted before the sequence checks, so frames that are later
                                // ignored are included.
                                frameCount.setValue(frameCount.getValue() + 1);

                                if (wsRequestFrame.getResponseDigest() != null) {
                                    dFrameCount.setValue(dFrameCount.getValue() + 1);
                                }

                                // Example: with no sequence yet, a frame with sequence 3 is
                                // adopted; a later frame with sequence 3 skips this block and
                                // continues the same sequence.
                                if (trSeqHolder.getValue() == null
                                        || wsRequestFrame.getConnSeq() != trSeqHolder.getValue()) {

                                    // The difference decides age: with current sequence 3, a frame
                                    // with 2 gives -1 and is ignored, while a frame with 4 gives 1
                                    // and is adopted below.
                                    if (trSeqHolder.getValue() != null &&
                                            wsRequestFrame.getConnSeq() - trSeqHolder.getValue() <= 0) {

                                        /**
                                         * Frames of an older connection sequence are skipped.
                                         */
                                        Log.w(LOG_TAG, "Frame from old connection sequence received. Ignoring.");
                                        return Async.PromiseFromResult(LoopResult.Continue);
                                    }

                                    // A new sequence clears the broken flag and the chained
                                    // digest, so its first frame can be decrypted only with its
                                    // own K0 or not at all.
                                    trSeqHolder.setValue(wsRequestFrame.getConnSeq());
                                    connectionBrokenHolder.setValue(false);
                                    digest.setValue(null);
                                    Log.i(LOG_TAG, "New connection sequence no: " + wsRequestFrame.getConnSeq());
                                }

                                boolean connectionBroken = connectionBrokenHolder.getValue();

                                if (connectionBroken) {
                                    /**
                                     * Ignore data frames from broken connections
                                     */
                                    Log.i(LOG_TAG, "Frame from broken connection sequence received. Ignoring.");
                                    // All data frames of a broken sequence are dropped without
                                    // reaching the tag until the backend starts a newer sequence.
                                    return Async.PromiseFromResult(LoopResult.Continue);
                                }

                                byte[] nfcRequestData;
                                /**
                                 * Decrypt the data if a key is available: either K0 from the frame or
                                 * the first 16 bytes of the previous response digest.
                                 */
                                boolean canDecrypt;

                                try {
                                    // Key choice: the frame's K0 wins; otherwise the previous
                                    // chained digest is used; with neither, the payload goes to
                                    // the tag undecrypted.
                                    byte[] k0 = null;

                                    if (wsRequestFrame.getK0() != null) {
                                        k0 = wsRequestFrame.getK0();
                                    } else if (digest.getValue() != null) {
                                        // The 32-byte SHA-256 digest is cut to its first 16 bytes
                                        // to fit the AES-128 key size.
                                        k0 = Arrays.copyOfRange(digest.getValue(), 0, 16);
                                    }

                                    // Without a key no chained digest is computed for this frame,
                                    // and the tail check below runs against the raw tag response.
                                    canDecrypt = (k0 != null);

                                    if (canDecrypt) {
                                        aes128Cipher.setKey(k0);
                                        // Key and IV are set anew for every frame, and a fresh
                                        // decrypter is created, so no cipher state carries over
                                        // between frames.
                                        aes128Cipher.setIv(new byte[16]);

                                        nfcRequestData = aes128Cipher.createDecrypter().doFinal(
                                                wsRequestFrame.getData(), 0, wsRequestFrame.getData().length);
                                    } else {
                                        nfcRequestData = wsRequestFrame.getData();
                                    }
                                } catch (Exception ex) {
                                    // Key or decryption failures reject this iteration and so end
                                    // the whole loop; the sequence is not marked broken.
                                    return Async.PromiseFromException(ex);
                                }

                                // Set only in the IOException branch and read after the response
                                // is queued, so a PermError frame is still sent before the relay
                                // fails.
                                final Holder<ValidityError> lockValidityErrorHolder = new Holder<>();
                                final byte[] requestData = nfcRequestData;

                                // Starts the tag wait timing; the finally stage below adds the end
                                // time.
                                nfcWaitTime.setValue(nfcWaitTime.getValue() - System.currentTimeMillis());

                                // Transceive using serverDataConnection
                                // Create Promise and start transceiving
                                Promise<byte[]> transceivePromise = Async.firstAsync(() -> {
                                    // The transceive gets the caller's token ct, so cancelling the
                                    // local source after a failed transmission does not reach this
                                    // call.
                                    return serverDataConnection.transceiveAsync(requestData, ct);
                                }).finallyOnUi(() -> nfcWaitTime.setValue(
                                        nfcWaitTime.getValue() + System.currentTimeMillis()));

                                // Start receiving the next websocket frame after transceiving started
                                receiveFramePromiseHolder.setValue(receiveFrame.invoke());

                                // Chained digest input: SHA-256 over the encrypted payload, then
                                // the decrypted payload, then (below) the tag response; the
                                // 32-byte result keys the next frame.
                                if (canDecrypt) {
                                    sha256Digest.reset();
                                    sha256Digest.update(wsRequestFrame.getData());
                                    sha256Digest.update(nfcRequestData);
                                }

                                // Copy of canDecrypt that is effectively final, so the lambda
                                // below can capture it.
                                final boolean finalCanDecrypt = canDecrypt;

                                // Start continuation using the previously created promise
                                return Async.firstAsync(() -> transceivePromise)
                                        .continueOnUi((Func1<byte[], WebSocketResponseFrame, Exception>) lockResponseData -> {
                                            byte[] digestOrResponse;

                                            if (finalCanDecrypt) {
                                                // With a key this is the 32-byte chained digest;
                                                // without one it is the raw tag response, so the
                                                // tail check below compares against the raw bytes.
                                                digestOrResponse = sha256Digest.digest(lockResponseData);
                                                // Stored even if the tail check below fails, but
                                                // that failure marks the sequence broken and the
                                                // next sequence clears it.
                                                digest.setValue(digestOrResponse);
                                            } else {
                                                digestOrResponse = lockResponseData;
                                            }

                                            // Only the tail is compared. For example, a 32-byte
                                            // digest and a 4-byte expected value compare bytes 28
                                            // to 31.
                                            if (wsRequestFrame.getResponseDigest() != null) {
                                                byte[] actualResponseDigest = Arrays.copyOfRange(
                                                        digestOrResponse,
                                                        digestOrResponse.length -
                                                                wsRequestFrame.getResponseDigest().length,
                                                        digestOrResponse.length);

                                                // On a mismatch the tag's bytes are not sent back;
                                                // the backend gets only the UnexpectedResponse state
                                                // for this sequence.
                                                if (!Arrays.equals(wsRequestFrame.getResponseDigest(),
                                                        actualResponseDigest)) {
                                                    Log.w(LOG_TAG, "Received unexpected response. Aborting current sequence.");
                                                    // Next frame is expected from a new connection sequence. Mark old connection as broken.
                                                    connectionBrokenHolder.setValue(true);
                                                    return new WebSocketResponseFrame(
                                                            wsRequestFrame.getConnSeq(),
                                                            WebSocketResponseFrame.ResponseFrameState.UnexpectedResponse);
                                                }
                                            }

                                            // A matching or unchecked response carries the raw tag
                                            // bytes, not the digest.
                                            return new WebSocketResponseFrame(
                                                    wsRequestFrame.getConnSeq(), lockResponseData);

                                        }).catchOnUi(transceiveException -> {
                                            // Every transceive failure marks the sequence broken,
                                            // including the ones rethrown below.
                                            Log.i(LOG_TAG, "Transceiving to tag failed. Marking connection as broken.");

                                            connectionBrokenHolder.setValue(true);

                                            Exception ex = transceiveException.getSyncSrcException();

                                            // TempError tells the backend the tag was only lost
                                            // for a moment, so it can retry with a new sequence.
                                            if (ex instanceof TagTemporarilyLostException) {
                                                Log.i(LOG_TAG, "Tag temporarily lost. Will allow to retry.", ex);
                                                return new WebSocketResponseFrame(wsRequestFrame.getConnSeq(),
                                                        WebSocketResponseFrame.ResponseFrameState.TempError);
                                            } else if (ex instanceof IOException) {
                                                Log.d(LOG_TAG, "Couldn't transceive data; aborting", ex);
                                                // The PermError frame is still queued, then the
                                                // stage at 421 fails the relay with
                                                // LockCommunicationError.
                                                lockValidityErrorHolder.setValue(ValidityError.LockCommunicationError);
                                                return new WebSocketResponseFrame(wsRequestFrame.getConnSeq(),
                                                        WebSocketResponseFrame.ResponseFrameState.PermError);
                                            } else {
                                                // Any other failure ends the relay without a
                                                // response frame for this request.
                                                throw transceiveException;
                                            }

                                        }).continueOnUi(responseFrame -> {
                                            // Send the response after the previously queued ones
                                            pendingTransmissionsHolder.setValue(
                                                    pendingTransmissionsHolder.getValue().continueOnUi(ignored -> {
                                                        // Chained onto the previous transmission, so
                                                        // response frames leave in request order even though
                                                        // the loop does not wait for them.
                                                        return buildResponseFrame(responseFrame);
                                                    }).continueAsyncOnUi(responseJson -> {
                                                        return Async.firstAsync(() -> {
                                                            // Starts the transmit wait timing; the finally stage
                                                            // below adds the end time even when transmitting
                                                            // fails.
                                                            wsTxWaitTime.setValue(wsTxWaitTime.getValue() - System.currentTimeMillis());
                                                            return wSocket.transmitAsync(responseJson, cancellationToken);
                                                        })
                                                                .finallyOnUi(() -> wsTxWaitTime.setValue(wsTxWaitTime.getValue() + System.currentTimeMillis()))
                                                                .catchOnUi(transmitException -> {
                                                                    // Cancels the local source, which cancels the
                                                                    // combined token used for receives and transmits,
                                                                    // and reports a NetworkRelatedError.
                                                                    cancellationTokenSource.requestCancellation("Transmitting a response frame failed.");
                                                                    Exception ex = transmitException.getSyncSrcException();
                                                                    Log.d(LOG_TAG, "Couldn't transmit response frame via websocket.", ex);
                                                                    throw buildException(ValidityError.NetworkRelatedError, null);
                                                                });
                                                    }));

                                            // Returns without waiting for the transmission;
                                            // transmission failures surface when the chain is
                                            // awaited after the loop.
                                            return null;
                                        }).continueOnUi(v -> {
                                            // Checked only after the response is queued, so the
                                            // backend learns of the permanent error before the
                                            // relay throws.
                                            ValidityError lockValidityError = lockValidityErrorHolder.getValue();

                                            if (lockValidityError != null) {
                                                throw buildException(lockValidityError, null);
                                            }

                                            return LoopResult.Continue;
                                        });
                            }).continueOnUi(loopResult -> {
                                if (loopResult == LoopResult.Continue) {
                                    // Only the caller's token is checked here, after each
                                    // iteration that would continue; a cancellation throws and
                                    // ends the loop.
                                    ct.throwIfCancellationRequested();
                                }

                                return loopResult;
                            }));
                    // Relay loop DONE
                }).finallyAsyncOnUi(() -> pendingTransmissionsHolder.getValue()).continueOnUi(v -> {

                    // Null when the socket closed before a result frame; the final stage turns
                    // that into an IOException.
                    return resultFrameHolder.getValue();

                }).finallyOnUi(() -> {
                    if (DEBUG) {
                        // Elapsed time since the connections were established, logged together
                        // with the accumulated wait times and frame counts.
                        long totalTime = System.currentTimeMillis() - startTime;
                        Log.d(LOG_TAG, "Relay statistics:\n" +
                                String.format("        overall duration:     %d ms\n", totalTime) +
                                String.format("        WS RX waiting time:   %d ms\n", wsRxWaitTime.getValue()) +
                                String.format("        WS TX waiting time:   %d ms\n", wsTxWaitTime.getValue()) +
                                String.format("        NFC/BLE waiting time: %d ms\n", nfcWaitTime.getValue()) +
                                String.format("        Frames with preview/Total frames: %d/%d", dFrameCount.getValue(), frameCount.getValue()));
                    }
                });

                // Now that all data has been exchanged, the connections can be closed

            }).finallyAsyncOnUi(() -> Async.whenAll(
                    Async.firstAsync(() -> {
                        // Runs after the relay chain whatever its outcome; both closes are started
                        // together through whenAll.
                        return wSocket.disconnectAsync();
                    }).continueOnUi(websocketClosedMessage -> {
                        // The close message may be null, so its code and reason are logged only
                        // when it is present.
                        if (websocketClosedMessage != null) {
                            Log.d(LOG_TAG, "wbesocket disconnected with code " +
                                    websocketClosedMessage.getCode() + ", reason '" +
                                    websocketClosedMessage.getReason() + "'.");
                        } else {
                            Log.d(LOG_TAG, "wbesocket disconnected without code.");
                        }
                        return null;
                    }).catchOnUi(e -> {
                        // Disconnect failures are logged and swallowed so they neither block
                        // closing the data connection nor replace the relay's own result or error.
                        Log.e(LOG_TAG, "couldn't disconnect websocket connection");
                        return null;
                    }),
                    Async.firstAsync(() -> serverDataConnection.closeAsync()).catchOnUi(e -> {
                        // Close failures of the data connection are likewise swallowed so the
                        // relay result stands.
                        Log.e(LOG_TAG, "couldn't disconnect data connection");
                        return null;
                    })).asVoid());

        }).continueOnUi(lastWsResultFrame -> {
            // A relay that ended because the socket closed, with no result frame, fails here with
            // an IOException.
            if (lastWsResultFrame == null) {
                throw new IOException("Didn't receive result frame.");
            }

            // Exact match on "Ok": a missing or JSON null result returns null, otherwise the
            // result is read as a string.
            if ( "Ok".equals(lastWsResultFrame.getResultCode())) {
                return lastWsResultFrame.getResult() == null || lastWsResultFrame.getResult().isJsonNull() ?
                        null :
                        lastWsResultFrame.getResult().getAsString();
            } else {
                // Any other code throws a ServerSideError, unless the frame carries its own error
                // descriptor, which then takes precedence.
                throw buildException(ValidityError.ServerSideError, lastWsResultFrame);
            }
        });
    }
}
