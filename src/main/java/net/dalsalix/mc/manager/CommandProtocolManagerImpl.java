/*
 * Builds and seals lock commands for the protocol described below, leaving the actual sending to a
 * CommandTarget. executeCommandAsync resolves the command against the session's public state.
 * runAsync then gathers key entries from the crypt-artifacts providers and tries them one user at
 * a time. For each user with a key, createCommandNdef derives a key header, a certificate store
 * holding just that key, and a SealedCommand that seals the command record with the session's
 * current sequence number. The target sends it and reports a per-user result; the first Ok ends
 * the attempts, and all per-user results are folded into one CommandResult.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.CommandResult.CommandResultCode;
import com.zallevo.mobile.model.CommandResult.UserCommandResult;
import com.zallevo.mobile.model.CommandResult.UserCommandResult.UserCommandResultCode;
import com.zallevo.mobile.utils.DynamicCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.storage.StorageProvider;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CryptContainer;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.DataWriter;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.Base64;
import net.dalsalix.mc.utils.Holder;

/**
 * The lock protocol. Each message on the connection is one TapkeyMessage, numbers little-endian:
 * <ul>
 * <li>PublicStateRequest (no payload) is answered by PublicState: lock id (UInt16
 * length-prefixed), manufacturer id (UInt16), firmware type (UInt16), firmware version (UInt32),
 * protocol version (byte), sequence counter (UInt32).</li>
 * <li>Command: a CryptContainer, signed and encrypted under the user's key, of a TapkeyMessage with
 * the command record (sequence number UInt32, command id byte, parameters UInt16 length-prefixed).
 * It is answered by CommandResponse: a status byte and, if
 * Ok, a CryptContainer under the same key of a TapkeyMessage with a CommandResponse record holding
 * the response data.</li>
 * <li>FirmwareChunk: step byte (chunk or activate), number UInt32 (chunk index or new version),
 * data UInt16 length-prefixed (chunk or file descriptor). It is answered by CommandResponse: the
 * number, then a status byte.</li>
 * </ul>
 * A status byte is 0 for Ok, 1 for Unauthorized (key or sequence number refused), else refused.
 * Members that nothing in this app calls throw UnsupportedOperationException.
 */
public class CommandProtocolManagerImpl implements CommandProtocolManager {

    /**
     * Status byte values also used by CommandExecutionFacadeImpl when it reads the lock's answers.
     */
    static final int STATUS_OK = 0;
    static final int STATUS_UNAUTHORIZED = 1;

    private final StorageProvider storage;
    private final InternalKeyManager keyManager;

    public CommandProtocolManagerImpl(StorageProvider storage, InternalKeyManager keyManager) {
        this.storage = storage;
        this.keyManager = keyManager;
    }

