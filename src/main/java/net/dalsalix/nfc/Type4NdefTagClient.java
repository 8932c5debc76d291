/*
 * Reads and writes the NDEF message of an NFC Forum Type 4 tag through an Iso7816Client. The first
 * connect selects the NDEF application and reads the 15-byte capability container from file E103.
 * From it, it learns the NDEF file ID, maximum file size, access rights and the Le/Lc chunk
 * limits, then reads and caches the message. appSelected and selectedFile mirror what the card has
 * selected, so repeated selects are skipped; close clears them because the next session starts
 * unselected. Writes zero the length field, write the body in chunks, then store the real length.
 */
package net.dalsalix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Implementation of the NFC Forum Type 4 Tag Operation Specification version 2.0.
 */
public class Type4NdefTagClient implements DisconnectableNdefConnection {

    /**
     * connect loads the capability container and caches the message, then the connection is
     * closed. Because wasInitialized is then true, later connects on the returned client skip
     * re-reading.
     */
    public static Type4NdefTagClient getInBackground(Iso7816Client tag) throws IOException {
        Type4NdefTagClient result = new Type4NdefTagClient(tag);
        result.connect();
        result.close();
        return result;
    }

    /**
     * Constructor.
     *
     * @param tag An Iso7816Client(Iso-dep tag data connection).
     */
    public Type4NdefTagClient(Iso7816Client tag) {
        this.connection = tag;
        wasInitialized = false;
        selectedFile = null;
        appSelected = false;
    }

    /**
     * The cache is filled, but wasInitialized stays false, so the first connect still parses the
     * capability container and replaces the cache with a fresh read.
     */
    public Type4NdefTagClient(Iso7816Client tag, byte[] preReadNdefMessage) {
        this.connection = tag;
        this.cachedMessage = preReadNdefMessage;
        wasInitialized = false;
    }

    @Override
    public void connect() throws IOException {
        connection.connect();
        try {
            if(!wasInitialized) {
                detectNdef();
                getNdefMessage();
                wasInitialized = true;
            }
        }
        catch(IOException | RuntimeException e) {
            // Any failure during the first read closes the connection and resets the selection
            // state.
            close();
            throw e;
        }
    }

    /**
     * Example: after selecting E103, a request for the NDEF file ID sends only a file select. A
     * second request for that same ID sends nothing.
     */
    private void ensureFileSelected(int fileId) throws IOException {
        if(!appSelected) {
            connection.selectApplicationIso(AID_T4T_V2);
            selectedFile = null;
            appSelected = true;
        }
        if(selectedFile == null || selectedFile.intValue() != fileId) {
            connection.selectFileIso(fileId);
            selectedFile = fileId;
        }
    }

    private void detectNdef() throws IOException {
        ensureFileSelected(CC_FID);

        byte[] cc = connection.readBinary(0, 15);
        parseCC(cc);
    }

    private void parseCC(byte[] cc) throws IOException {
        // Ensure at least is some data.
        if (cc.length < 15) {
            throw new IOException("Invalid CC length.");
        }

        // Ensure the length of the CC fits within the file.
        final int CLEN = ((cc[0] & 0xFF) << 8) | (cc[1] & 0xFF);
        // CLEN is the big-endian length in bytes 0-1. A container declaring fewer than the 15
        // bytes parsed here is rejected.
        if (CLEN < 15) {
            throw new IOException("Invalid CLEN.");
        }

        // Check version
        if (cc[2] != 0x20) {
            throw new IOException("Invalid CC version.");
        }

        // Parse Le and Lc
        mLe = ((cc[3] & 0xFF) << 8) | (cc[4] & 0xFF);
        // Bytes 3-4 are the maximum read size (MLe) and bytes 5-6 the maximum write size (MLc),
        // both big-endian. They cap chunk sizes in getNdefMessage and writeNdefMessage.
        mLc = ((cc[5] & 0xFF) << 8) | (cc[6] & 0xFF);

        // Get NDEF File Control TLV (hopefully is at position 7).
        if (cc[7] != 0x04) {
            // The NDEF File Control TLV is only looked for at fixed offset 7, with tag 0x04 and
            // value length 6.
            throw new IOException("NDEF File Control TLV not found.");
        }

        // Check size of NDEF File Control TLV.
        if (cc[8] != 6) {
            throw new IOException("NDEF File Control TLV has invalid value length.");
        }

        // Verify the file can be read.
        ndefFileId = ((cc[9] & 0xFF) << 8) | (cc[10] & 0xFF);
        // Bytes 9-10 give the NDEF file ID and bytes 11-12 its maximum size. Read access byte 13
        // must be 0, and write access byte 14 equal to 0 marks the tag writeable; any other value
        // leaves it read-only.
        ndefMaxFileSize = ((cc[11] & 0xFF) << 8) | (cc[12] & 0xFF);
        if (cc[13] != 0) {
            throw new IOException("NDEF file not readable.");
        }
        writeable = (cc[14] == 0);
    }

