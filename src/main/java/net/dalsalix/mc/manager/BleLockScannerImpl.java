/*
 * Keeps a list of recently seen BLE locks, keyed by device address, in a map whose entries expire
 * after DefaultVisibilityMaxAge. startForegroundScan builds a scanner from the advertising
 * format's scan filters and wraps it in a callback normalizer. Each scan result goes to
 * discoveredBleDevice, which parses the advertising data into a lock id and stores a BleLock with
 * the current time and RSSI. Every query reads the expiring map, matches on the physical lock id
 * (the Base64 form of the raw id) and ranks matches by RSSI. Only one scan is current at a time,
 * and starting another closes the previous registration.
 */
package net.dalsalix.mc.manager;

import android.Manifest;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.ble.TapkeyAdvertisingData;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormat;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingParser;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.BleScannerCallbackTypeNormalizer;
import net.dalsalix.mc.ble.BluetoothStack;
import net.dalsalix.mc.ble.GenericScanResult;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.Base64;
import net.dalsalix.mc.utils.ExpiringMap;
import net.dalsalix.mc.utils.Log;

/**
 * For BLE based locks, saves the last encountered locks in a map
 * with their device address as key.
 */
public class BleLockScannerImpl implements BleLockScanner {
    private static final String TAG = BleLockScannerImpl.class.getSimpleName();
    /**
     * When set to true, discovery logs every advertisement it parses or rejects.
     */
    public static boolean DEBUG = false;

    private final BluetoothStack bluetoothStack;

    private final TapkeyBleAdvertisingFormat tapkeyAdvertisingFormat;

    /**
     * Holds the registration of the running scan, or null when no scan runs. The stop handle
     * returned by startForegroundScan checks it, so an old handle cannot stop a newer scan.
     */
    private ObserverRegistration currentScanRegistration;

    /**
     * The duration it takes until an entry in the visibility map expires.
     */
    private static final int DefaultVisibilityMaxAge = 10000;

    /**
     * Entries are keyed by device address rather than lock id, so one lock id can appear under
     * several addresses and getLocks(String) can return more than one sighting.
     */
    private final ExpiringMap<String, BleLock> expiringMap =
            new ExpiringMap<>(DefaultVisibilityMaxAge);

    /**
     * Sends the current snapshot to a new observer before registering it, so a subscriber starts
     * with the present state instead of waiting for the next change.
     */
    private final Observable<Map<String, BleLock>> locksChangedObservable = action -> {
        action.invoke(expiringMap.asMap());
        return expiringMap.getObservable().addObserver(action);
    };

    /**
     * Negating the comparison orders by descending RSSI, so the strongest signal comes first. For
     * example, -40 sorts before -70.
     */
    private static final Comparator<BleLock> BleLockRssiComparator =
            (lock1, lock2) -> -Integer.compare(lock1.getRssi(), lock2.getRssi());

    /**
     * Returns the sighting with the strongest signal, or null for a null id or when no entry
     * matches. Among matches, an entry that compares equal keeps the one found first.
     */
    @Override
    public BleLock getLock(String physicalLockId) {
        if (physicalLockId == null)
            return null;

        BleLock retLock = null;
        for (BleLock lock : getLocks().values()) {
            if (lock.getPhysicalLockId().equals(physicalLockId)) {
                // Worked case: retLock at -70 and lock at -40 gives -Integer.compare(-70, -40) =
                // 1, which is greater than 0, so the stronger lock replaces retLock.
                if (retLock == null || BleLockRssiComparator.compare(retLock, lock) > 0) {
                    retLock = lock;
                }
            }
        }

        return retLock;
    }

    @Override
    public List<BleLock> getLocks(String physicalLockId) {
        // A null id yields null, while an unmatched id yields an empty list.
        if (physicalLockId == null)
            return null;

        Map<String, BleLock> locksByAddress = getLocks();
        List<BleLock> foundLocks = new ArrayList<>(1);

        for (BleLock lock : locksByAddress.values()) {
            if (lock.getPhysicalLockId().equals(physicalLockId)) {
                foundLocks.add(lock);
            }
        }

        // Sorting with the RSSI comparator puts the strongest sighting at index 0.
        Collections.sort(foundLocks, BleLockRssiComparator);
        return foundLocks;
    }

    @Override
    public boolean isLockNearby(String physicalLockId) {
        // Integer.MIN_VALUE lets every RSSI pass the threshold, so only presence matters.
        return isLockNearby(physicalLockId, Integer.MIN_VALUE);
    }

    @Override
    @Deprecated
    public BleLock getLock(byte[] lockId) {
        // The raw id is Base64-encoded, which is the same form discovery stores as the physical
        // lock id, so the byte[] and String overloads match the same entries.
        return lockId == null ? null : getLock(Base64.encodeToString(lockId));
    }

    @Override
    public List<BleLock> getLocks(byte[] lockId) {
        return lockId == null ? null : getLocks(Base64.encodeToString(lockId));
    }

