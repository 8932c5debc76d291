/*
 * Extends KeyManager with internal operations: server calls for push tokens, revocation lists and
 * new or renewed crypt artifacts, and cached artifact lookups by user and lock, by mobile and key,
 * or by device. It also derives lock types from key grant bytes, deletes keys, expires keys
 * softly, and keeps device-scoped push packages and artifacts.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.model.LockType;

import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;

public interface InternalKeyManager extends KeyManager {
    /**
     * Updates <b>and saves</b> the registration token for push notifications for the given user at the server
     */
    Promise<Void> updatePushRecordsAsync(String userId, String deviceId, String registrationToken, CancellationToken cancellationToken);

    /**
     * Refresh the revocation list for the given lock
     */
    Promise<Void> refreshRclAsync(String userId, String deviceId, String lockId, CancellationToken cancellationToken);

    /**
     * sequenceNumber is a boxed Long, so callers may pass null, and dateForQuery is passed along
     * with the query.
     */
    Promise<QueryCryptArtifactsResult> queryNewOrRenewCryptArtifactsAsync(String userId, String deviceId, String lockId, Long sequenceNumber, Date dateForQuery, CancellationToken cancellationToken);

    CryptArtifacts getCryptArtifactsFromCache(InternalUser user, String lockId);

    CryptArtifacts getCryptArtifactsForMobile(String mobileId, String keyId);

    LockType getLockTypeFromKeyGrant(byte[] keyGrant);

    String getLockTypeIdFromKeyGrants(byte[] keyGrants);

    /**
     * The boolean result reports the outcome of deleting the key identified by key, physical lock
     * and user.
     */
    boolean deleteKey(String keyId, String physicalLockId, String userId);
    /**
     * expires all keys that do not have a cached CryptArtifacts object.
     */
    void expireKeysSoftly();

    /**
     * This group keys push packages and crypt artifacts by device id, separately from the per-user
     * caches.
     */
    void deletePushPackages(String deviceId);
    void saveCryptArtifactsForDevice(String deviceToken, CryptArtifacts response);
    List<PushPackage> getPushPackages(String deviceId);
    CryptArtifacts getCryptArtifactsForDevice(String deviceId);
    void deleteCryptArtifactsForDevice(String deviceId);
}