    @Override
    public void close() throws IOException {
        appSelected = false;
        selectedFile = null;
        connection.close();
    }

    @Override
    public byte[] getNdefMessage() throws IOException {
        ensureFileSelected(ndefFileId);

        // Read NDEF message length, first two bytes.
        byte[] data = connection.readBinary(0, 2);
        // The first two bytes hold the message length big-endian; 0 yields an empty array without
        // further reads.
        int ndefMessageSize = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);

        // Read entire NDEF content in chunks of at most Le bytes, and at most 255 (a short APDU).
        ByteArrayOutputStream out = new ByteArrayOutputStream(ndefMessageSize);
        int bytesRead;
        while((bytesRead = out.size()) < ndefMessageSize) {
            // Example: MLe 59 and length 100 read 59 bytes at file offset 2, then 41 at offset 61.
            // The 0xFF cap keeps Le within one byte.
            int requestLen = Math.min(Math.min(mLe, 0xFF), (ndefMessageSize - bytesRead));
            byte[] buffer = connection.readBinary(2 + bytesRead, requestLen);
            // A shorter reply is accepted and the next read resumes at out.size(); an empty or
            // oversized reply aborts.
            if(buffer != null && buffer.length > 0 && buffer.length <=  requestLen) {
                out.write(buffer);
            }
            else {
                throw new IOException("Couldn't read from NDEF file.");
            }
        }
        cachedMessage = out.toByteArray();
        return cachedMessage;
    }

    @Override
    public byte[] getCachedNdefMessage() {
        return cachedMessage;
    }

    @Override
    public void writeNdefMessage(byte[] data) throws IOException {
        if(data == null) {
            throw new IllegalArgumentException();
        }
        if(!writeable) {
            throw new IOException("Tag not writeable.");
        }
        int length = data.length;
        // The two-byte length field shares the file, so message length plus 2 must fit
        // ndefMaxFileSize.
        if((length + 2) > this.ndefMaxFileSize) {
            throw new IOException("NDEF message too big.");
        }
        ensureFileSelected(ndefFileId);

        // Zeroing the length first means that if the write stops midway, the file reports an empty
        // message rather than a partly written one. An empty message only writes the zero length.
        connection.updateBinary(new byte[] { 0, 0 }, 0, 2, 0);
        if (length > 0) {
            // The body starts at file offset 2, after the length field, in chunks of at most
            // min(MLc, 255).
            connection.updateBinaryBurst(data, 0, length, 2, Math.min(mLc, 0xFF));
            connection.updateBinary(new byte[]{ (byte) (length >> 8), (byte) length }, 0, 2, 0);
        }
    }

    @Override
    public String describe() {
        return "Type4NdefTagClient(" + connection.describe() + ")";
    }

    @Override
    public void forceDisconnection() throws IOException {
        connection.forceDisconnection();
    }

    @Override
    public int getMaxSize() {
        // Remove the size of the NDEF length field.
        return ndefMaxFileSize <= 2 ? 0 : ndefMaxFileSize - 2;
    }

    private static final int CC_FID = 0xE103;
    private static final byte[] AID_T4T_V2 = new byte[] { (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 };
    private final Iso7816Client connection;
    private byte[] cachedMessage;
    private boolean wasInitialized;
    private int ndefFileId;
    private int ndefMaxFileSize;
    private int mLc;
    private int mLe;
    private boolean writeable;
    private Integer selectedFile;
    private boolean appSelected;
}