    @Override
    public boolean isLockNearby(String physicalLockId, int minimumRssi) {
        if (physicalLockId == null)
            return false;

        for (BleLock lock : getLocks().values()) {
            // The comparison is inclusive, so a sighting whose RSSI equals minimumRssi counts as
            // nearby.
            if (lock.getPhysicalLockId().equals(physicalLockId) && lock.getRssi() >= minimumRssi)
                return true;
        }

        return false;
    }

    @Override
    public Map<String, BleLock> getLocks() {
        return expiringMap.asMap();
    }

    @Override
    @Deprecated
    public boolean isLockNearby(byte[] lockId) {
        return isLockNearby(lockId, Integer.MIN_VALUE);
    }

    @Override
    @Deprecated
    public boolean isLockNearby(byte[] lockId, int minimumRssi) {
        return lockId != null && isLockNearby(Base64.encodeToString(lockId), minimumRssi);
    }

    public BleLockScannerImpl(
            BluetoothStack bluetoothStack,
            TapkeyBleAdvertisingFormat tapkeyAdvertisingFormat) {
        this.bluetoothStack = bluetoothStack;
        this.tapkeyAdvertisingFormat = tapkeyAdvertisingFormat;
    }

    /**
     * Cached parser: it is refreshed at each scan start and fetched lazily in discovery if it is
     * still null.
     */
    private TapkeyBleAdvertisingParser currentAdvertisingParser;

    private void discoveredBleDevice(GenericScanResult scanResult) {

        try {
            final String deviceMac = scanResult.getAddress();
            final int rssi = scanResult.getRssi();
            final byte[] advertisingData = scanResult.getAdvertisingData();

            // A result without advertising data has nothing to parse and is dropped without
            // logging.
            if (advertisingData == null)
                return;

            // Fetches a parser only when none is cached. If the format returns none, the result is
            // dropped and the next result tries again.
            if ((currentAdvertisingParser == null) &&
                    ((currentAdvertisingParser =
                            tapkeyAdvertisingFormat.getAdvertisingParser()) == null)) {
                return;
            }

            final TapkeyAdvertisingData tapkeyAdvertisingData =
                    currentAdvertisingParser.parseAdvertisingData(advertisingData);

            final byte[] lockId =
                    tapkeyAdvertisingData == null ? null : tapkeyAdvertisingData.getLockId();

            // Devices whose advertising does not parse, or that carry no lock id, are not locks of
            // this format and are skipped.
            if (lockId == null) {
                if (DEBUG) {
                    Log.d(TAG, "Discovered Device was not a TapkeyLock!");
                }
                return;
            }

            if (DEBUG) {
                Log.d(TAG, "Discovered Tapkey device with lockId: " + CodecUtils.toHex(lockId) + ", RSSI:"
                        + rssi);
            }

            // The physical lock id is the Base64 of the raw lock id, and the timestamp records
            // when the device was discovered.
            final BleLock lock = new BleLock(
                    lockId,
                    Base64.encodeToString(lockId),
                    deviceMac,
                    new Date(),
                    rssi);

            // Storing by device address means a newer sighting from the same address takes the
            // place of the older one.
            expiringMap.put(deviceMac, lock);
        } catch (Exception ex) {
            // Any failure while parsing or storing is logged at info level and only that result is
            // lost, so one bad advertisement does not break the scan callback.
            Log.i(TAG, "Couldn't handle BLE advertising.", ex);
        }
    }

    @Override
    public Observable<Map<String, BleLock>> getLocksChangedObservable() {
        return locksChangedObservable;
    }


    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    @Override
    public ObserverRegistration startForegroundScan() {
        if (DEBUG) Log.d(TAG, "start foreground scanning");

        // Closes any earlier scan first, so two scans never feed the map at the same time.
        if (currentScanRegistration != null) {
            currentScanRegistration.close();
            currentScanRegistration = null;
        }

        BleScanner scanner = bluetoothStack.buildBleScanner(tapkeyAdvertisingFormat.getScanFilters());

        // Returns a no-op registration so callers can always close what they get back;
        // currentScanRegistration stays null.
        if (scanner == null) {
            Log.e(TAG, "Can't start scanning. bluetooth adapter was null or not enabled");
            return () -> {
            };
        }

        scanner = new BleScannerCallbackTypeNormalizer(scanner);
        // Fetches a fresh parser for each scan so the cached one matches the format in use.
        currentAdvertisingParser = tapkeyAdvertisingFormat.getAdvertisingParser();
        ObserverRegistration currentRegistration;

        currentRegistration = scanner.scan(new BleScanner.ScanResultCallback() {
            @Override
            public void onScanResult(GenericScanResult result, BleScanner.CallbackType callbackType) {
                discoveredBleDevice(result);
            }

            // Lost devices are ignored, so entries disappear only through expiry or when the scan
            // is stopped.
            @Override
            public void onDeviceLost(String deviceAddress) {

            }
        });

        currentScanRegistration = currentRegistration;

        // stops this scan only if it is still the current one, and clears the found locks
        return () -> {
            // Because a successful stop sets the field to null, closing the same handle a second
            // time does nothing and does not clear the map again.
            if (currentScanRegistration != currentRegistration)
                return;

            currentScanRegistration = null;
            currentRegistration.close();
            expiringMap.clear();
        };
    }
}
