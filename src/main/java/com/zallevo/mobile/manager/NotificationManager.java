package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * Fetches what the backend has for the signed-in users.
 */
public interface NotificationManager {

    /**
     * Polls the backend with each user's current access token, stores the keys issued to the user,
     * deletes the revoked ones, then tells the key update observers.
     */
    Promise<Void> pollForNotificationsAsync(CancellationToken cancellationToken);
}
