/*
 * Runs the wrapper's lock operations over Bluetooth against two LockStandIn locks, one advertising
 * in format V1 and one in V2. Each lock answers through a LockProtocolStandIn whose trigger and
 * refusal counts and installed firmware the tests read back. setUp starts the backend and both
 * locks, then initAndScan builds the wrapper and waits until the scanner sees both locks, because
 * lock calls act on locks the scanner has found. Results and errors go into the shared events list
 * as objects, followed by the string "finished". Tests cover reading lock state, triggering with
 * stored and forged keys, and a firmware download followed by a chunked upgrade.
 */
package com.briritra.tapkeywrapperlib;

import static com.zallevo.mobile.concurrent.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.storage.AppStorage;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;
import standin.KeyBackendEndpoints;
import standin.LockProtocolStandIn;
import standin.LockSecrets;
import standin.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class TapkeySdkWrapperLockTest {

    /**
     * Holds callback values of mixed types (LockState, FirmwarePackage, exceptions) plus the
     * "finished" marker, so tests cast entries to the type they expect.
     */
    private final List<Object> events = new ArrayList<>();
    private BackendStandIn backend;
    private TapkeySdkWrapper wrapper;
    private LockProtocolStandIn lock1;
    private LockProtocolStandIn lock2;
    private final String id1 = LockSecrets.physicalLockId(LockSecrets.LOCK_ID_1);
    private final String id2 = LockSecrets.physicalLockId(LockSecrets.LOCK_ID_2);

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn();
        backend.start();
        backend.acceptIdToken("id-alice", "alice", "alice@example.com");
        System.setProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY, backend.getBaseUri());
        // Turned on before any lock advertises or the wrapper scans.
        LockStandIn.enableBluetooth();
        // The two locks differ in address and advertising format, so every test runs with both
        // formats present.
        lock1 = startLock("00:11:22:33:44:01", LockSecrets.LOCK_ID_1, LockStandIn.Format.V1);
        lock2 = startLock("00:11:22:33:44:02", LockSecrets.LOCK_ID_2, LockStandIn.Format.V2);
        wrapper = new TapkeySdkWrapper();
        initAndScan();
    }

    /** Builds the services anew, so they read what storage holds now. */
    private void initAndScan() {
        // Stops any running scan before init builds the services again; on the first call from
        // setUp no scan is running yet.
        wrapper.stopScan();
        // Every refresh request gets a freshly issued token for "alice", so lock tests never hit a
        // failed refresh.
        wrapper.init(RuntimeEnvironment.getApplication(), null, null, null, userId -> backend.issueAccessToken("alice"), userId -> null);
        wrapper.startScan();
        // Blocks until both locks are seen; an unseen lock gives an error, as the last trigger
        // case shows.
        await(() -> wrapper.isLockNearby(id1) && wrapper.isLockNearby(id2));
    }

    @After
    public void tearDown() {
        System.clearProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY);
        backend.stop();
    }

    private static LockProtocolStandIn startLock(String address, byte[] lockId, LockStandIn.Format format) {
        LockStandIn lock = new LockStandIn(address, lockId, format);
        // The protocol reports the backend's firmware manufacturer id and type and firmware
        // version 1, which the state test reads back.
        LockProtocolStandIn protocol = new LockProtocolStandIn(lockId, KeyBackendEndpoints.FIRMWARE_MANUFACTURER_ID,
                KeyBackendEndpoints.FIRMWARE_TYPE, 1);
        // Every message the lock receives goes to the protocol object. That object is returned so
        // tests can read its counters and installed firmware.
        lock.setMessageHandler(protocol::handle);
        lock.startAdvertising();
        return protocol;
    }

    @Test
    public void getLockStateGivesThePublicStateThenFinished() {
        // No sign-in is needed to read the lock's public state.
        wrapper.getLockState(id1, collect(events), this::onError, this::onFinished);
        await(() -> events.contains("finished"));

        // Exactly the state and then finished, with no error.
        assertEquals(2, events.size());
        LockState state = (LockState) events.get(0);
        assertEquals(KeyBackendEndpoints.FIRMWARE_MANUFACTURER_ID, state.getManufacturerId());
        assertEquals(KeyBackendEndpoints.FIRMWARE_TYPE, state.getFwType());
        assertEquals(1, state.getFwVersion());
    }

    @Test
    public void triggerLockOpensWithTheUsersKeyOnly() {
        // Revoked before the poll, so only lock 1's key reaches storage.
        backend.keys().revokeKey("alice", id2);
        signInAndPoll();

        byte[] custom = "open sesame".getBytes(StandardCharsets.UTF_8);
        // Custom data travels Base64-encoded. The lock answers with it reversed: "open sesame"
        // comes back as "emases nepo".
        CommandResult result = trigger(id1, Base64.encodeToString(custom, Base64.DEFAULT));
        // Code 0, with a single user result for "alice" that is also 0.
        assertEquals(0, result.getCommandResultCode());
        assertEquals(1, result.getUserCommandResults().length);
        assertEquals(0, result.getUserCommandResults()[0].getUserCommandResultCode());
        assertEquals("alice", result.getUserCommandResults()[0].getUserId());
        assertArrayEquals("emases nepo".getBytes(StandardCharsets.UTF_8), (byte[]) result.getResponseData());
        assertEquals(1, lock1.getTriggerCount());

        // A second command gets the lock's next sequence number.
        assertEquals(0, trigger(id1, null).getCommandResultCode());
        // Each successful command raises the lock's trigger count by one.
        assertEquals(2, lock1.getTriggerCount());

        // No key for lock 2: nothing is sent for it.
        result = trigger(id2, null);
        // The wrapper reports code 605 with user result 700 when it holds no key for the lock.
        assertEquals(605, result.getCommandResultCode());
        assertEquals(700, result.getUserCommandResults()[0].getUserCommandResultCode());
        assertEquals(0, lock2.getRefusedCount());

        // A key the backend did not issue for lock 2 is refused by the lock.
        AppStorage storage = new AppStorage(RuntimeEnvironment.getApplication());
        // The only stored user, since signInAndPoll signed in just one.
        InternalUser alice = storage.getUserStore().getAll2("").get(0);
        CryptArtifacts key1 = storage.getKeyStore().get(alice.getMobileId(), id1);
        // Reuses lock 1's key reference, user key, validity and grant under lock 2's id and a new
        // key id. The wrapper then has a key to send for lock 2, but not one the backend issued.
        storage.getKeyStore().put(alice.getMobileId(), id2, new CryptArtifacts("forged", key1.getKeyReference(),
                key1.getUserKey(), id2, key1.getValidBefore(), key1.getGrantId(), key1.getGrant()));
        // The key was written straight to AppStorage, outside the running services, so they are
        // rebuilt and the scan restarted before triggering.
        initAndScan();
        // The same 605 code as with no key, but now the lock refused once and triggered nothing.
        assertEquals(605, trigger(id2, null).getCommandResultCode());
        assertEquals(1, lock2.getRefusedCount());
        assertEquals(0, lock2.getTriggerCount());

        // A lock the scanner has not seen gives an error, then finished.
        wrapper.triggerLock("AQIDBA==", null, r -> null, this::onError, this::onFinished);
        // trigger() left events empty, so these two entries are this call's error and finished.
        assertEquals(2, events.size());
        assertEquals("finished", events.get(1));
    }

    @Test
    public void upgradeFirmwareSendsEveryChunkThenActivates() {
        // The package callback puts the FirmwarePackage first in events, ahead of finished.
        wrapper.downloadFirmware("1", "2", null, collect(events), this::onError, this::onFinished);
        await(() -> events.contains("finished"));
        FirmwarePackage firmware = (FirmwarePackage) events.get(0);
        events.clear();

        List<FirmwareUpgradeProgress> progress = new ArrayList<>();
        wrapper.upgradeFirmware(id1, firmware, 3, collect(progress), this::onError, this::onFinished);
        await(() -> events.contains("finished"));

        // Only finished, so no error occurred during the upgrade.
        assertEquals(1, events.size());
        // Ceiling of the firmware length over the 128-byte chunk size; 300 bytes, for example,
        // give (300 + 127) / 128 = 3 chunks.
        int nofChunks = (KeyBackendEndpoints.firmwareData().length + 127) / 128;
        // One progress report per chunk plus one more. The last, at index nofChunks, has every
        // chunk done, progress 1.0 and activation started.
        assertEquals(nofChunks + 1, progress.size());
        FirmwareUpgradeProgress last = progress.get(nofChunks);
        assertEquals(nofChunks, last.getNofChunksCompleted());
        assertEquals(1.0f, last.getProgress(), 0f);
        assertTrue(last.hasActivationStarted());
        // The lock now holds exactly the downloaded bytes.
        assertArrayEquals(KeyBackendEndpoints.firmwareData(), lock1.getInstalledFirmware());

        events.clear();
        wrapper.getLockState(id1, collect(events), this::onError, this::onFinished);
        await(() -> events.contains("finished"));
        // After activation the lock reports the new firmware version instead of 1.
        assertEquals(KeyBackendEndpoints.FIRMWARE_VERSION_CODE, ((LockState) events.get(0)).getFwVersion());
    }

    private void signInAndPoll() {
        // Sign-in and poll both signal through finished, which is removed after each wait so
        // events starts empty for the test.
        wrapper.authenticate(new UserIdentity("id-alice"), u -> null, s -> null, this::onFinished);
        await(() -> events.remove("finished"));
        wrapper.pollForNotificationsEx(v -> null, this::onError, this::onFinished);
        await(() -> events.remove("finished"));
    }

    private CommandResult trigger(String lockId, String customData) {
        // A one-element array lets the lambda hand back the result, since a captured local must be
        // effectively final.
        CommandResult[] result = new CommandResult[1];
        wrapper.triggerLock(lockId, customData, r -> { result[0] = r; return null; }, this::onError, this::onFinished);
        await(() -> events.remove("finished"));
        // Any exception passed to onError would stay in events, and this assertion then fails
        // showing them.
        assertTrue(events.toString(), events.isEmpty());
        return result[0];
    }

    /**
     * Builds a callback that appends each value to the given list; the tests use it for states,
     * packages and progress reports.
     */
    private static <T, E extends Exception> Func<T, Void, E> collect(List<? super T> list) {
        return t -> {
            list.add(t);
            return null;
        };
    }

    private Void onError(Exception e) {
        events.add(e);
        return null;
    }

    private void onFinished() {
        events.add("finished");
    }
}
