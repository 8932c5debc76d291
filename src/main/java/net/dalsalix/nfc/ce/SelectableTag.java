package net.dalsalix.nfc.ce;

import java.util.Arrays;

import net.dalsalix.nfc.APDU;

/**
 * An emulated tag application that a reader selects by its AID (card emulation).
 */
public abstract class SelectableTag {

    /**
     * Takes the response APDUs of the tag; a response may be sent later, from another thread.
     */
    public interface ResponseConsumer {
        void sendResponseApdu(byte[] responseApdu);
    }

    private final byte[] aid;
    private volatile boolean selected;

    protected SelectableTag(byte[] aid) {
        this.aid = aid.clone();
    }

    /**
     * Offers a command APDU to this tag.
     *
     * @return false if the command is not for this tag: a select of another application, or any
     * command while this application is not selected.
     */
    public boolean processCommandApdu(APDU commandApdu, ResponseConsumer responseConsumer) {
        if (commandApdu.getCla() == 0x00 && commandApdu.getIns() == (byte) 0xA4 && commandApdu.getP1() == 0x04) {
            if (!Arrays.equals(aid, commandApdu.getData())) {
                selected = false;
                return false;
            }
            onSelected(commandApdu);
            responseConsumer.sendResponseApdu(ISO7816Constants.SW_NO_ERROR);
            return true;
        }
        if (!selected) {
            return false;
        }
        if (!processCommandApduInternal(commandApdu, responseConsumer)) {
            responseConsumer.sendResponseApdu(ISO7816Constants.SW_INS_NOT_SUPPORTED);
        }
        return true;
    }

    protected void onSelected(APDU selectApdu) {
        selected = true;
    }

    /**
     * Handles a command APDU sent while this application is selected.
     *
     * @return false if the command is not supported; true if it is handled, its response sent now or later.
     */
    protected abstract boolean processCommandApduInternal(APDU commandApdu, ResponseConsumer responseConsumer);

    /**
     * The link to the reader is lost or another application was selected.
     */
    public void onDeactivated(int reason) {
        selected = false;
    }
}
