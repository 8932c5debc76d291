/*
 * Runs the wrapper's calls in the order an app would, against a local backend object and a lock
 * object that advertises over the Bluetooth layer Robolectric hosts, and prints each outcome. The
 * backend is started and told which id token belongs to alice, and the SDK is pointed at it
 * through a system property before init runs. Each asynchronous call gets finished as its
 * completion callback, and awaitFinished then pumps the main looper until that callback has run.
 * So the calls run strictly one after another: sign-in, polling, key query, scan, lock state and
 * trigger. Then scanning stops and the backend shuts down.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.briritra.tapkeywrapperlib.KeyInformation;
import com.briritra.tapkeywrapperlib.Status;
import com.briritra.tapkeywrapperlib.TapkeySdkWrapper;
import com.briritra.tapkeywrapperlib.UserIdentity;
import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;
import standin.KeyBackendEndpoints;
import standin.LockProtocolStandIn;
import standin.LockSecrets;
import standin.LockStandIn;

/**
 * Calls TapkeySdkWrapper as the app does. Robolectric is the Android host; the backend and a lock
 * are the stand-ins from stubs/. Run: mvn -B -q test -Dtest=WrapperExample
 */
@RunWith(RobolectricTestRunner.class)
public class WrapperExample {

    /**
     * Set by the completion callback of each asynchronous call and cleared again by awaitFinished,
     * so one flag serves every call in turn, and only one call may be pending at a time.
     */
    private boolean finished;

    @Test
    public void run() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        backend.start();
        backend.acceptIdToken("id-token-of-alice", "alice", "alice@example.com");
        // Set before init because TapkeyEnvironmentConfigBuilder reads this property in a field
        // initializer, so only builders constructed after this line see the backend's address.
        System.setProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY, backend.getBaseUri());

        LockStandIn.enableBluetooth();
        LockStandIn lock = new LockStandIn("00:11:22:33:44:01", LockSecrets.LOCK_ID_1, LockStandIn.Format.V1);
        lock.setMessageHandler(new LockProtocolStandIn(LockSecrets.LOCK_ID_1,
                KeyBackendEndpoints.FIRMWARE_MANUFACTURER_ID, KeyBackendEndpoints.FIRMWARE_TYPE, 1)::handle);
        lock.startAdvertising();
        String lockId = lock.getPhysicalLockId();

        TapkeySdkWrapper wrapper = new TapkeySdkWrapper();
        // The first function answers any user id with a fresh access token for alice from the
        // backend; the second returns null for every user id.
        Status status = wrapper.init(RuntimeEnvironment.getApplication(), null, null, null,
                userId -> backend.issueAccessToken("alice"), userId -> null);
        print("init", "status " + status.getStatusCode());

        // The id token is the one the backend was told to accept for alice, so sign-in resolves to
        // that user; a failure prints the status code rather than throwing.
        wrapper.authenticate(new UserIdentity("id-token-of-alice"),
                userId -> print("authenticate", "signed in as " + userId),
                error -> print("authenticate", "status " + error.getStatusCode()), this::finished);
        // If the call never invokes its completion callback, await throws after 30 seconds and the
        // run fails here.
        awaitFinished();

        wrapper.pollForNotificationsEx(v -> print("pollForNotificationsEx", "polled"), this::error, this::finished);
        awaitFinished();

        wrapper.queryLocalKeys(keys -> {
            for (KeyInformation key : keys)
                print("queryLocalKeys", key.getGrantBoundLockTitle() + " (" + key.getGrantBoundLockPhysicalLockId()
                        + "), owner " + key.getOwnerName() + ", valid before " + key.getValidBefore());
            // The callback is a function whose result type is Void, so it has to return null.
            return null;
        }, this::error, this::finished);
        awaitFinished();

        wrapper.startScan();
        // await idles the main looper between checks, so work the scan posts to the main thread
        // can run while this waits for the lock to be seen.
        await(() -> wrapper.isLockNearby(lockId));
        print("startScan", lockId + " nearby");

        wrapper.getLockState(lockId, state -> print("getLockState", "manufacturer " + state.getManufacturerId()
                + ", firmware type " + state.getFwType() + ", version " + state.getFwVersion()), this::error, this::finished);
        awaitFinished();

        // Base64 without line breaks: the 10 bytes of "hello lock" become 16 characters, since 10
        // bytes round up to 4 groups of 3 bytes at 4 characters each.
        String customData = Base64.encodeToString("hello lock".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The callback casts the response data to byte[] and decodes it as UTF-8, and it reads
        // only the first user result, so it expects at least one.
        wrapper.triggerLock(lockId, customData, result -> print("triggerLock", "code " + result.getCommandResultCode()
                + ", user result " + result.getUserCommandResults()[0].getUserCommandResultCode()
                + ", response \"" + new String((byte[]) result.getResponseData(), StandardCharsets.UTF_8) + "\""),
                this::error, this::finished);
        awaitFinished();

        wrapper.stopScan();
        // Nothing is awaited after stopScan; this prints whatever isLockNearby reports at once.
        print("stopScan", "lock nearby: " + wrapper.isLockNearby(lockId));

        // Cleared so that configs built later fall back to the builder's default address.
        System.clearProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY);
        backend.stop();
    }

    /**
     * Returns Void so that callbacks can end with it directly; every line is prefixed with
     * "[example]".
     */
    private static Void print(String call, String result) {
        System.out.println("[example] " + call + ": " + result);
        return null;
    }

    /**
     * Passed as the error callback of each call; it prints the exception and returns null, so the
     * run does not stop here.
     */
    private Void error(Exception e) {
        return print("error", String.valueOf(e));
    }

    private void finished() {
        finished = true;
    }

    /**
     * The flag is reset after the wait so that the next call's wait does not return at once on the
     * previous completion.
     */
    private void awaitFinished() {
        await(() -> finished);
        finished = false;
    }

    private static void await(BooleanSupplier done) {
        // The deadline is 30000 ms after the first check.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("timed out");
            // Advances the main looper's clock by 20 ms and runs the tasks that fall due, so
            // callbacks posted to the main thread are delivered while this thread waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, so the run fails instead of waiting
                // on.
                throw new IllegalStateException(e);
            }
        }
    }
}
