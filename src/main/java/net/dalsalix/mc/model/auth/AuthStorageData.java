package net.dalsalix.mc.model.auth;

/**
 * The sign-in token kept per mobile id in the auth store.
 */
public class AuthStorageData {

    private String token;

    public AuthStorageData(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
