/*
 * Covers the wrapper's sign-in, sign-out and access-token refresh against a BackendStandIn that
 * accepts a single ID token. init gets refresh and refresh-failed callbacks that record the user
 * id they were called for. The refresh callback also returns the refreshAnswer field, so tests can
 * count refreshes and choose their outcome. authenticate reports into the events list through
 * onSuccess, onError (status code) and onFinished, and the authenticate helper waits for
 * "finished". Fresh AppStorage and factory objects are built to show what sign-in and logout left
 * in storage.
 */
package com.briritra.tapkeywrapperlib;

import static com.zallevo.mobile.concurrent.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;
import com.zallevo.mobile.TapkeyServiceFactoryBuilder;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dalsalix.mc.manager.UserManagerImpl;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.AppStorage;
import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class TapkeySdkWrapperSignInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<String> refreshedFor = new ArrayList<>();
    private final List<String> refreshFailedFor = new ArrayList<>();
    private String refreshAnswer;
    private BackendStandIn backend;
    private TapkeySdkWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn();
        backend.start();
        backend.acceptIdToken("id-alice", "alice", "alice@example.com");
        System.setProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY, backend.getBaseUri());
        wrapper = new TapkeySdkWrapper();
        Status status = wrapper.init(app, null, null, null,
                userId -> { refreshedFor.add(userId); return refreshAnswer; },
                userId -> { refreshFailedFor.add(userId); return null; });
        // init must succeed with status 0 before any test runs; otherwise the status message
        // explains the failure.
        assertEquals(status.getStatusMessage(), 0, status.getStatusCode());
    }

    @After
    public void tearDown() {
        System.clearProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY);
        backend.stop();
    }

    @Test
    public void initSchedulesThePollEvery8Hours() {
        JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The pending poll job with id 321 that init scheduled.
        JobInfo job = jobScheduler.getPendingJob(321);
        assertTrue(job.isPeriodic());
        // 8 × 60 × 60 × 1000 = 28,800,000 ms, that is 8 hours.
        assertEquals(8 * 60 * 60 * 1000L, job.getIntervalMillis());
    }

    @Test
    public void authenticateSignsInOnceAndLogoutSignsOut() {
        authenticate("id-alice");
        assertEquals(Arrays.asList("success alice", "finished"), events);
        assertEquals("alice", wrapper.getUserId());
        // The user is kept in storage, so a factory built anew finds it.
        assertEquals(Collections.singletonList("alice"),
                new TapkeyServiceFactoryBuilder(app).setConfig(new TapkeyEnvironmentConfigBuilder().build())
                        .build().getUserManager().getUsers());

        events.clear();
        // A second sign-in with the same token gives status 301 and still finishes. There is no
        // await: both callbacks run before authenticate returns.
        wrapper.authenticate(new UserIdentity("id-alice"), this::onSuccess, this::onError, this::onFinished);
        assertEquals(Arrays.asList("error 301", "finished"), events);

        AppStorage storage = new AppStorage(app);
        // The mobile id of the signed-in user, the first key the user store lists.
        String mobileId = storage.getUserStore().getKeys("").iterator().next();
        // A key is stored for that user, so the test can check that logout clears the key store
        // too.
        storage.getKeyStore().put(mobileId, "lock-1",
                new CryptArtifacts("key-1", new byte[16], new byte[16], "lock-1", null, null, null));
        wrapper.logout();
        // logout completes asynchronously, so the test waits for getUserId to turn null before
        // reading storage.
        await(() -> wrapper.getUserId() == null);
        // A new AppStorage reads what logout left.
        storage = new AppStorage(app);
        assertTrue(storage.getUserStore().getKeys("").isEmpty());
        assertTrue(storage.getAuthStore().getKeys("").isEmpty());
        assertTrue(storage.getKeyStore().getKeys(mobileId).isEmpty());
    }

    @Test
    public void refusedIdTokenGives304ThenFinished() {
        // The backend was not told to accept this token, so sign-in fails with 304 and no user is
        // set.
        authenticate("id-mallory");
        assertEquals(Arrays.asList("error 304", "finished"), events);
        assertNull(wrapper.getUserId());
    }

    @Test
    public void refusedAccessTokenIsRefreshedOnceAndAFailedRefreshIsReported() throws Exception {
        authenticate("id-alice");
        // Cast to UserManagerImpl to call updateAccessToken and executeAuthenticatedAsync
        // directly.
        UserManagerImpl userManager = (UserManagerImpl) wrapper.getTapkeyServiceFactory().getUserManager();
        // A request to the notifications endpoint, used only to see whether the stored token is
        // accepted.
        HttpRequest poll = new HttpRequest.Builder().setUri(backend.getBaseUri() + BackendStandIn.API + "/notifications").build();

        // Replaces the stored access token with one the backend refuses, which forces the refresh
        // path.
        userManager.updateAccessToken("alice", "stale");
        refreshAnswer = backend.issueAccessToken("alice");
        // 200 after the refusal means the refresh callback ran once for "alice" and its token was
        // used.
        assertEquals(200, result(userManager.executeAuthenticatedAsync("alice", poll, CancellationTokens.None)));
        assertEquals(Collections.singletonList("alice"), refreshedFor);
        // The new token was stored: the next request needs no refresh.
        assertEquals(200, result(userManager.executeAuthenticatedAsync("alice", poll, CancellationTokens.None)));
        // The refresh count is still one after the second request.
        assertEquals(1, refreshedFor.size());

        userManager.updateAccessToken("alice", "stale");
        refreshAnswer = null;
        // With the refresh callback returning null the request fails (-1), and the refresh-failed
        // callback runs once for the user.
        assertEquals(-1, result(userManager.executeAuthenticatedAsync("alice", poll, CancellationTokens.None)));
        assertEquals(Collections.singletonList("alice"), refreshFailedFor);
    }

    private void authenticate(String idToken) {
        wrapper.authenticate(new UserIdentity(idToken), this::onSuccess, this::onError, this::onFinished);
        await(() -> events.contains("finished"));
    }

    private Void onSuccess(String userId) {
        events.add("success " + userId);
        return null;
    }

    private Void onError(Status status) {
        // Only the status code is recorded, so assertions compare strings such as "error 304".
        events.add("error " + status.getStatusCode());
        return null;
    }

    private void onFinished() {
        events.add("finished");
    }

    /** The status code the request settles with, or -1 if it fails. */
    private static int result(Promise<HttpResponse> promise) throws AsyncException {
        AsyncResult<? extends HttpResponse> result = await(promise);
        // A settled failure is carried in getException rather than thrown, and is mapped to -1.
        return result.getException() == null ? result.get().getStatusCode() : -1;
    }
}
