/*
 * Drives a lock over a connection that the caller has already opened: reading its public state,
 * running a standard command and streaming a firmware upgrade. Each entry point creates its own
 * Session over the connection. The public state read first is stored on that session, and the
 * command path needs it there because the protocol manager builds the command and its keys from
 * it. Standard commands go through the protocol manager, which calls back into the nested target
 * to send each sealed message and interpret the lock's status byte and encrypted reply. Firmware
 * chunks are sent as plain records in a sliding window, and each answer echoes the chunk's index.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.CommandResult.UserCommandResult;
import com.zallevo.mobile.model.CommandResult.UserCommandResult.UserCommandResultCode;
import com.zallevo.mobile.model.FirmwarePackage;
import com.zallevo.mobile.utils.Action1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CryptContainer;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.DataReader;
import net.dalsalix.mc.tlcp.codec.DataWriter;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.Holder;

/**
 * Runs the lock protocol (see CommandProtocolManagerImpl) over a connection the caller has opened.
 */
public class CommandExecutionFacadeImpl implements CommandExecutionFacade {

    /**
     * Values of the step byte that starts each firmware message: a data chunk, or the final
     * activation of the new version.
     */
    private static final int FIRMWARE_STEP_CHUNK = 0;
    private static final int FIRMWARE_STEP_ACTIVATE = 1;

    private final CommandProtocolManager commandProtocolManager;

    public CommandExecutionFacadeImpl(CommandProtocolManager commandProtocolManager) {
        this.commandProtocolManager = commandProtocolManager;
    }

    @Override
    public Promise<Session> queryPublicStateAsync(AsyncDataConnection connection, CancellationToken cancellationToken) {
        // The session is returned to the caller with its public state filled in, so later steps on
        // the same connection can reuse it.
        Session session = new Session(connection);
        return Async.firstAsync(() -> session.exchangeAsync(CommandProtocolManagerImpl.encode(new TapkeyMessage(
                Collections.singletonList(new TapkeyRecord(RecordType.PublicStateRequest, null, new byte[0])))), cancellationToken))
                .continueOnUi(answer -> {
                    // Only the first PublicState record in the answer is read; if there is none,
                    // findRecord raises IOException.
                    DataReader data = new DataReader(new ByteArrayInputStream(findRecord(answer, RecordType.PublicState).getPayload()));
                    session.setPublicState(new PublicState(data.readLengthPrefixedBytes(), data.readUInt16(), data.readUInt16(),
                            (int) data.readUInt32(), data.readUnsignedByte(), data.readUInt32()));
                    return session;
                });
    }

    @Override
    public Promise<CommandResult> executeStandardCommandAsync(AsyncDataConnection connection, Command command, CancellationToken cancellationToken) {
        // The command is fixed, so the DynamicCommand ignores the public state it is given. Keys
        // come from the default provider, which gives one entry per signed-in user.
        return queryPublicStateAsync(connection, cancellationToken).continueAsyncOnUi(session -> commandProtocolManager.executeCommandAsync(
                new SessionCommandTarget(), session, publicState -> command,
                commandProtocolManager.createDefaultCryptArtifactsProvider(), cancellationToken));
    }

