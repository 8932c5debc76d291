package com.zallevo.mobile.auth;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * Supplies a new access token when the backend refuses the stored one.
 */
public interface TokenRefreshHandler {

    /**
     * Resolves with a new access token for the user, or fails if none can be had.
     */
    Promise<String> refreshAuthenticationAsync(String userId, CancellationToken cancellationToken);

    /**
     * Called when refreshAuthenticationAsync failed for the user.
     */
    void onRefreshFailed(String userId);
}
