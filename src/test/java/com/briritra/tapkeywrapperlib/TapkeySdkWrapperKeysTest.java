/*
 * Drives the wrapper's key paths against a BackendStandIn whose base URI goes into a system
 * property before the wrapper is built. The paths are sign-in with an accepted ID token, polling
 * for notifications, querying local keys, the scheduled poll job and a firmware download. Every
 * callback the wrapper takes writes into the shared events list as "polled", "keys", "error
 * <message>" or "finished", and helpers await "finished" so assertions see the settled outcome.
 * The refresh callback given to init returns the refreshAnswer field, so tests set it before
 * polling. Stored keys are checked by reading AppStorage directly.
 */
package com.briritra.tapkeywrapperlib;

import static com.zallevo.mobile.concurrent.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.AppStorage;
import standin.BackendStandIn;
import standin.KeyBackendEndpoints;
import standin.LockSecrets;

@RunWith(RobolectricTestRunner.class)
public class TapkeySdkWrapperKeysTest {

    /**
     * Physical lock ids of the two locks the backend issues keys for; stored and listed keys are
     * compared against these.
     */
    private static final String LOCK_1 = LockSecrets.physicalLockId(LockSecrets.LOCK_ID_1);
    private static final String LOCK_2 = LockSecrets.physicalLockId(LockSecrets.LOCK_ID_2);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback trace of the current operation; poll() and queryLocalKeys() clear it first.
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> keyUpdates = new ArrayList<>();
    /**
     * Adds one entry per key-update notification, so the size of keyUpdates counts how often the
     * wrapper notified this listener.
     */
    private final Func<Void, Void, RuntimeException> keyListener = v -> {
        keyUpdates.add("update");
        return null;
    };
    /**
     * Returned by the refresh callback passed to init; null until a test sets it.
     */
    private String refreshAnswer;
    private BackendStandIn backend;
    private TapkeySdkWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn();
        backend.start();
        // Makes the backend accept the ID token "id-alice" for user "alice", which signIn() relies
        // on.
        backend.acceptIdToken("id-alice", "alice", "alice@example.com");
        // Set before the wrapper is built so its services talk to this backend; tearDown clears it
        // so later tests do not inherit it.
        System.setProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY, backend.getBaseUri());
        wrapper = new TapkeySdkWrapper();
        // Apart from the application, the only arguments that matter here are the refresh
        // callback, which answers refreshAnswer, and a refresh-failed callback that returns null.
        wrapper.init(app, null, null, null, userId -> refreshAnswer, userId -> null);
    }

    @After
    public void tearDown() {
        System.clearProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY);
        backend.stop();
    }

    @Test
    public void pollStoresTheIssuedKeysAndNotifiesKeyListeners() {
        signIn();
        wrapper.addKeyUpdateListener(keyListener);
        // Sets what the refresh callback will hand the wrapper: an access token the backend issued
        // for the signed-in user.
        refreshAnswer = backend.issueAccessToken("alice");
        poll();
        // One poll gives exactly one success callback and then finished, and one key-update
        // notification.
        assertEquals(Arrays.asList("polled", "finished"), events);
        assertEquals(1, keyUpdates.size());

        List<CryptArtifacts> keys = storedKeys();
        assertEquals(2, keys.size());
        for (CryptArtifacts key : keys) {
            // Each stored key's lock id must equal the physical lock id its grant is bound to.
            assertEquals(key.getLockId(), key.getGrant().getBoundLockPhysicalLockId());
        }
    }

    @Test
    public void pollWithAMalformedTokenOrWithoutUserGivesAnError() {
        // With no user signed in, the poll fails with the not-logged-in message and still calls
        // finished.
        poll();
        assertEquals(Arrays.asList("error Tapkey user is not logged in.", "finished"), events);

        signIn();
        wrapper.addKeyUpdateListener(keyListener);
        // The backend never issued this string. Only its "error " prefix is asserted, not the
        // exact message.
        refreshAnswer = "not a token";
        events.clear();
        poll();
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("error "));
        assertEquals("finished", events.get(1));
        // A failed poll neither notifies listeners nor stores any key.
        assertTrue(keyUpdates.isEmpty());
        assertTrue(storedKeys().isEmpty());
    }

    @Test
    public void queryLocalKeysListsTheGrantsAndARemovedListenerHearsNothing() {
        signIn();
        wrapper.addKeyUpdateListener(keyListener);
        refreshAnswer = backend.issueAccessToken("alice");
        poll();

        // The key list is read through the wrapper, not from storage, so the grant details come
        // back as KeyInformation.
        List<KeyInformation> keys = queryLocalKeys();
        assertEquals(Arrays.asList("keys", "finished"), events);
        assertEquals(2, keys.size());
        Date now = new Date();
        for (KeyInformation key : keys) {
            String lock = key.getGrantBoundLockPhysicalLockId();
            assertTrue(lock, lock.equals(LOCK_1) || lock.equals(LOCK_2));
            assertEquals(KeyBackendEndpoints.lockTitle(lock), key.getGrantBoundLockTitle());
            assertEquals(KeyBackendEndpoints.OWNER_NAME, key.getOwnerName());
            // Each grant is valid now: it starts before and ends after the test's current time.
            assertTrue(key.getGrantValidFrom().before(now) && key.getGrantValidBefore().after(now));
            // The expiry string has the fixed-width form yyyy-MM-ddTHH:mmZ, so plain string
            // comparison orders such values in time, which the next assertion relies on.
            assertTrue(key.getValidBefore(), key.getValidBefore().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\dZ"));
            assertTrue(key.getRenewableFrom().compareTo(key.getValidBefore()) < 0);
        }

        // A revoked key is deleted by the next poll; a removed listener is not told.
        wrapper.removeKeyUpdateListener(keyListener);
        // Only the backend changes here; the client learns of the revocation through the poll
        // below.
        backend.keys().revokeKey("alice", LOCK_2);
        poll();
        keys = queryLocalKeys();
        assertEquals(1, keys.size());
        assertEquals(LOCK_1, keys.get(0).getGrantBoundLockPhysicalLockId());
        // Still 1, from the first poll, because the listener was removed before the second one.
        assertEquals(1, keyUpdates.size());
    }

    @Test
    public void theScheduledJobPollsAndFinishes() throws Exception {
        signIn();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job service class is taken from the pending job with id 321 that init scheduled,
        // then built through Robolectric.
        String serviceName = scheduler.getPendingJob(321).getService().getClassName();
        JobService service = (JobService) Robolectric.buildService(Class.forName(serviceName).asSubclass(JobService.class)).create().get();
        // Returning true means the work continues after onStartJob returns. The test then waits
        // until the shadow reports that jobFinished was called.
        assertTrue(service.onStartJob(null));
        await(() -> shadowOf(service).getIsJobFinished());
        // The job's poll stored both keys, with no direct poll call in this test.
        assertEquals(2, storedKeys().size());
    }

    @Test
    public void downloadFirmwareOfUnknownFirmwareGivesAnError() {
        // The backend has no firmware for these arguments, so the package callback must not run
        // and events holds only an error and finished.
        wrapper.downloadFirmware("9", "9", null, p -> {
            events.add("package");
            return null;
        }, this::onError, this::onFinished);
        await(() -> events.contains("finished"));
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("error "));
    }

    private void signIn() {
        // Only the finished callback records anything. A failed sign-in is therefore caught by the
        // getUserId assertion, not by the event list.
        wrapper.authenticate(new UserIdentity("id-alice"), id -> null, s -> null, () -> events.add("signed in"));
        // remove both detects the marker and takes it out, leaving events empty for the test's own
        // assertions.
        await(() -> events.remove("signed in"));
        assertEquals("alice", wrapper.getUserId());
    }

    private void poll() {
        // Cleared first so the assertions see only this poll's callbacks.
        events.clear();
        wrapper.pollForNotificationsEx(v -> {
            events.add("polled");
            return null;
        }, this::onError, this::onFinished);
        await(() -> events.contains("finished"));
    }

    private List<KeyInformation> queryLocalKeys() {
        List<KeyInformation> keys = new ArrayList<>();
        events.clear();
        wrapper.queryLocalKeys(k -> {
            keys.addAll(k);
            events.add("keys");
            return null;
        }, this::onError, this::onFinished);
        // There is no await here: callers assert events right after this returns, so the query
        // must have called its callbacks before queryLocalKeys returns.
        return keys;
    }

    private List<CryptArtifacts> storedKeys() {
        AppStorage storage = new AppStorage(app);
        List<CryptArtifacts> keys = new ArrayList<>();
        // Walks every user getAll2 returns and gathers the keys stored under each user's mobile
        // id.
        for (InternalUser user : storage.getUserStore().getAll2("")) {
            keys.addAll(storage.getKeyStore().getAll2(user.getMobileId()));
        }
        return keys;
    }

    private Void onError(Exception e) {
        // The message goes into the trace, so tests can match on its text or prefix.
        events.add("error " + e.getMessage());
        return null;
    }

    private void onFinished() {
        events.add("finished");
    }
}
