package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.List;

/**
 * Signs users in and out and keeps them, with their access tokens, on the device.
 */
public interface UserManager {

    /**
     * Exchanges the id token at the backend for a user and resolves with the user id.
     */
    Promise<String> logInAsync(String idToken, CancellationToken cancellationToken);

    /**
     * Removes the user with its auth data and its keys.
     */
    Promise<Void> logOutAsync(String userId, CancellationToken cancellationToken);

    /**
     * The ids of the signed-in users.
     */
    List<String> getUsers();

    void updateAccessToken(String userId, String accessToken);
}
