// Stand-in for an NFC Type 4 tag device: answers select, read binary and update binary from a
// capability container and an NDEF file, and, when asked to, the WTX probe and WTX rounds.
package standin;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.nfc.APDU;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.TapkeyApduContstants;

/**
 * Answers command APDUs from an in-memory capability container and a length-prefixed NDEF file:
 * selecting the NDEF application by AID and then a file ID picks the file that read binary and
 * update binary work on. connect clears the selection, the WTX state and any held response, so
 * each connection must probe and select again. Once the probe succeeds with answerWtx set above
 * zero, each later response is held behind that many WTX requests, and any command other than the
 * WTX answer in the meantime gets 6985. The public counters tally reads, updates and WTX answers.
 */
public class TagStandIn implements IsoDepConnection {

    private static final byte[] NDEF_AID = { (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 };
    private static final byte[] WTX_PROBE = { 0x74, 0x50, 0x00, 0x00 };
    private static final byte[] WTX_ANSWER = { 0x74, 0x51, 0x00, 0x00 };
    private static final int CC_FID = 0xE103;
    private static final int NDEF_FID = 0xE104;

    private final boolean hasNdefApplication;
    private final int maxLe;
    private final int maxLc;
    private final byte[] cc;
    private final byte[] ndefFile;

    private int wtxRounds;
    private boolean wtxActive;
    private int pendingWtxRounds;
    private byte[] pendingResponse;

    private boolean connected;
    private boolean appSelected;
    private byte[] selectedFile;
    private int timeout = 1000;

    /** Read binary commands answered with data. */
    public int reads;
    /** Update binary commands applied. */
    public int updates;
    /** WTX answers received from the reader. */
    public int wtxAnswers;

    public TagStandIn(boolean hasNdefApplication, byte[] ndefMessage, int maxFileSize, int maxLe, int maxLc) {
        this.hasNdefApplication = hasNdefApplication;
        this.maxLe = maxLe;
        this.maxLc = maxLc;
        this.cc = new byte[] { 0x00, 0x0F, 0x20, (byte) (maxLe >> 8), (byte) maxLe, (byte) (maxLc >> 8), (byte) maxLc,
                0x04, 0x06, (byte) (NDEF_FID >> 8), (byte) NDEF_FID, (byte) (maxFileSize >> 8), (byte) maxFileSize, 0x00, 0x00 };
        this.ndefFile = new byte[maxFileSize];
        ndefFile[0] = (byte) (ndefMessage.length >> 8);
        ndefFile[1] = (byte) ndefMessage.length;
        System.arraycopy(ndefMessage, 0, ndefFile, 2, ndefMessage.length);
    }

    /** Answers the WTX probe, then asks for {@code rounds} waiting time extensions before each response. */
    public synchronized void answerWtx(int rounds) {
        wtxRounds = rounds;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** The NDEF message the file holds now. */
    public synchronized byte[] getNdefMessage() {
        int len = ((ndefFile[0] & 0xFF) << 8) | (ndefFile[1] & 0xFF);
        return Arrays.copyOfRange(ndefFile, 2, 2 + len);
    }

    @Override
    public synchronized void connect() throws IOException {
        connected = true;
        appSelected = false;
        selectedFile = null;
        wtxActive = false;
        pendingResponse = null;
    }

    @Override
    public synchronized void close() {
        connected = false;
    }

    @Override
    public synchronized byte[] transceive(byte[] command) throws IOException {
        if (!connected) {
            throw new IOException("Tag not connected.");
        }
        if (pendingResponse != null) {
            if (!Arrays.equals(command, WTX_ANSWER)) {
                return sw(0x6985);
            }
            wtxAnswers++;
            if (--pendingWtxRounds > 0) {
                return TapkeyApduContstants.WTX_RequestWtxResponse.clone();
            }
            byte[] response = pendingResponse;
            pendingResponse = null;
            return response;
        }
        boolean probe = Arrays.equals(command, WTX_PROBE);
        byte[] response = process(command);
        if (wtxActive && !probe) {
            pendingResponse = response;
            pendingWtxRounds = wtxRounds;
            return TapkeyApduContstants.WTX_RequestWtxResponse.clone();
        }
        return response;
    }

    private byte[] process(byte[] command) {
        if (Arrays.equals(command, WTX_PROBE)) {
            wtxActive = wtxRounds > 0;
            return sw(wtxActive ? 0x9000 : 0x6D00);
        }
        if (command[0] != 0x00) {
            return sw(0x6E00);
        }
        int p1p2 = ((command[2] & 0xFF) << 8) | (command[3] & 0xFF);
        switch (command[1] & 0xFF) {
            case 0xA4: {
                byte[] id = new APDU(command).getData();
                if (command[2] == 0x04) {
                    appSelected = hasNdefApplication && Arrays.equals(id, NDEF_AID);
                    selectedFile = null;
                    return sw(appSelected ? 0x9000 : 0x6A82);
                }
                int fid = id.length == 2 ? ((id[0] & 0xFF) << 8) | (id[1] & 0xFF) : -1;
                if (!appSelected || (fid != CC_FID && fid != NDEF_FID)) {
                    return sw(0x6A82);
                }
                selectedFile = fid == CC_FID ? cc : ndefFile;
                return sw(0x9000);
            }
            case 0xB0: {
                if (selectedFile == null) {
                    return sw(0x6986);
                }
                int le = command.length == 5 ? (command[4] == 0 ? 256 : command[4] & 0xFF) : 0;
                if (le == 0 || le > maxLe) {
                    return sw(0x6700);
                }
                if (p1p2 > selectedFile.length) {
                    return sw(0x6B00);
                }
                reads++;
                int n = Math.min(selectedFile.length - p1p2, le);
                byte[] response = new byte[n + 2];
                System.arraycopy(selectedFile, p1p2, response, 0, n);
                response[n] = (byte) 0x90;
                return response;
            }
            case 0xD6: {
                if (selectedFile == null) {
                    return sw(0x6986);
                }
                if (selectedFile == cc) {
                    return sw(0x6982);
                }
                byte[] data = new APDU(command).getData();
                if (data.length == 0 || data.length > maxLc) {
                    return sw(0x6700);
                }
                if (p1p2 + data.length > selectedFile.length) {
                    return sw(0x6B00);
                }
                updates++;
                System.arraycopy(data, 0, selectedFile, p1p2, data.length);
                return sw(0x9000);
            }
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] sw(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    @Override
    public synchronized int getTimeout() {
        return timeout;
    }

    @Override
    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public String describe() {
        return "TagStandIn";
    }
}
