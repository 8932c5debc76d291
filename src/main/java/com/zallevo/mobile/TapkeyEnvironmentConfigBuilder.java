package com.zallevo.mobile;

public class TapkeyEnvironmentConfigBuilder {

    /**
     * System property that overrides the default backend address.
     */
    public static final String BASE_URI_PROPERTY = "sdk.backend.baseUri";

    /**
     * The backend runs on this machine unless configured otherwise.
     */
    private static final String DEFAULT_BASE_URI = "http://127.0.0.1:8580";

    private String tenantId;
    private final String baseUri = System.getProperty(BASE_URI_PROPERTY, DEFAULT_BASE_URI);

    public TapkeyEnvironmentConfigBuilder setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public TapkeyEnvironmentConfig build() {
        return new TapkeyEnvironmentConfig(tenantId, baseUri);
    }
}
