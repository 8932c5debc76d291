/*
 * Keeps a user's lock keys in the key store, keyed first by the user's mobile id and then by the
 * lock's physical id. getLocalKeys, getCryptArtifactsFromCache, saveKey and deleteKey work only on
 * that store. queryNewOrRenewCryptArtifactsAsync asks the backend through requestAsync, which goes
 * through UserManagerImpl's authenticated path. Saving and deleting don't notify anyone; observers
 * hear of changes only when notifyKeysChanged is called. Every per-user method resolves the user
 * with UserManagerImpl.getUser, which throws for an id that isn't signed in.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.BoundLock;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.model.LockType;
import com.zallevo.mobile.model.Owner;
import com.zallevo.mobile.model.UserGrant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.storage.StorageProvider;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.GrantDto;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpResponse;
import net.dalsalix.mc.utils.AsyncObservable;
import net.dalsalix.mc.utils.AsyncObserverSubject;

/**
 * Keeps the keys in AppStorage: a user's keys under the user's mobile id, each by the physical
 * id of its lock and carrying its grant. Members that nothing in this app calls throw
 * UnsupportedOperationException.
 */
public class KeyManagerImpl implements InternalKeyManager {

    private final StorageProvider storage;
    private final UserManagerImpl userManager;
    private final String baseUri;
    /**
     * One subject per instance: getKeyUpdateObservable hands out its observable, and
     * notifyKeysChanged fires it.
     */
    private final AsyncObserverSubject<KeyChangedEvent> keyUpdateSubject = new AsyncObserverSubject<>();

    public KeyManagerImpl(StorageProvider storage, UserManagerImpl userManager, String baseUri) {
        this.storage = storage;
        this.userManager = userManager;
        this.baseUri = baseUri;
    }

    /**
     * Shared across the package, including by FirmwareManagerImpl. It form-encodes, so a space
     * becomes '+' and '&' becomes "%26". Java guarantees UTF-8 support, so the checked exception
     * is rethrown unchecked rather than declared.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a request below the backend's API under the user's access token.
     */
    Promise<HttpResponse> requestAsync(String userId, String method, String pathAndQuery, CancellationToken cancellationToken) {
        // The caller supplies the method, for example "GET", and a path starting with '/'. Adding
        // the token and a single retry after a 401 are left to executeAuthenticatedAsync.
        return Async.firstAsync(() -> userManager.executeAuthenticatedAsync(userId, new HttpRequest.Builder()
                .setMethod(method)
                .setUri(baseUri + "/api/v1" + pathAndQuery)
                .build(), cancellationToken));
    }

    @Override
    public List<KeyDetails> getLocalKeys(String userId) {
        List<KeyDetails> keys = new ArrayList<>();
        // Null entries from the store are skipped.
        for (CryptArtifacts artifacts : storage.getKeyStore().getAll2(userManager.getUser(userId).getMobileId())) {
            if (artifacts == null) {
                continue;
            }
            GrantDto grant = artifacts.getGrant();
            // A key stored without a grant is still listed, with a null UserGrant rather than
            // being dropped.
            UserGrant userGrant = grant == null ? null : new UserGrant(grant.getValidFrom(), grant.getValidBefore(),
                    new BoundLock(grant.getBoundLockTitle(), grant.getBoundLockPhysicalLockId()),
                    new Owner(grant.getOwnerName()));
            keys.add(new KeyDetails(artifacts.getGrantId(), artifacts.getValidBefore(), artifacts.getRenewableFrom(),
                    artifacts.getAutoRenewalScheduledAt(), artifacts.getAutorenewedBefore(), userGrant));
        }
        return keys;
    }

    @Override
    public AsyncObservable<KeyChangedEvent> getKeyUpdateObservable() {
        return keyUpdateSubject.getObservable();
    }

    /**
     * Tells the key update observers that the stored keys changed.
     */
    Promise<Void> notifyKeysChanged() {
        // This class never calls it itself; callers such as the notification poll make their
        // changes first and then notify once.
        return keyUpdateSubject.invoke(new KeyChangedEvent());
    }

    /**
     * Stores the user's key for its lock, replacing the previous one.
     */
    void saveKey(InternalUser user, CryptArtifacts artifacts) {
        // The entry is keyed by the lock id the artifacts carry, so a new key for the same lock
        // overwrites the old one. Each user thus holds at most one key per lock.
        storage.getKeyStore().put(user.getMobileId(), artifacts.getLockId(), artifacts);
    }

    @Override
    public Promise<Void> updatePushRecordsAsync(String userId, String deviceId, String registrationToken, CancellationToken cancellationToken) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Promise<Void> refreshRclAsync(String userId, String deviceId, String lockId, CancellationToken cancellationToken) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Promise<QueryCryptArtifactsResult> queryNewOrRenewCryptArtifactsAsync(String userId, String deviceId, String lockId, Long sequenceNumber, Date dateForQuery, CancellationToken cancellationToken) {
        // Numbers need no encoding, and the date is sent as epoch milliseconds. Example: lockId
        // "L1", deviceId "D", sequenceNumber 5 and a date of 1000 ms give
        // "/keys?lockId=L1&deviceId=D&sequenceNumber=5&date=1000".
        StringBuilder query = new StringBuilder("/keys?lockId=").append(encode(lockId))
                .append("&deviceId=").append(encode(deviceId));
        if (sequenceNumber != null) {
            query.append("&sequenceNumber=").append(sequenceNumber);
        }
        if (dateForQuery != null) {
            query.append("&date=").append(dateForQuery.getTime());
        }
        return requestAsync(userId, "GET", query.toString(), cancellationToken)
                .continueOnUi(response -> {
                    // 404: the user holds no key for this lock.
                    if (response.getStatusCode() == 404) {
                        // This check has to come before readJson, which would throw for a 404.
                        // Other non-2xx answers still fail the promise.
                        return new QueryCryptArtifactsResult(null);
                    }
                    CryptArtifacts artifacts = UserManagerImpl.readJson(response, CryptArtifacts.class);
                    return new QueryCryptArtifactsResult(artifacts);
                });
    }

    @Override
    public CryptArtifacts getCryptArtifactsFromCache(InternalUser user, String lockId) {
        // Null when the user has no key stored for this lock, a case deleteKey checks for.
        return storage.getKeyStore().get(user.getMobileId(), lockId);
    }

    @Override
    public CryptArtifacts getCryptArtifactsForMobile(String mobileId, String keyId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LockType getLockTypeFromKeyGrant(byte[] keyGrant) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLockTypeIdFromKeyGrants(byte[] keyGrants) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean deleteKey(String keyId, String physicalLockId, String userId) {
        InternalUser user = userManager.getUser(userId);
        CryptArtifacts artifacts = getCryptArtifactsFromCache(user, physicalLockId);
        // A null keyId deletes whatever key is stored for the lock. A given keyId deletes only on
        // a match, so a revocation naming an older key leaves a newer key for that lock in place.
        // The method returns false when nothing was removed.
        if (artifacts == null || (keyId != null && !keyId.equals(artifacts.getKeyId()))) {
            return false;
        }
        storage.getKeyStore().remove(user.getMobileId(), physicalLockId);
        return true;
    }

    @Override
    public void expireKeysSoftly() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deletePushPackages(String deviceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveCryptArtifactsForDevice(String deviceToken, CryptArtifacts response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<PushPackage> getPushPackages(String deviceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CryptArtifacts getCryptArtifactsForDevice(String deviceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteCryptArtifactsForDevice(String deviceId) {
        throw new UnsupportedOperationException();
    }
}
