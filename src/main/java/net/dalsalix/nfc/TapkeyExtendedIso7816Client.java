/*
 * Adds an optional custom WTX exchange on top of the ISO 7816 client. When customWtx is requested,
 * connect sends a fixed probe command and enables the feature if the reply starts with 90 00.
 * While enabled, every command reply equal to TapkeyApduContstants.WTX_RequestWtxResponse is
 * answered with WTX_RESPONSE_APDU, repeating until some other reply arrives, which is returned.
 */
package net.dalsalix.nfc;

import java.io.IOException;
import java.util.Arrays;

public class TapkeyExtendedIso7816Client extends Iso7816Client {

    private static final byte[] WTX_POSSIBLE_APDU = new byte[] {
            0x74, 0x50, 0x00, 0x00
    };

    private static final byte[] WTX_RESPONSE_APDU = new byte[] {
            0x74, 0x51, 0x00, 0x00
    };


    /**
     * Set by connect; transceive reads it, so connect must run before any command is sent.
     */
    public Boolean customWtxEnabled = null;
    
    public final boolean customWtx;

    public TapkeyExtendedIso7816Client(IsoDepConnection tag, boolean customWtx) {
        super(tag);
        this.customWtx = customWtx;
    }

    @Override
    public void connect() throws IOException {
        super.connect();
        try {
            if(customWtx) {
                // Probe whether the card supports custom WTX.
                byte[] wtxPossibleResponse = super.transceive(WTX_POSSIBLE_APDU);

                // Only the first two bytes of the probe reply are compared.
                customWtxEnabled = wtxPossibleResponse[0] == (byte)0x90 && wtxPossibleResponse[1] == 0x00;
            }
            else {
                customWtxEnabled = false;
            }
        }
        catch(IOException ex) {
            // A failed probe closes the connection before rethrowing, so a failed connect never
            // leaves it open.
            super.close();
            throw ex;
        }
        catch(RuntimeException ex) {
            super.close();
            throw ex;
        }
    }

    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        byte[] response = super.transceive(data);
        if(customWtxEnabled) {
            // Loops as long as the card keeps answering with the WTX request.
            while(Arrays.equals(response, TapkeyApduContstants.WTX_RequestWtxResponse)) {
                response = super.transceive(WTX_RESPONSE_APDU);
            }
        }
        return response;
    }
}