    /**
     * Serializes a whole message into one byte array; the facade also uses this for its
     * public-state request and firmware messages.
     */
    static byte[] encode(TapkeyMessage message) throws ProtocolException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TapkeyMessageCodec().encode(out, message);
        return out.toByteArray();
    }

    /**
     * The key header a CryptContainer carries for the user's key: its first block holds the key
     * reference, from which the lock derives the key; the other two stay empty.
     */
    static byte[] keyHeader(byte[] keyReference) throws IOException {
        // Layout: the key reference, length-prefixed, and a UInt32 zero, followed by two more
        // pairs of a length-prefixed field written from null and a UInt32 zero.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataWriter data = new DataWriter(out);
        data.writeLengthPrefixed(keyReference);
        data.writeUInt32(0);
        data.writeLengthPrefixed(null);
        data.writeUInt32(0);
        data.writeLengthPrefixed(null);
        data.writeUInt32(0);
        return out.toByteArray();
    }

    /**
     * Wraps the user key in an AES key with CMAC hashing, identified by the key header. The
     * returned store resolves only that key: a lookup whose reference has the same bytes as the
     * key's own reference gets it, and any other lookup gets null.
     */
    private static CertificateStore certificateStoreOf(byte[] keyHeader, CryptArtifacts cryptArtifacts) {
        SymmetricKey key = new SymmetricKey(keyHeader, cryptArtifacts.getUserKey(),
                SymmetricCipherAlgorithm.Aes, SymmetricKey.HashAlgorithm.Cmac);
        return keyRef -> Arrays.equals(keyRef, key.getKeyRef()) ? key : null;
    }

    @Override
    public TapkeyRecord createSimpleCommandRecord(int sequenceNumber, Command command) throws ProtocolException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataWriter data = new DataWriter(out);
        try {
            // The mask reads the int as unsigned before writing 32 bits, so -1 is written as
            // 4294967295.
            data.writeUInt32(sequenceNumber & 0xffffffffL);
            // Only the low 8 bits of the command id are written.
            data.writeRawByte((byte) command.getCommandId());
            data.writeLengthPrefixed(command.getCommandData());
        } catch (IOException e) {
            // A write failure on the in-memory stream is reported as a ProtocolException, with the
            // IOException as its cause.
            throw new ProtocolException(28, e);
        }
        return new TapkeyRecord(RecordType.Command, null, out.toByteArray());
    }

    @Override
    public CryptArtifactsAndNdefMessages createCommandNdef(PublicState publicState, Command command, InternalUser user,
                                                          CryptArtifacts cryptArtifacts, boolean forcePlaceholder)
            throws CommandExecutionException {
        byte[] keyHeader;
        try {
            // The same header is carried by the sealed container and used to build the store's
            // only key, so the command and the decoding of its answer use one key.
            keyHeader = keyHeader(cryptArtifacts.getKeyReference());
        } catch (IOException e) {
            throw new CommandExecutionException("Key reference of lock " + cryptArtifacts.getLockId() + " unusable", e);
        }
        // Each call yields exactly one provider. The returned object hands back the given
        // artifacts unchanged, together with it.
        List<CommandNdefMessageProvider> messages = Collections.singletonList(
                new SealedCommand(command, certificateStoreOf(keyHeader, cryptArtifacts), keyHeader));
        return new CryptArtifactsAndNdefMessages() {
            @Override
            public CryptArtifacts getCryptArtifacts() {
                return cryptArtifacts;
            }

            @Override
            public List<CommandNdefMessageProvider> getNdefMessages() {
                return messages;
            }
        };
    }

    @Override
    public Promise<CommandResult> executeCommandAsync(CommandTarget commandTarget, Session session, DynamicCommand command,
                                                     List<CryptArtifactsProvider> cryptArtifactsProviders, CancellationToken cancellationToken) {
        // The command is resolved from the public state already stored on the session, so that
        // state must be read before this call; the facade does this with queryPublicStateAsync.
        return Async.firstAsync(() -> runAsync(commandTarget, session, command.createCommand(session.getPublicState()),
                cryptArtifactsProviders, cancellationToken));
    }

    @Override
    public Promise<Void> syncLockAsync(CommandTarget target, Session session, List<CryptArtifactsProvider> cryptArtifactsProviders,
                                       CancellationToken cancellationToken) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sends the command under each user's key in turn until the lock executes it.
     */
    private Promise<CommandResult> runAsync(CommandTarget target, Session session, Command command,
                                            List<CryptArtifactsProvider> providers, CancellationToken cancellationToken) {
        PublicState publicState = session.getPublicState();
        List<UserCryptArtifacts> entries = new ArrayList<>();
        // All providers are asked before any user is tried. Entries are then tried in provider
        // order, and within a provider in list order.
        for (CryptArtifactsProvider provider : providers) {
            entries.addAll(provider.getUserCryptArtifacts(publicState.getLockId(), publicState.getSequenceCounter(), session, cancellationToken));
        }
        List<UserCommandResult> results = new ArrayList<>();
        Holder<Integer> next = new Holder<>(0);
        return Async.loopAsync(() -> {
            if (next.value >= entries.size())
                return Async.PromiseFromResult(LoopResult.Break);
            // next is advanced before the asynchronous work starts, so each iteration takes a
            // different entry.
            UserCryptArtifacts entry = entries.get(next.value++);
            String userId = entry.getUser() == null ? null : entry.getUser().getId();
            return entry.getCryptArtifactsPromise().continueAsyncOnUi(artifacts -> {
                // A user without artifacts counts as Unauthorized, and the lock is not contacted
                // for that user.
                if (artifacts == null || artifacts.getCryptArtifacts() == null)
                    return Async.PromiseFromResult(new UserCommandResult(UserCommandResultCode.Unauthorized, null, userId));
                CryptArtifactsAndNdefMessages ndef = createCommandNdef(publicState, command, entry.getUser(),
                        artifacts.getCryptArtifacts(), false);
                return target.executeCommandAsync(session, entry.getUser(), ndef.getNdefMessages(), cancellationToken);
            }).continueOnUi(result -> {
                results.add(result);
                // The first Ok stops the loop, so users after it are never tried; any other result
                // moves on to the next user.
                return result.getUserCommandResultCode() == UserCommandResultCode.Ok ? LoopResult.Break : LoopResult.Continue;
            });
        }).continueOnUi(ignore -> {
            // Folds the per-user results. Any Ok wins and carries that user's response data.
            // Otherwise any result other than Unauthorized gives UserSpecificError. Only
            // all-Unauthorized results, or no users at all, give Unauthorized. For example,
            // [Unauthorized, TechnicalError] yields UserSpecificError.
            for (UserCommandResult result : results) {
                if (result.getUserCommandResultCode() == UserCommandResultCode.Ok)
                    return new CommandResult(CommandResultCode.Ok, result.getResponseData(), results);
            }
            for (UserCommandResult result : results) {
                if (result.getUserCommandResultCode() != UserCommandResultCode.Unauthorized)
                    return new CommandResult(CommandResultCode.UserSpecificError, null, results);
            }
            return new CommandResult(CommandResultCode.Unauthorized, null, results);
        });
    }

    /**
     * One entry per signed-in user, with the key the user holds for the lock (null if none).
     */
    @Override
    public List<CryptArtifactsProvider> createDefaultCryptArtifactsProvider() {
        // A single provider; each call to it reads the users and the cached keys again.
        return Collections.singletonList(new CryptArtifactsProvider() {
            @Override
            public List<UserCryptArtifacts> getUserCryptArtifacts(byte[] lockId, Long lockSC, Session session, CancellationToken cancellationToken) {
                List<UserCryptArtifacts> result = new ArrayList<>();
                // lockSC and session are not consulted, and entries come in the order the user
                // store returns its users.
                for (InternalUser user : storage.getUserStore().getAll2("")) {
                    // The cache is keyed by the Base64 form of the lock id. A missing key stays
                    // null in the entry, and runAsync treats that as Unauthorized.
                    CryptArtifacts artifacts = keyManager.getCryptArtifactsFromCache(user, Base64.encodeToString(lockId));
                    // The promise wraps a value already known here, so no lookup is pending behind
                    // it.
                    result.add(new UserCryptArtifacts(user, Async.PromiseFromResult(
                            new UserCryptArtifacts.CryptArtifactsResult(artifacts, true))));
                }
                return result;
            }

            @Override
            public void invalidateCryptArtifacts(InternalUser user, CryptArtifacts cryptArtifacts) {
                throw new UnsupportedOperationException();
            }

            @Override
            public List<PushPackage> getPushRecords(byte[] lockId) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void confirmPushRecords(byte[] lockId) {
                throw new UnsupportedOperationException();
            }
        });
    }

    @Override
    public List<CryptArtifactsProvider> createStaticCryptArtifactsProvider(CryptArtifacts cryptArtifacts) {
        throw new UnsupportedOperationException();
    }

    /**
     * The command, sealed under one user's key. Once the lock confirms it, the session moves on to
     * the next sequence number.
     */
    private class SealedCommand implements CommandNdefMessageProvider {
        private final Command command;
        private final CertificateStore certificateStore;
        /**
         * Holds the key header from keyHeader, the same bytes that the certificate store's key was
         * built with.
         */
        private final byte[] keyRef;
        /**
         * Set by getCommandMessageRecords and used by confirmCommand, so a message must be built
         * before the command is confirmed.
         */
        private Session session;

        SealedCommand(Command command, CertificateStore certificateStore, byte[] keyRef) {
            this.command = command;
            this.certificateStore = certificateStore;
            this.keyRef = keyRef;
        }

        @Override
        public List<byte[]> getCommandMessageRecords(Session session, Integer maxCommandRecordsSize) throws Exception {
            this.session = session;
            List<TapkeyRecord> records = new ArrayList<>();
            // Uses the session's current sequence number, narrowed to int and written as unsigned
            // 32 bits by createSimpleCommandRecord.
            records.add(createSimpleCommandRecord((int) session.getSequenceNumber(), command));
            // The inner message holding the command record becomes the container's payload, tagged
            // with the key header.
            CryptContainer container = new CryptContainer(true, true, keyRef, encode(new TapkeyMessage(records)), null);
            ByteArrayOutputStream sealed = new ByteArrayOutputStream();
            // Sealing uses the store holding this user's key and the protocol version that the
            // lock reported.
            new CryptContainerCodec(certificateStore, session.getPublicState().getProtocolVersion()).encode(sealed, container);
            byte[] message = encode(new TapkeyMessage(Collections.singletonList(
                    new TapkeyRecord(RecordType.Command, null, sealed.toByteArray()))));
            // With a null limit, as the facade passes, no size check is made.
            if (maxCommandRecordsSize != null && message.length > maxCommandRecordsSize)
                throw new ProtocolException(28, "Command message of " + message.length + " bytes exceeds " + maxCommandRecordsSize);
            return Collections.singletonList(message);
        }

        /**
         * The response data of the lock's answer, or null if it has none.
         */
        @Override
        public Object parseResponses(List<? extends Entity> responseMessageRecords) {
            // Only the first matching record counts; its payload is returned as a byte array, and
            // other kinds of entity are skipped.
            for (Entity entity : responseMessageRecords) {
                if (entity instanceof TapkeyRecord && ((TapkeyRecord) entity).getRecordType() == RecordType.CommandResponse)
                    return ((TapkeyRecord) entity).getPayload();
            }
            return null;
        }

        @Override
        public CertificateStore getCertificateStore() {
            // The facade decodes the lock's answer with this store, so replies are read under the
            // same key the command was sealed with.
            return certificateStore;
        }

        @Override
        public void confirmCommand() {
            session.onCommandExecuted();
        }
    }
}
