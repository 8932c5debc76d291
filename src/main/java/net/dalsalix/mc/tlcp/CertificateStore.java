package net.dalsalix.mc.tlcp;

import net.dalsalix.mc.model.SymmetricKey;

public interface CertificateStore
{
    /**
     * Returns the key with the given key reference, or null if the store has none.
     */
    SymmetricKey readSymmetricKey(byte[] keyRef);
}
