/*
 * Holds the client's platform, platform version, package id, SDK version code, client version and
 * framework. All are set once in the constructor and read back through getters.
 */
package net.dalsalix.mc.model;

/**
 * Describes this client to the backend.
 */
public class ClientInfo {

    private final String platform;
    private final String platformVersion;
    private final String packageId;
    private final int sdkVersionCode;
    private final String clientVersion;
    private final String framework;

    /**
     * Nothing is checked here; null strings are stored as given.
     */
    public ClientInfo(String platform, String platformVersion, String packageId, int sdkVersionCode, String clientVersion, String framework) {
        this.platform = platform;
        this.platformVersion = platformVersion;
        this.packageId = packageId;
        this.sdkVersionCode = sdkVersionCode;
        this.clientVersion = clientVersion;
        this.framework = framework;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getPackageId() {
        return packageId;
    }

    public int getSdkVersionCode() {
        return sdkVersionCode;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getFramework() {
        return framework;
    }
}