    @Override
    public Promise<Void> upgradeFirmware(AsyncDataConnection connection, FirmwarePackage firmwarePackage, int maxParallelUpgrades,
                                         Action1<FirmwareUpgradeProgress, RuntimeException> onProgress, CancellationToken cancellationToken) {
        Session session = new Session(connection);
        byte[] firmware = firmwarePackage.getContent().getFirmwareData();
        int chunkSize = firmwarePackage.getContent().getChunkSize();
        // Ceiling division: 1000 bytes in 256-byte chunks gives (1000 + 255) / 256 = 4 chunks, the
        // last holding bytes 768 to 999. Empty firmware gives 0 chunks, so the loop breaks at once
        // and only the activation is sent.
        int nofChunks = (firmware.length + chunkSize - 1) / chunkSize;
        // The window is the number of chunks sent but not yet answered. Zero or negative values
        // still allow one, which makes the upgrade strictly send-then-receive.
        int maxUnanswered = Math.max(1, maxParallelUpgrades);
        // Holders let the loop body's lambdas keep these counters across iterations.
        Holder<Integer> sent = new Holder<>(0);
        Holder<Integer> answered = new Holder<>(0);

        // Each iteration either sends one chunk or waits for one answer, never both. With 4 chunks
        // and a window of 2 the order is: send 0, send 1, receive 0, send 2, receive 1, send 3,
        // receive 2, receive 3, then break.
        return Async.loopAsync(() -> {
            if (sent.value < nofChunks && sent.value - answered.value < maxUnanswered) {
                int index = sent.value++;
                // The end is capped at the firmware length, so the last chunk may be shorter than
                // chunkSize.
                byte[] chunk = Arrays.copyOfRange(firmware, index * chunkSize, Math.min(firmware.length, (index + 1) * chunkSize));
                // The send's result is discarded; the answer to this chunk is read by a later
                // receive iteration.
                return session.sendAsync(firmwareMessage(FIRMWARE_STEP_CHUNK, index, chunk), cancellationToken).asConst(LoopResult.Continue);
            }
            if (answered.value == nofChunks)
                return Async.PromiseFromResult(LoopResult.Break);
            return session.receiveAsync(cancellationToken).continueOnUi(answer -> {
                // Answers must come in chunk order: the one received now has to echo index
                // answered.value, otherwise checkFirmwareAnswer throws.
                checkFirmwareAnswer(answer, answered.value);
                answered.value++;
                // The fraction is answered chunks over all chunks; for example, 1 of 4 gives 0.25.
                // The false flag marks that activation has not happened yet.
                onProgress.invoke(new FirmwareUpgradeProgress(answered.value, (float) answered.value / nofChunks, false));
                return LoopResult.Continue;
            });
        }).continueAsyncOnUi(ignore -> session.exchangeAsync(firmwareMessage(FIRMWARE_STEP_ACTIVATE,
                firmwarePackage.getInfo().getVersionCode(), firmwarePackage.getContent().getFileDescriptor()), cancellationToken))
                .continueOnUi(answer -> {
                    // The lock confirms activation by echoing the version code that was sent with
                    // it, not a chunk index.
                    checkFirmwareAnswer(answer, firmwarePackage.getInfo().getVersionCode());
                    // Reported only after the activation answer passed the check, with the
                    // fraction 1 and the completion flag set.
                    onProgress.invoke(new FirmwareUpgradeProgress(nofChunks, 1f, true));
                    return null;
                });
    }

