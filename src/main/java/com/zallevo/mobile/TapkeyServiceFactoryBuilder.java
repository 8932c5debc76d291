/*
 * Gathers the environment config, the advertising format and the token refresh handler. build()
 * then creates one storage, one HTTP executor and one Bluetooth stack and shares each among the
 * services that use them. The key manager depends on the user manager, and both the notification
 * manager and the command protocol depend on the key manager, so build() constructs them in that
 * order. The setters only record values; nothing is checked before build().
 */
package com.zallevo.mobile;

import android.app.Application;

import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormat;
import com.zallevo.mobile.broadcast.PollingJobService;

import app.storage.AppStorage;
import net.dalsalix.mc.ble.AndroidBluetoothStack;
import net.dalsalix.mc.http.HttpExecutorBuilder;
import net.dalsalix.mc.manager.BleLockCommunicatorImpl;
import net.dalsalix.mc.manager.BleLockScannerImpl;
import net.dalsalix.mc.manager.CommandExecutionFacadeImpl;
import net.dalsalix.mc.manager.CommandProtocolManagerImpl;
import net.dalsalix.mc.manager.DeviceManagerImpl;
import net.dalsalix.mc.manager.FirmwareManagerImpl;
import net.dalsalix.mc.manager.KeyManagerImpl;
import net.dalsalix.mc.manager.NotificationManagerImpl;
import net.dalsalix.mc.manager.UserManagerImpl;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;

public class TapkeyServiceFactoryBuilder {

    private final Application application;
    private TapkeyEnvironmentConfig config;
    private TapkeyBleAdvertisingFormat advertisingFormat;
    private TokenRefreshHandler tokenRefreshHandler;

    public TapkeyServiceFactoryBuilder(Application application) {
        this.application = application;
    }

    public TapkeyServiceFactoryBuilder setConfig(TapkeyEnvironmentConfig config) {
        this.config = config;
        return this;
    }

    public TapkeyServiceFactoryBuilder setBluetoothAdvertisingFormat(TapkeyBleAdvertisingFormat advertisingFormat) {
        this.advertisingFormat = advertisingFormat;
        return this;
    }

    public TapkeyServiceFactoryBuilder setTokenRefreshHandler(TokenRefreshHandler tokenRefreshHandler) {
        this.tokenRefreshHandler = tokenRefreshHandler;
        return this;
    }

    /**
     * Creates the services and joins them. Storage is migrated to the current version first.
     */
    public TapkeyServiceFactory build() {
        TapkeyServiceFactory factory = new TapkeyServiceFactory();

        AppStorage storage = new AppStorage(application);
        // Migration runs before any manager receives the storage, so they all start from the
        // migrated data; null is passed for the MigrationListener.
        storage.migrate(null);

        DeviceManagerImpl deviceManager = new DeviceManagerImpl(application);
        // The executor carries the device's client info and is shared by the user manager and the
        // firmware manager.
        HttpExecutorBuilder httpExecutorBuilder = new HttpExecutorBuilder(deviceManager.getClientInfo());
        AsyncHttpRequestExecutor httpExecutor = httpExecutorBuilder.buildHttpRequestExecutor();

        UserManagerImpl userManager = new UserManagerImpl(storage, httpExecutor, config, tokenRefreshHandler);
        factory.userManager = userManager;

        // config must have been set, since build() dereferences it here; without setConfig this
        // throws NullPointerException.
        KeyManagerImpl keyManager = new KeyManagerImpl(storage, userManager, config.getBaseUri());
        factory.keyManager = keyManager;
        factory.notificationManager = new NotificationManagerImpl(storage, keyManager);
        factory.firmwareManager = new FirmwareManagerImpl(httpExecutor, config.getBaseUri());

        AndroidBluetoothStack bluetoothStack = new AndroidBluetoothStack(application);
        // Scanner and communicator share one Bluetooth stack and the same advertising format.
        factory.bleLockScanner = new BleLockScannerImpl(bluetoothStack, advertisingFormat);
        factory.bleLockCommunicator = new BleLockCommunicatorImpl(bluetoothStack, advertisingFormat);
        factory.commandExecutionFacade = new CommandExecutionFacadeImpl(new CommandProtocolManagerImpl(storage, keyManager));

        // Done last, after every field is assigned, so PollingJobService never receives a partly
        // filled factory.
        PollingJobService.setServiceFactory(factory);
        return factory;
    }
}
