// Stand-in for the secret each lock shares with the backend (a lock's factory-set key material).
// The one place where each stand-in lock's secret is configured: the backend stand-in issues keys
// for exactly these locks, and the lock stand-in checks the keys it is shown with the same secret.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.dalsalix.mc.utils.Base64;

public final class LockSecrets {

    /** The lock id (as the lock advertises it) of the first stand-in lock. */
    public static final byte[] LOCK_ID_1 = {(byte) 0xC1, 0x00, 0x00, 0x01, 0x10, 0x20, 0x30, 0x41};
    /** The lock id of the second stand-in lock. */
    public static final byte[] LOCK_ID_2 = {(byte) 0xC1, 0x00, 0x00, 0x02, 0x10, 0x20, 0x30, 0x42};

    /** physical lock id -> the secret that lock shares with the backend. */
    private static final Map<String, byte[]> SECRETS = new LinkedHashMap<>();

    static {
        SECRETS.put(physicalLockId(LOCK_ID_1), "stand-in lock 1 secret".getBytes(StandardCharsets.UTF_8));
        SECRETS.put(physicalLockId(LOCK_ID_2), "stand-in lock 2 secret".getBytes(StandardCharsets.UTF_8));
    }

    private LockSecrets() {
    }

    /** The physical lock id of a lock id: standard padded Base64, as the SDK makes it. */
    public static String physicalLockId(byte[] lockId) {
        return Base64.encodeToString(lockId);
    }

    /** The physical lock ids of the locks the backend knows, in a fixed order. */
    public static Set<String> physicalLockIds() {
        return Collections.unmodifiableSet(SECRETS.keySet());
    }

    /**
     * The AES-128 key of a user's key for the lock: the first 16 bytes of
     * HmacSHA256(lock secret, key reference). The backend issues it; the lock re-derives it from
     * the key reference it is shown, so a forged or altered key reference yields another key.
     */
    public static byte[] userKey(String physicalLockId, byte[] keyReference) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRETS.get(physicalLockId), "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(keyReference), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
