package com.zallevo.mobile;

/**
 * Where the SDK finds its backend, and as which tenant it signs in.
 */
public class TapkeyEnvironmentConfig {

    private final String tenantId;
    private final String baseUri;

    TapkeyEnvironmentConfig(String tenantId, String baseUri) {
        this.tenantId = tenantId;
        this.baseUri = baseUri;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getBaseUri() {
        return baseUri;
    }
}
