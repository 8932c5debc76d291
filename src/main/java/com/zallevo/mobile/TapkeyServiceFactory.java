/*
 * Fields and constructor are package-private, so TapkeyServiceFactoryBuilder, in the same package,
 * assigns the services directly and outside code gets a factory only from it. The getters return
 * the fields as they are; any service not yet assigned reads null. build() also registers the
 * factory with PollingJobService, so the same service instances can be reached from there.
 */
package com.zallevo.mobile;

import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.manager.FirmwareManager;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.manager.NotificationManager;
import com.zallevo.mobile.manager.UserManager;

/**
 * Holds the SDK's services; TapkeyServiceFactoryBuilder.build() creates them and sets these fields.
 */
public class TapkeyServiceFactory {

    UserManager userManager;
    KeyManager keyManager;
    NotificationManager notificationManager;
    FirmwareManager firmwareManager;
    BleLockScanner bleLockScanner;
    BleLockCommunicator bleLockCommunicator;
    CommandExecutionFacade commandExecutionFacade;

    TapkeyServiceFactory() {
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public FirmwareManager getFirmwareManager() {
        return firmwareManager;
    }

    public BleLockScanner getBleLockScanner() {
        return bleLockScanner;
    }

    public BleLockCommunicator getBleLockCommunicator() {
        return bleLockCommunicator;
    }

    public CommandExecutionFacade getCommandExecutionFacade() {
        return commandExecutionFacade;
    }
}
