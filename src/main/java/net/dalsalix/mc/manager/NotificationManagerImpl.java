/*
 * Polls the backend for notifications once per signed-in user, one user after another. For each
 * user it fetches and stores every key the answer lists as issued, then deletes every key it lists
 * as revoked. All steps are chained on one promise, so each request starts only after the previous
 * step finishes. After all users are done, key observers are notified exactly once.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.NotificationManager;

import java.util.Date;
import java.util.List;

import app.storage.StorageProvider;
import net.dalsalix.mc.model.InternalUser;

/**
 * Polls the backend for each signed-in user: the backend names the locks it issued the user keys
 * for and the keys it revoked; the issued keys are fetched and stored, the revoked ones deleted.
 */
public class NotificationManagerImpl implements NotificationManager {

    private final StorageProvider storage;
    private final KeyManagerImpl keyManager;

    public NotificationManagerImpl(StorageProvider storage, KeyManagerImpl keyManager) {
        this.storage = storage;
        this.keyManager = keyManager;
    }

    @Override
    public Promise<Void> pollForNotificationsAsync(CancellationToken cancellationToken) {
        // Starting from an already resolved promise lets the loop chain users one after another.
        // With no users, only the final notification runs.
        Promise<Void> poll = Async.PromiseFromResult(null);
        // All users sit under the outer key "", the same key UserManagerImpl uses.
        for (InternalUser user : storage.getUserStore().getAll2("")) {
            if (user != null) {
                poll = poll.continueAsyncOnUi(v -> pollUserAsync(user, cancellationToken));
            }
        }
        // This runs once per poll, even if no key changed.
        return poll.continueAsyncOnUi(v -> keyManager.notifyKeysChanged());
    }

    private Promise<Void> pollUserAsync(InternalUser user, CancellationToken cancellationToken) {
        return keyManager.requestAsync(user.getId(), "GET", "/notifications", cancellationToken)
                .continueAsyncOnUi(response -> {
                    // A non-2xx answer makes readJson throw. An empty body decodes to null, which
                    // is treated as nothing to do.
                    Notifications notifications = UserManagerImpl.readJson(response, Notifications.class);
                    Promise<Void> done = Async.PromiseFromResult(null);
                    if (notifications == null) {
                        return done;
                    }
                    if (notifications.issuedKeys != null) {
                        for (KeyRef issued : notifications.issuedKeys) {
                            // Issued keys are fetched one at a time, in the order the backend
                            // listed them.
                            done = done.continueAsyncOnUi(v -> fetchKeyAsync(user, issued.lockId, cancellationToken));
                        }
                    }
                    if (notifications.revokedKeys != null) {
                        // Revocations run after all the fetches, in a single step, and deleteKey's
                        // result is ignored.
                        done = done.continueOnUi(v -> {
                            for (KeyRef revoked : notifications.revokedKeys) {
                                keyManager.deleteKey(revoked.keyId, revoked.lockId, user.getId());
                            }
                            return null;
                        });
                    }
                    return done;
                });
    }

    private Promise<Void> fetchKeyAsync(InternalUser user, String lockId, CancellationToken cancellationToken) {
        // The user's mobile id serves as the device id, with no sequence number and the current
        // time as the query date.
        return keyManager.queryNewOrRenewCryptArtifactsAsync(user.getId(), user.getMobileId(), lockId, null, new Date(), cancellationToken)
                .continueOnUi(result -> {
                    if (result.getCryptArtifacts() != null) {
                        keyManager.saveKey(user, result.getCryptArtifacts());
                    } else {
                        // The backend says the user holds no key for this lock, so any stored key
                        // for it is removed whatever its id.
                        keyManager.deleteKey(null, lockId, user.getId());
                    }
                    return null;
                });
    }

    /**
     * The poll's answer: {"issuedKeys": [{"lockId"}], "revokedKeys": [{"keyId", "lockId"}]}.
     */
    private static class Notifications {
        List<KeyRef> issuedKeys;
        List<KeyRef> revokedKeys;
    }

    private static class KeyRef {
        String keyId;
        String lockId;
    }
}
