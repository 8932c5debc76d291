package net.dalsalix.mc.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;

import net.dalsalix.mc.utils.Holder;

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

    private static AsyncResult<?> settle(Promise<?> promise) {
        Holder<AsyncResult<?>> result = new Holder<>();
        promise.register(r -> result.value = r);
        for (int i = 0; i < 100 && result.value == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result.value);
        return result.value;
    }

    private static String errorCode(AsyncResult<?> result) {
        return ((TkException) result.getException().getCause()).getErrorDescriptor().getErrorCode();
    }

    @Test
    public void checkAsksForRationaleOfALaterPermissionAfterAGrantedOne() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);

        AsyncResult<?> result = settle(tapkeyContext.checkPermissionAsync(new String[]{CAMERA, LOCATION}, 7, false));

        assertEquals("ShowPermissionRationale", errorCode(result));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestResolvesOnGrantAndFailsOnDenial() {
        String[] permissions = {LOCATION};
        Promise<Void> granted = tapkeyContext.requestPermissionAsync(permissions, 8);
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
        tapkeyContext.onRequestPermissionResult(8, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(settle(granted).getException());

        Promise<Void> denied = tapkeyContext.requestPermissionAsync(permissions, 9);
        tapkeyContext.onRequestPermissionResult(9, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("PermissionDenied", errorCode(settle(denied)));
    }
}
