package net.dalsalix.nfc;

import java.util.Arrays;

/**
 * A command APDU (ISO 7816-4): header CLA INS P1 P2, then an optional body with Lc, data and Le,
 * in short or extended length form.
 */
public class APDU {

    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte[] data;

    public APDU(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("APDU too short.");
        }
        cla = apdu[0];
        ins = apdu[1];
        p1 = apdu[2];

        int bodyLen = apdu.length - 4;
        if (bodyLen <= 1) {
            // Case 1 (no body) or case 2 short (Le only).
            data = new byte[0];
        } else if (apdu[4] != 0) {
            // Short Lc, optionally followed by a short Le.
            int lc = apdu[4] & 0xFF;
            if (bodyLen != 1 + lc && bodyLen != 2 + lc) {
                throw new IllegalArgumentException("Invalid APDU length.");
            }
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        } else if (bodyLen == 3) {
            // Case 2 extended (Le only).
            data = new byte[0];
        } else {
            // Extended Lc, optionally followed by an extended Le.
            int lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            if (lc == 0 || (bodyLen != 3 + lc && bodyLen != 5 + lc)) {
                throw new IllegalArgumentException("Invalid APDU length.");
            }
            data = Arrays.copyOfRange(apdu, 7, 7 + lc);
        }
    }

    public byte getCla() {
        return cla;
    }

    public byte getIns() {
        return ins;
    }

    public byte getP1() {
        return p1;
    }

    /**
     * The command data; empty if the command carries none.
     */
    public byte[] getData() {
        return data;
    }
}
