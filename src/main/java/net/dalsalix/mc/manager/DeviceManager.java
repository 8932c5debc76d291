/*
 * Exposes facts about the device the app runs on: client info, identifiers, name, locale, OS
 * versions, and protection and lock-screen state.
 */
package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.ClientInfo;

/**
 * Manages device specific features
 */
public interface DeviceManager {

    ClientInfo getClientInfo();

    String getDeviceId();

    String getDeviceName();

    String getLocale();

    String getOSBuildNumber();

    String getOsReleaseVersion();

    boolean isDeviceProtected();

    boolean isInLockScreen();
}
