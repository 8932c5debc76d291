package com.briritra.tapkeywrapperlib;

/**
 * The identity the app signed in with; its id token is exchanged at the backend for a user.
 */
public class UserIdentity {

    private final String idToken;

    public UserIdentity(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
