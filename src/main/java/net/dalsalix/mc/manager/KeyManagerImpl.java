package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.BoundLock;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.model.LockType;
import com.zallevo.mobile.model.Owner;
import com.zallevo.mobile.model.UserGrant;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.storage.StorageProvider;
import app.storage.Store;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.GrantDto;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpResponse;
import net.dalsalix.mc.tlcp.codec.DataReader;
import net.dalsalix.mc.utils.AsyncObservable;
import net.dalsalix.mc.utils.AsyncObserverSubject;

/**
 * Keeps the keys in AppStorage: a user's keys under the user's mobile id, each by the physical
 * id of its lock and carrying its grant; a device's own artifacts and push packages at the root,
 * by device id.
 */
public class KeyManagerImpl implements InternalKeyManager {

    private final StorageProvider storage;
    private final UserManagerImpl userManager;
    private final String baseUri;
    private final AsyncObserverSubject<KeyChangedEvent> keyUpdateSubject = new AsyncObserverSubject<>();

    public KeyManagerImpl(StorageProvider storage, UserManagerImpl userManager, String baseUri) {
        this.storage = storage;
        this.userManager = userManager;
        this.baseUri = baseUri;
    }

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
        return Async.firstAsync(() -> userManager.executeAuthenticatedAsync(userId, new HttpRequest.Builder()
                .setMethod(method)
                .setUri(baseUri + "/api/v1" + pathAndQuery)
                .build(), cancellationToken));
    }

    @Override
    public List<KeyDetails> getLocalKeys(String userId) {
        List<KeyDetails> keys = new ArrayList<>();
        for (CryptArtifacts artifacts : storage.getKeyStore().getAll2(userManager.getUser(userId).getMobileId())) {
            if (artifacts == null) {
                continue;
            }
            GrantDto grant = artifacts.getGrant();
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
        return keyUpdateSubject.invoke(new KeyChangedEvent());
    }

    /**
     * Stores the user's key for its lock, replacing the previous one.
     */
    void saveKey(InternalUser user, CryptArtifacts artifacts) {
        storage.getKeyStore().put(user.getMobileId(), artifacts.getLockId(), artifacts);
    }

    @Override
    public Promise<Void> updatePushRecordsAsync(String userId, String deviceId, String registrationToken, CancellationToken cancellationToken) {
        return requestAsync(userId, "PUT", "/devices/" + encode(deviceId) + "/pushRecord?registrationToken=" + encode(registrationToken),
                        cancellationToken)
                .continueOnUi(response -> {
                    UserManagerImpl.readJson(response, Object.class);
                    return null;
                });
    }

    @Override
    public Promise<Void> refreshRclAsync(String userId, String deviceId, String lockId, CancellationToken cancellationToken) {
        return requestAsync(userId, "GET", "/rcl?lockId=" + encode(lockId) + "&deviceId=" + encode(deviceId), cancellationToken)
                .continueOnUi(response -> {
                    PushPackage.List fresh = UserManagerImpl.readJson(response, PushPackage.List.class);
                    // The lock's packages are replaced by the fresh list; other locks' stay.
                    PushPackage.List packages = new PushPackage.List();
                    for (PushPackage pushPackage : getPushPackages(deviceId)) {
                        if (!lockId.equals(pushPackage.getPhysicalLockId())) {
                            packages.add(pushPackage);
                        }
                    }
                    if (fresh != null) {
                        packages.addAll(fresh);
                    }
                    storage.getPushPackageStore().put("", deviceId, packages);
                    return null;
                });
    }

    @Override
    public Promise<QueryCryptArtifactsResult> queryNewOrRenewCryptArtifactsAsync(String userId, String deviceId, String lockId, Long sequenceNumber, Date dateForQuery, CancellationToken cancellationToken) {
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
                        return new QueryCryptArtifactsResult(null);
                    }
                    CryptArtifacts artifacts = UserManagerImpl.readJson(response, CryptArtifacts.class);
                    return new QueryCryptArtifactsResult(artifacts);
                });
    }

    @Override
    public CryptArtifacts getCryptArtifactsFromCache(InternalUser userId, String lockId) {
        return storage.getKeyStore().get(userId.getMobileId(), lockId);
    }

    @Override
    public CryptArtifacts getCryptArtifactsForMobile(String mobileId, String keyId) {
        for (CryptArtifacts artifacts : storage.getKeyStore().getAll2(mobileId)) {
            if (artifacts != null && keyId.equals(artifacts.getKeyId())) {
                return artifacts;
            }
        }
        return null;
    }

    /**
     * A key grant starts with the id of the lock type, in UTF-8 after its one-byte length.
     */
    @Override
    public LockType getLockTypeFromKeyGrant(byte[] keyGrant) {
        return new LockType(getLockTypeIdFromKeyGrants(keyGrant));
    }

    @Override
    public String getLockTypeIdFromKeyGrants(byte[] keyGrants) {
        try {
            byte[] id = new DataReader(new ByteArrayInputStream(keyGrants)).readByteLengthPrefixed();
            return new String(id, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("Malformed key grant", e);
        }
    }

    @Override
    public boolean deleteKey(String keyId, String physicalLockId, String userId) {
        InternalUser user = userManager.getUser(userId);
        CryptArtifacts artifacts = getCryptArtifactsFromCache(user, physicalLockId);
        if (artifacts == null || (keyId != null && !keyId.equals(artifacts.getKeyId()))) {
            return false;
        }
        storage.getKeyStore().remove(user.getMobileId(), physicalLockId);
        return true;
    }

    /**
     * Drops each user's stored grants that no stored key carries any more.
     */
    @Override
    public void expireKeysSoftly() {
        for (InternalUser user : storage.getUserStore().getAll2("")) {
            Set<String> grantIds = new HashSet<>();
            for (CryptArtifacts artifacts : storage.getKeyStore().getAll2(user.getMobileId())) {
                if (artifacts != null && artifacts.getGrantId() != null) {
                    grantIds.add(artifacts.getGrantId());
                }
            }
            Store<GrantDto> grantStore = storage.getGrantStore();
            for (String grantId : grantStore.getKeys(user.getId())) {
                if (!grantIds.contains(grantId)) {
                    grantStore.remove(user.getId(), grantId);
                }
            }
        }
    }

    @Override
    public void deletePushPackages(String deviceId) {
        storage.getPushPackageStore().remove("", deviceId);
    }

    @Override
    public void saveCryptArtifactsForDevice(String toConfirmCurrentDeviceToken, CryptArtifacts response) {
        storage.getKeyStore().put("", toConfirmCurrentDeviceToken, response);
    }

    @Override
    public List<PushPackage> getPushPackages(String deviceId) {
        PushPackage.List packages = storage.getPushPackageStore().get("", deviceId);
        return packages == null ? Collections.<PushPackage>emptyList() : packages;
    }

    @Override
    public CryptArtifacts getCryptArtifactsForDevice(String deviceId) {
        return storage.getKeyStore().get("", deviceId);
    }

    @Override
    public void deleteCryptArtifactsForDevice(String deviceId) {
        storage.getKeyStore().remove("", deviceId);
    }
}
