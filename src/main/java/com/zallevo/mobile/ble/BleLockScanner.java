package com.zallevo.mobile.ble;

import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.List;
import java.util.Map;

/**
 * Scans for nearby locks and keeps the recent sightings. Physical lock ids are the Base64 form of
 * the lock ids read from advertising.
 */
public interface BleLockScanner {

    /**
     * The sighting with the strongest signal, or null.
     */
    BleLock getLock(String physicalLockId);

    /**
     * All sightings of the lock, strongest signal first.
     */
    List<BleLock> getLocks(String physicalLockId);

    boolean isLockNearby(String physicalLockId);

    /**
     * @deprecated use {@link #getLock(String)} with the physical lock id.
     */
    @Deprecated
    BleLock getLock(byte[] lockId);

    List<BleLock> getLocks(byte[] lockId);

    boolean isLockNearby(String physicalLockId, int minimumRssi);

    /**
     * The current sightings keyed by Bluetooth address.
     */
    Map<String, BleLock> getLocks();

    /**
     * @deprecated use {@link #isLockNearby(String)} with the physical lock id.
     */
    @Deprecated
    boolean isLockNearby(byte[] lockId);

    /**
     * @deprecated use {@link #isLockNearby(String, int)} with the physical lock id.
     */
    @Deprecated
    boolean isLockNearby(byte[] lockId, int minimumRssi);

    /**
     * Fires with the current sightings whenever they change.
     */
    Observable<Map<String, BleLock>> getLocksChangedObservable();

    /**
     * Scans until the returned registration is closed.
     */
    ObserverRegistration startForegroundScan();
}
