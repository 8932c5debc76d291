package com.zallevo.mobile.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.nfc.AsyncDataConnection;

/**
 * Opens a connection to a lock over BLE for the duration of one command.
 */
public interface BleLockCommunicator {

    /**
     * Connects to the lock at the Bluetooth address, hands the connection to the function and
     * closes it once the function's promise has settled, whatever the outcome.
     */
    <T> Promise<T> executeCommandAsync(
            String bluetoothAddress,
            String physicalLockId,
            Func1<? super AsyncDataConnection, ? extends Promise<T>, ? extends Exception> commandFunc,
            CancellationToken cancellationToken);
}
