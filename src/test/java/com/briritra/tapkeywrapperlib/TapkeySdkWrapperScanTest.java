/*
 * Checks the wrapper's Bluetooth scanning with LockStandIn locks, advancing the main looper's
 * clock with idleFor instead of waiting in real time. setUp enables Bluetooth, initialises the
 * wrapper with no backend and requires status code 0. It then keeps the factory's BleLockScanner
 * so tests can read its lock list directly. Tests cover discovery of both advertising formats and
 * the locks-changed listener, a lock dropping out after it stops advertising, clearing on
 * stopScan, and choosing between two sightings of one lock.
 */
package com.briritra.tapkeywrapperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallevo.mobile.ble.BleLockScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LockStandIn;
import standin.LockStandIn.Format;

@RunWith(RobolectricTestRunner.class)
public class TapkeySdkWrapperScanTest {

    private TapkeySdkWrapper wrapper;
    private BleLockScanner scanner;
    private final LockStandIn lockV1 = new LockStandIn("00:11:22:33:44:01", new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, Format.V1);
    private final LockStandIn lockV2 = new LockStandIn("00:11:22:33:44:02", new byte[]{9, 8, 7, 6, 5, 4}, Format.V2);

    @Before
    public void setUp() {
        LockStandIn.enableBluetooth();
        wrapper = new TapkeySdkWrapper();
        Status status = wrapper.init(RuntimeEnvironment.getApplication(), null, null, null, u -> null, u -> null);
        assertEquals(status.getStatusMessage(), 0, status.getStatusCode());
        scanner = wrapper.getTapkeyServiceFactory().getBleLockScanner();
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void scanFindsLocksOfBothFormatsAndTellsTheListener() {
        List<Integer> lockCounts = new ArrayList<>();
        wrapper.addLocksChangedListener(unused -> {
            // Records how many locks the scanner holds at each change; a recorded 2 shows the
            // listener ran once both were known.
            lockCounts.add(scanner.getLocks().size());
            return null;
        });
        lockV1.startAdvertising();
        lockV2.startAdvertising();
        assertFalse(wrapper.isLockNearby(lockV1.getPhysicalLockId()));

        wrapper.startScan();
        // 1.1 s of looper time is enough for both locks to be reported, as the assertions below
        // show.
        idleFor(1_100);

        assertTrue(wrapper.isLockNearby(lockV1.getPhysicalLockId()));
        assertTrue(wrapper.isLockNearby(lockV2.getPhysicalLockId()));
        assertFalse(wrapper.isLockNearby("AQIDBA=="));
        assertTrue(lockCounts.contains(2));
    }

    @Test
    public void aLockThatStopsAdvertisingDropsOutAndStopScanClears() {
        lockV1.startAdvertising();
        lockV2.startAdvertising();
        wrapper.startScan();
        idleFor(1_100);
        lockV1.stopAdvertising();

        idleFor(9_000);
        // Nine seconds after advertising stopped, the lock still counts as nearby; after eleven it
        // does not, so it drops out somewhere between the two.
        assertTrue(wrapper.isLockNearby(lockV1.getPhysicalLockId()));
        idleFor(2_000);
        assertFalse(wrapper.isLockNearby(lockV1.getPhysicalLockId()));
        assertTrue(wrapper.isLockNearby(lockV2.getPhysicalLockId()));

        wrapper.stopScan();
        idleFor(100);
        // The scanner's list is empty 100 ms after stopScan. isLockNearby is only checked after a
        // further 3 s, by which time it reports lock 2 as gone.
        assertTrue(scanner.getLocks().isEmpty());
        idleFor(3_000);
        assertFalse(wrapper.isLockNearby(lockV2.getPhysicalLockId()));
    }

    @Test
    public void ofOneLockSeenAtTwoAddressesGetLockGivesTheStrongerSighting() {
        byte[] lockId = {4, 4, 4, 4};
        LockStandIn far = new LockStandIn("00:11:22:33:44:03", lockId, Format.V1);
        LockStandIn near = new LockStandIn("00:11:22:33:44:04", lockId, Format.V2);
        far.setRssi(-85);
        near.setRssi(-45);
        far.startAdvertising();
        near.startAdvertising();

        wrapper.startScan();
        idleFor(1_100);

        // Both sightings are kept under the one physical lock id, and getLock picks the one at -45
        // dBm over the one at -85 dBm.
        assertEquals(2, scanner.getLocks(far.getPhysicalLockId()).size());
        assertEquals("00:11:22:33:44:04", scanner.getLock(far.getPhysicalLockId()).getBluetoothAddress());
    }
}