    /**
     * number is the chunk index for chunk steps and the version code for activation; data is the
     * chunk bytes or the file descriptor.
     */
    private static byte[] firmwareMessage(int step, long number, byte[] data) throws IOException, ProtocolException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(out);
        writer.writeRawByte((byte) step);
        writer.writeUInt32(number);
        writer.writeLengthPrefixed(data);
        return CommandProtocolManagerImpl.encode(new TapkeyMessage(Collections.singletonList(
                new TapkeyRecord(RecordType.FirmwareChunk, null, out.toByteArray()))));
    }

    /**
     * Throws IOException when the echoed number differs from the expected one or the status is not
     * Ok. For example, expecting chunk 3 and reading 2 fails even with status Ok.
     */
    private static void checkFirmwareAnswer(TapkeyMessage answer, long number) throws IOException {
        DataReader data = new DataReader(new ByteArrayInputStream(findRecord(answer, RecordType.CommandResponse).getPayload()));
        long answeredNumber = data.readUInt32();
        int status = data.readUnsignedByte();
        if (answeredNumber != number || status != CommandProtocolManagerImpl.STATUS_OK)
            throw new IOException("Lock refused firmware step " + number + " (answer " + answeredNumber + ", status " + status + ")");
    }

    /**
     * Returns the first record of the given type; later records of the same type are ignored.
     */
    private static TapkeyRecord findRecord(TapkeyMessage message, RecordType type) throws IOException {
        for (TapkeyRecord record : message.getRecords()) {
            if (record.getRecordType() == type)
                return record;
        }
        throw new IOException("Lock answer without " + type + " record");
    }

    /**
     * Sends each command message over the session and reads the lock's answer to it, until one is
     * not Ok.
     */
    private static class SessionCommandTarget implements CommandProtocolManager.CommandTarget {

        /**
         * result starts as Ok, so an empty provider list, or providers that produce no messages,
         * report Ok for the user without contacting the lock.
         */
        @Override
        public Promise<UserCommandResult> executeCommandAsync(Session session, InternalUser user,
                                                              List<? extends CommandProtocolManager.CommandNdefMessageProvider> providers,
                                                              CancellationToken cancellationToken) {
            String userId = user == null ? null : user.getId();
            Holder<UserCommandResult> result = new Holder<>(new UserCommandResult(UserCommandResultCode.Ok, null, userId));
            Holder<Integer> next = new Holder<>(0);
            return Async.loopAsync(() -> {
                // Stops at the end of the providers or as soon as any answer was not Ok, so no
                // further provider is sent once the lock has refused.
                if (next.value >= providers.size() || result.value.getUserCommandResultCode() != UserCommandResultCode.Ok)
                    return Async.PromiseFromResult(LoopResult.Break);
                CommandProtocolManager.CommandNdefMessageProvider provider = providers.get(next.value++);
                // Copied into a mutable list because the inner loop removes messages from the
                // front. Passing null means no size limit is applied.
                List<byte[]> messages = new ArrayList<>(provider.getCommandMessageRecords(session, null));
                // The inner loop sends the provider's messages one at a time, waiting for each
                // answer before the next. It also stops early on a non-Ok answer.
                return Async.loopAsync(() -> messages.isEmpty() || result.value.getUserCommandResultCode() != UserCommandResultCode.Ok
                        ? Async.PromiseFromResult(LoopResult.Break)
                        : session.exchangeAsync(messages.remove(0), cancellationToken).continueOnUi(answer -> {
                            // Each answer overwrites result, so the value returned at the end is
                            // the last answer read.
                            result.value = readAnswer(session, provider, answer, userId);
                            return LoopResult.Continue;
                        })).asConst(LoopResult.Continue);
            }).continueOnUi(ignore -> result.value);
        }

        private static UserCommandResult readAnswer(Session session, CommandProtocolManager.CommandNdefMessageProvider provider,
                                                    TapkeyMessage answer, String userId) throws IOException, ProtocolException {
            byte[] payload = findRecord(answer, RecordType.CommandResponse).getPayload();
            // The first payload byte is the status, read unsigned. A status of 1 maps to
            // Unauthorized and any other non-zero value to TechnicalError, and neither case
            // decrypts anything.
            int status = payload[0] & 0xff;
            if (status == CommandProtocolManagerImpl.STATUS_UNAUTHORIZED)
                return new UserCommandResult(UserCommandResultCode.Unauthorized, null, userId);
            if (status != CommandProtocolManagerImpl.STATUS_OK)
                return new UserCommandResult(UserCommandResultCode.TechnicalError, null, userId);
            // The payload after the status byte is the sealed reply. It is decoded with the
            // provider's certificate store and the protocol version stored on the session.
            CryptContainer container = new CryptContainerCodec(provider.getCertificateStore(), session.getPublicState().getProtocolVersion())
                    .decode(new ByteArrayInputStream(payload, 1, payload.length - 1));
            // A null container is raised as a protocol error rather than returned as a user
            // result.
            if (container == null)
                throw new ProtocolException(2, "Lock answered under an unknown key");
            TapkeyMessage inner = new TapkeyMessageCodec().decode(new ByteArrayInputStream(container.getPayload()));
            Object responseData = provider.parseResponses(inner.getRecords());
            // Confirmation comes only after the reply has been decoded and parsed, so a reply that
            // fails either step leaves the provider unconfirmed.
            provider.confirmCommand();
            return new UserCommandResult(UserCommandResultCode.Ok, responseData, userId);
        }
    }
}
