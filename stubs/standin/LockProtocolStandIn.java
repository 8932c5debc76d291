// Stand-in for the lock's firmware/protocol: answers the lock protocol messages that LockStandIn
// receives over the BLE transport. It tells its public state, checks each command against the
// user key it re-derives from the key reference with the secret it shares with the backend
// (LockSecrets), triggers (counting triggers) and answers custom data with the data reversed, and
// takes firmware chunks and activates the new version.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CryptContainer;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.DataReader;
import net.dalsalix.mc.tlcp.codec.DataWriter;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

public class LockProtocolStandIn {

    private static final int PROTOCOL_VERSION = 7;
    private static final int STATUS_OK = 0;
    private static final int STATUS_UNAUTHORIZED = 1;
    private static final int STATUS_REFUSED = 2;
    private static final int COMMAND_TRIGGER = 1;

    private final byte[] lockId;
    private final int manufacturerId;
    private final int fwType;
    private int fwVersion;
    private long sequenceCounter;
    private int triggerCount;
    private int refusedCount;
    private byte[] installedFirmware;
    private final TreeMap<Long, byte[]> chunks = new TreeMap<>();
    private final CertificateStore keys;

    public LockProtocolStandIn(byte[] lockId, int manufacturerId, int fwType, int fwVersion) {
        this.lockId = lockId;
        this.manufacturerId = manufacturerId;
        this.fwType = fwType;
        this.fwVersion = fwVersion;
        String physicalLockId = LockSecrets.physicalLockId(lockId);
        // The key header's first block is the key reference the backend issued the key under.
        keys = keyRef -> {
            try {
                byte[] keyReference = new DataReader(new ByteArrayInputStream(keyRef)).readLengthPrefixedBytes();
                return new SymmetricKey(keyRef, LockSecrets.userKey(physicalLockId, keyReference),
                        SymmetricCipherAlgorithm.Aes, SymmetricKey.HashAlgorithm.Cmac);
            } catch (IOException e) {
                return null;
            }
        };
    }

    public int getTriggerCount() {
        return triggerCount;
    }

    /**
     * The commands the lock refused.
     */
    public int getRefusedCount() {
        return refusedCount;
    }

    public int getFwVersion() {
        return fwVersion;
    }

    public byte[] getInstalledFirmware() {
        return installedFirmware;
    }

    /**
     * Answers each message among the received bytes.
     */
    public synchronized byte[] handle(byte[] data) {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        try {
            while (in.available() > 0)
                answers.write(encode(answer(new TapkeyMessageCodec().decode(in).getRecords().get(0))));
        } catch (IOException | ProtocolException e) {
            throw new IllegalStateException(e);
        }
        return answers.toByteArray();
    }

    private TapkeyRecord answer(TapkeyRecord request) throws IOException, ProtocolException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataWriter w = new DataWriter(out);
        DataReader r = new DataReader(new ByteArrayInputStream(request.getPayload()));
        switch (request.getRecordType()) {
            case PublicStateRequest:
                w.writeLengthPrefixed(lockId);
                w.writeUInt16(manufacturerId);
                w.writeUInt16(fwType);
                w.writeUInt32(fwVersion);
                w.writeRawByte((byte) PROTOCOL_VERSION);
                w.writeUInt32(sequenceCounter);
                return new TapkeyRecord(RecordType.PublicState, null, out.toByteArray());
            case Command:
                CryptContainer container = null;
                try {
                    container = new CryptContainerCodec(keys, PROTOCOL_VERSION).decode(new ByteArrayInputStream(request.getPayload()));
                } catch (ProtocolException e) {
                    // The key derived from a forged key reference fails the signature check.
                }
                if (container == null) {
                    refusedCount++;
                    w.writeRawByte((byte) STATUS_UNAUTHORIZED);
                    return new TapkeyRecord(RecordType.CommandResponse, 0, out.toByteArray());
                }
                byte[] response = new byte[0];
                for (TapkeyRecord record : new TapkeyMessageCodec().decode(new ByteArrayInputStream(container.getPayload())).getRecords()) {
                    DataReader command = new DataReader(new ByteArrayInputStream(record.getPayload()));
                    long sequenceNumber = command.readUInt32();
                    int commandId = command.readUnsignedByte();
                    byte[] commandData = command.readLengthPrefixedBytes();
                    if (sequenceNumber != sequenceCounter || commandId != COMMAND_TRIGGER) {
                        refusedCount++;
                        w.writeRawByte((byte) (sequenceNumber != sequenceCounter ? STATUS_UNAUTHORIZED : STATUS_REFUSED));
                        return new TapkeyRecord(RecordType.CommandResponse, 0, out.toByteArray());
                    }
                    sequenceCounter++;
                    triggerCount++;
                    response = new byte[commandData.length];
                    for (int i = 0; i < commandData.length; i++)
                        response[i] = commandData[commandData.length - 1 - i];
                }
                ByteArrayOutputStream sealed = new ByteArrayOutputStream();
                new CryptContainerCodec(keys, PROTOCOL_VERSION).encode(sealed, new CryptContainer(true, true, container.getKeyRef(),
                        encode(new TapkeyRecord(RecordType.CommandResponse, null, response)), null));
                w.writeRawByte((byte) STATUS_OK);
                w.writeRawBytes(sealed.toByteArray());
                return new TapkeyRecord(RecordType.CommandResponse, 0, out.toByteArray());
            case FirmwareChunk:
                int step = r.readUnsignedByte();
                long number = r.readUInt32();
                byte[] chunk = r.readLengthPrefixedBytes();
                int status = STATUS_OK;
                if (step == 0) {
                    chunks.put(number, chunk);
                } else if (!chunks.isEmpty() && chunks.lastKey() == chunks.size() - 1) {
                    ByteArrayOutputStream firmware = new ByteArrayOutputStream();
                    for (byte[] part : chunks.values())
                        firmware.write(part);
                    installedFirmware = firmware.toByteArray();
                    fwVersion = (int) number;
                    chunks.clear();
                } else {
                    status = STATUS_REFUSED;
                }
                w.writeUInt32(number);
                w.writeRawByte((byte) status);
                return new TapkeyRecord(RecordType.CommandResponse, 0, out.toByteArray());
            default:
                throw new ProtocolException(28, "Unexpected record " + request.getRecordType());
        }
    }

    private static byte[] encode(TapkeyRecord record) throws ProtocolException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<TapkeyRecord> records = Collections.singletonList(record);
        new TapkeyMessageCodec().encode(out, new TapkeyMessage(records));
        return out.toByteArray();
    }
}
