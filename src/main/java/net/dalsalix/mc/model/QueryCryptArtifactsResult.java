package net.dalsalix.mc.model;

/**
 * The backend's answer to a key query: the user's current key for the lock, or null when the
 * user holds none.
 */
public class QueryCryptArtifactsResult {

    private final CryptArtifacts cryptArtifacts;

    public QueryCryptArtifactsResult(CryptArtifacts cryptArtifacts) {
        this.cryptArtifacts = cryptArtifacts;
    }

    public CryptArtifacts getCryptArtifacts() {
        return cryptArtifacts;
    }
}
