/*
 * Builds short ISO 7816-4 command APDUs (select by application ID or by two-byte file ID, read
 * binary, update binary, chunked update and a header-only disconnect command) and sends each
 * through the wrapped DataConnection. Every command goes through the protected transceive, so a
 * subclass can intercept all exchanges in one place. Each reply must end in status word 90 00,
 * otherwise an IOException is thrown. Read data is returned with those two status bytes removed.
 * The caller connects before issuing commands and closes afterwards.
 */
package net.dalsalix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A client implementation to communicate with a ISO7816-4 compliant smart card
 * through the ISO-DEP protocol. Features commands like readBinary, selectFile etc.
 */
public class Iso7816Client implements Disconnectable {

    /**
     * Underlying connection; connect, close and every command exchange are delegated to it.
     */
    private final DataConnection tag;

    // Defaults to true.
    private final boolean iso7816Compliant = true;

    public Iso7816Client(DataConnection tag) {
        this.tag = tag;
    }

    public void connect() throws IOException {
        tag.connect();
    }

    public void close() throws IOException {
        tag.close();
    }

    /**
     * Single path for select, read, update and disconnect commands, so an override in a subclass
     * changes all of them at once.
     */
    protected byte[] transceive(byte data[]) throws IOException {
        return tag.transceive(data);
    }

    public void selectApplicationIso(byte[] aid) throws IOException {
        selectIsoFile(aid, true);
    }

    public void selectFileIso(int fileId) throws IOException {
        // The file ID is split big-endian into two bytes, e.g. 0xE103 becomes E1 03; bits above
        // the low 16 are dropped by the byte casts.
        selectIsoFile(new byte[]{(byte) (fileId >> 8), (byte) fileId}, false);
    }

    private void selectIsoFile(byte[] id, boolean asAid) throws IOException {
        verifyIso7816Compliant();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // CLA - Class Byte
        out.write(0xA4); // INS - Instruction byte: 'Select'
        // P1 0x04 selects by application identifier (DF name), P1 0x02 selects an elementary file
        // by its ID.
        out.write(asAid?0x04:0x02); // P1- Parameter Byte 1
        out.write(0x00); // P2 - Parameter Byte 2
        // One-byte Lc, the short APDU form; no Le byte follows, so no response data is requested.
        out.write((byte)id.length); // Lc
        out.write(id);
        byte[] selectCommand = out.toByteArray();
        byte[] response = transceive(selectCommand);
        verifyIsoResponseSuccess(response);
    }

    /**
     * The status word is the last two bytes of the reply; only exactly 90 00 passes. Any other
     * pair is put in the exception message as hex, and replies shorter than two bytes are rejected
     * before indexing.
     */
    private void verifyIsoResponseSuccess(byte[] response) throws IOException {
        // Check response.
        int len = response.length;
        if(len < 2) {
            throw new IOException("Error, response too short.");
        }
        if((response[len - 2] != (byte)0x90) || (response[len - 1] != 0x00)) {
            throw new IOException("Error " + Utils.bytesToHexString(new byte[]{response[len - 2], response[len - 1] }));
        }
    }

    /**
     * Offset goes big-endian into P1-P2 and is limited to 0..0x7FFF, keeping the top bit of P1
     * clear. Length is the single Le byte, so at most 255. Example: offset 0x0102 and length 15
     * send 00 B0 01 02 0F. The returned array is the reply minus its status word.
     */
    public byte[] readBinary(int offset, int length) throws IOException {
        verifyIso7816Compliant();

        if (offset > 0x7fff || offset < 0) {
            throw new IllegalArgumentException();
        }
        if (length > 0xff) {
            throw new IllegalArgumentException();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // CLA - Class Byte
        out.write(0xB0); // INS - Instruction byte: 'Read Binary'
        out.write((offset >> 8) & 0xFF);
        out.write(offset & 0xFF);
        out.write((byte) length);
        byte[] response = transceive(out.toByteArray());
        verifyIsoResponseSuccess(response);
        return Arrays.copyOfRange(response, 0, response.length - 2);
    }


    /**
     * Sends count bytes of data starting at offset to the file at fileOffset. count must be 1..255
     * because it is the one-byte Lc. Returns count so updateBinaryBurst can add it to its running
     * total.
     */
    public int updateBinary(byte[] data, int offset, int count, int fileOffset) throws IOException {
        verifyIso7816Compliant();

        if (fileOffset > 0x7FFF) {
            throw new IllegalArgumentException();
        }
        if (count > 0xFF) {
            throw new IllegalArgumentException();
        }
        if (count == 0) {
            throw new IllegalArgumentException();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // CLA - Class Byte
        out.write(0xD6); // INS - Instruction byte: 'Update Binary'
        out.write(fileOffset >> 8);
        out.write(fileOffset & 0xff);
        out.write((byte) count);
        out.write(data, offset, count);
        byte[] response = transceive(out.toByteArray());
        verifyIsoResponseSuccess(response);

        return count;
    }

    /**
     * Splits the write into updateBinary calls of at most chunkSize bytes. Example: dataLen 600
     * and chunkSize 255 write 255 bytes at fileOffset, 255 at fileOffset+255 and 90 at
     * fileOffset+510, then return 600. dataLen 0 sends nothing and returns 0. A chunk size of zero
     * or less is rejected, since the loop could never advance.
     */
    public int updateBinaryBurst(byte[] data, int dataOffst, int dataLen, int fileOffset, int chunkSize) throws IOException {
        if(chunkSize <= 0) {
            throw new IOException();
        }
        int written = 0;
        while(written < dataLen) {
            int currentChunkSize = Math.min(dataLen - written, chunkSize);
            written += updateBinary(data, dataOffst + written, currentChunkSize, fileOffset + written);
        }
        return written;
    }

    @Override
    public void forceDisconnection() throws IOException {
        // Send the disconnect command.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four header bytes with no data field; the card must answer 90 00.
        out.write(0x74);
        out.write(0xD0);
        out.write(0x00);
        out.write(0x00);
        byte[] response = transceive(out.toByteArray());
        verifyIsoResponseSuccess(response);
    }

    public String describe() {
        // Uses the IsoDepConnection's own describe when the connection is one, otherwise its
        // toString.
        return "Iso7816Client(" + ((tag instanceof IsoDepConnection) ? ((IsoDepConnection)tag).describe() : tag.toString()) + ")";
    }

    private void verifyIso7816Compliant() {
    }
}
