/*
 * Signs users in with an identity token, storing each user and its access token under the user's
 * mobile id; signing out clears that user's keys, grants, token and user record.
 * executeAuthenticatedAsync is the path the other managers use for backend calls. It attaches the
 * stored token as a bearer header and, on a 401, refreshes the token once through the refresh
 * handler and retries. readJson is the shared decoder that turns non-2xx answers into TkException.
 * Users and tokens are stored under the outer key "", and lookups by user id scan all stored
 * users.
 */
package net.dalsalix.mc.manager;

import com.google.gson.JsonObject;
import com.zallevo.mobile.TapkeyEnvironmentConfig;
import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.UserManager;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.storage.StorageProvider;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.auth.AuthStorageData;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpResponse;
import net.dalsalix.mc.utils.Log;

/**
 * Keeps the signed-in users in the user store under their mobile id, and their access tokens in
 * the auth store under the same key. Keys are stored per mobile id, grants per user id.
 */
public class UserManagerImpl implements UserManager {

    private static final String TAG = "UserManagerImpl";

    private final StorageProvider storage;
    private final AsyncHttpRequestExecutor httpExecutor;
    private final TapkeyEnvironmentConfig config;
    private final TokenRefreshHandler tokenRefreshHandler;

    public UserManagerImpl(StorageProvider storage, AsyncHttpRequestExecutor httpExecutor,
                           TapkeyEnvironmentConfig config, TokenRefreshHandler tokenRefreshHandler) {
        this.storage = storage;
        this.httpExecutor = httpExecutor;
        this.config = config;
        this.tokenRefreshHandler = tokenRefreshHandler;
    }

    /**
     * The login answer, filled by Gson by field name.
     */
    private static class LoginResult {
        String userId;
        String identifier;
        String mobileId;
        String accessToken;
    }

    @Override
    public Promise<String> logInAsync(String idToken, CancellationToken cancellationToken) {
        // The body is {"idToken": ..., "tenantId": ...}, with the tenant taken from the
        // environment config.
        JsonObject body = new JsonObject();
        body.addProperty("idToken", idToken);
        body.addProperty("tenantId", config.getTenantId());
        HttpRequest request = new HttpRequest.Builder()
                .setMethod("POST")
                .setUri(config.getBaseUri() + "/api/v1/auth/login")
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString().getBytes(StandardCharsets.UTF_8))
                .build();

        // readJson throws on a non-2xx answer, so a failed login stores nothing.
        return httpExecutor.executeAsync(request, cancellationToken).continueOnUi(response -> {
            LoginResult result = readJson(response, LoginResult.class);
            InternalUser user = new InternalUser(result.mobileId, result.userId, result.identifier);
            // Signing in again with the same mobile id overwrites the earlier user and token.
            storage.getUserStore().put("", user.getMobileId(), user);
            storage.getAuthStore().put("", user.getMobileId(), new AuthStorageData(result.accessToken));
            Log.i(TAG, "User logged in.");
            return user.getId();
        });
    }

    @Override
    public Promise<Void> logOutAsync(String userId, CancellationToken cancellationToken) {
        return Async.first(() -> {
            // getUser throws for an unknown id, before anything is removed.
            InternalUser user = getUser(userId);
            // Keys are stored per mobile id and grants per user id, so each store is cleared under
            // its own key.
            storage.getKeyStore().clear(user.getMobileId());
            storage.getGrantStore().clear(user.getId());
            storage.getAuthStore().remove("", user.getMobileId());
            storage.getUserStore().remove("", user.getMobileId());
            Log.i(TAG, "User logged out.");
            return null;
        });
    }

    @Override
    public List<String> getUsers() {
        List<String> userIds = new ArrayList<>();
        // Null entries from the store are skipped.
        for (InternalUser user : storage.getUserStore().getAll2("")) {
            if (user != null) {
                userIds.add(user.getId());
            }
        }
        return userIds;
    }

    @Override
    public void updateAccessToken(String userId, String accessToken) {
        // Replaces the stored token. It throws if no user with this id is signed in.
        storage.getAuthStore().put("", getUser(userId).getMobileId(), new AuthStorageData(accessToken));
    }

    /**
     * The signed-in user with this id; throws if there is none.
     */
    public InternalUser getUser(String userId) {
        // A linear scan over all users that returns the first match.
        for (InternalUser user : storage.getUserStore().getAll2("")) {
            if (user != null && user.getId().equals(userId)) {
                return user;
            }
        }
        throw new IllegalArgumentException("No user logged in with id " + userId);
    }

    /**
     * Sends the request with the user's access token. If the backend refuses the token (401), the
     * token refresh handler is asked for a new one, which is stored and the request sent once
     * more with it; if the refresh fails, the handler's onRefreshFailed is called and the promise
     * fails. Any other answer resolves the promise.
     */
    public Promise<HttpResponse> executeAuthenticatedAsync(String userId, HttpRequest request, CancellationToken cancellationToken) {
        String mobileId = getUser(userId).getMobileId();
        AuthStorageData auth = storage.getAuthStore().get("", mobileId);
        // Null when no auth record is stored for this mobile id.
        String accessToken = auth == null ? null : auth.getToken();

        return executeWithTokenAsync(request, accessToken, cancellationToken).continueAsyncOnUi(response -> {
            // Only a 401 starts a refresh; every other status, errors included, goes back to the
            // caller unchanged.
            if (response.getStatusCode() != 401) {
                return Async.PromiseFromResult(response);
            }
            Log.i(TAG, "Access token refused, refreshing it.");
            return tokenRefreshHandler.refreshAuthenticationAsync(userId, cancellationToken)
                    .catchOnUi(e -> {
                        // The handler is told about the failure, and rethrowing keeps the returned
                        // promise failed.
                        tokenRefreshHandler.onRefreshFailed(userId);
                        throw e;
                    })
                    .continueAsyncOnUi(newToken -> {
                        // The new token is stored before the retry, so later calls use it too. The
                        // retry's answer is returned as it is, even another 401, so there is at
                        // most one refresh per call.
                        updateAccessToken(userId, newToken);
                        return executeWithTokenAsync(request, newToken, cancellationToken);
                    });
        });
    }

    private Promise<HttpResponse> executeWithTokenAsync(HttpRequest request, String accessToken, CancellationToken cancellationToken) {
        // The caller's request is copied through the builder with an Authorization header added.
        HttpRequest authorized = new HttpRequest.Builder(request)
                .setHeader("Authorization", "Bearer " + accessToken)
                .build();
        return httpExecutor.executeAsync(authorized, cancellationToken);
    }

    /**
     * The JSON body of a successful (2xx) answer; any other answer throws a TkException with the
     * error the backend described.
     */
    public static <T> T readJson(HttpResponse response, Class<T> type) {
        // The body is decoded before the status is checked because error bodies are parsed as
        // well.
        String text = new String(response.getBody(), StandardCharsets.UTF_8);
        int status = response.getStatusCode();
        if (status >= 200 && status < 300) {
            return GsonUtils.getInstance().fromJson(text, type);
        }
        TkErrorDescriptor error = null;
        // Error bodies may not be JSON, so a parse failure here is ignored and the fallback below
        // applies.
        try {
            error = GsonUtils.getInstance().fromJson(text, TkErrorDescriptor.class);
        } catch (RuntimeException ignored) {
        }
        if (error == null || error.getErrorCode() == null) {
            // Example: a 500 answer with an HTML body becomes ("HttpError", "HTTP status 500").
            error = new TkErrorDescriptor("HttpError", "HTTP status " + status, null);
        }
        throw new TkException(error);
    }
}
