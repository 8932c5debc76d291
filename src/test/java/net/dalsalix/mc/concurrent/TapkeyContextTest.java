/*
 * Drives TapkeyContext's permission checks and requests against a Robolectric activity whose
 * granted permissions and rationale flags are set by the test. Failures come back as a TkException
 * wrapped in the promise's exception, and the error code is the part of its message before the
 * first colon. A request is issued to the activity at once, and its promise settles only when the
 * test feeds the result back through onRequestPermissionResult.
 */
package net.dalsalix.mc.concurrent;

import static com.zallevo.mobile.concurrent.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapkeyContextTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TapkeyContext tapkeyContext = new TapkeyContext(activity);

    /**
     * For example, a message "PermissionDenied: …" yields "PermissionDenied". A failure without a
     * TkException cause would throw here instead.
     */
    private static String errorCode(AsyncResult<?> result) {
        return ((TkException) result.getException().getCause()).getMessage().split(":")[0];
    }

    @Test
    public void checkAsksForRationaleOfALaterPermissionAfterAGrantedOne() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);

        AsyncResult<?> result = await(tapkeyContext.checkPermissionAsync(new String[]{CAMERA, LOCATION}, 7, false));

        assertEquals("ShowPermissionRationale", errorCode(result));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestResolvesOnGrantAndFailsOnDenial() {
        String[] permissions = {LOCATION};
        Promise<Void> granted = tapkeyContext.requestPermissionAsync(permissions, 8);
        // The request reaches the activity before any result, carrying the caller's request code.
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The test stands in for the activity and hands back the result under the same code; a
        // grant settles the promise without an exception.
        tapkeyContext.onRequestPermissionResult(8, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(await(granted).getException());

        Promise<Void> denied = tapkeyContext.requestPermissionAsync(permissions, 9);
        tapkeyContext.onRequestPermissionResult(9, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("PermissionDenied", errorCode(await(denied)));
    }
}
