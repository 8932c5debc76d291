/*
 * Bridges an Activity's permission and activity-result callbacks to listeners keyed by request
 * code, and turns permission requests into promises. Results reach listeners only when the hosting
 * code forwards them to onActivityResult or onRequestPermissionResult, and codes without a
 * listener are ignored. requestPermissionAsync stores a one-shot listener, asks the system, and
 * settles its promise from the forwarded result. checkPermissionAsync runs a rationale check
 * before delegating to it. Each map holds one listener per code, so a later put under the same
 * code replaces the earlier one.
 */
package net.dalsalix.mc.concurrent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;
import com.zallevo.mobile.utils.ObserverRegistration;

import net.dalsalix.mc.utils.Holder;

public class TapkeyContext {

    private Activity context;

    private SparseArray<ActivityResultListener> activityResultListeners = new SparseArray<>();
    private SparseArray<PermissionResultListener> permissionResultListeners = new SparseArray<>();

    public TapkeyContext(Activity context) {
        this.context = context;
    }


    /**
     * The check only decides whether to fail with ShowPermissionRationale. Granted permissions
     * are skipped and the rest are checked, and in every case that does not throw, the request
     * below is still made.
     */
    public Promise<Void> checkPermissionAsync(final String[] permissionList, final int requestCode, final boolean suppressRationale) {
        return Async.first(() -> {
            for (String permission : permissionList) {
                if (hasPermission(permission)) {
                    continue;
                }
                // With suppressRationale set, the rationale query is skipped entirely, so no
                // permission can throw here and the request is always made.
                if (!suppressRationale && ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                    throw new TkException(new TkErrorDescriptor("ShowPermissionRationale", "has to inform user about needed permission " + permission, null));
                }
            }
        }).continueAsyncOnUi((v) -> {
            // Requests the full list again, including permissions that are already granted.
            return requestPermissionAsync(permissionList, requestCode);
        });
    }

    public Activity getContext() {
        return context;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Listeners are not removed after dispatch; one set through setOnActivityResultListener
        // stays until its registration is closed.
        ActivityResultListener listener = activityResultListeners.get(requestCode);
        if (listener != null) {
            listener.onActivityResult(this, resultCode, data);
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionResultListener listener = permissionResultListeners.get(requestCode);
        if (listener != null) {
            listener.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    public Promise<Void> requestPermissionAsync(final String[] permissionList, final int requestCode) {

        final PromiseSource<Void> promiseSource = new PromiseSource<>();
        final Holder<PermissionResultListener> listenerHolder = new Holder<>();

        // The listener sits in a Holder so the lambda can compare the map entry against itself
        // when unregistering.
        listenerHolder.value = (int resultRequestCode, String[] permissions, int[] grantResults) -> {
            // Results for another request code are ignored without settling the promise or
            // unregistering.
            if(requestCode != resultRequestCode)
                return;

            try {
                // An empty grant array fails the promise as a cancelled request.
                if (grantResults.length == 0) {
                    promiseSource.trySetException(new TkException(new TkErrorDescriptor("GenericError", "Request permission was canceled", null)));
                    return;
                }

                String missingPermission = null;

                // The first denied result decides the outcome, and its name is taken from
                // permissionList by index, so the result order must match the request order.
                // Requesting {A, B} with grants {GRANTED, DENIED} reports B, as
                // ShowPermissionRationale if a rationale should now be shown, otherwise as
                // PermissionDenied.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        continue;
                    }
                    missingPermission = permissionList[i];

                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, missingPermission)) {
                        promiseSource.trySetException(new TkException(new TkErrorDescriptor("ShowPermissionRationale", "has to inform user about needed permission " + missingPermission, null)));
                        return;
                    } else {
                        promiseSource.trySetException(new TkException(new TkErrorDescriptor("PermissionDenied", "user denied requested permission", null)));
                        return;
                    }
                }

                promiseSource.trySetResult(null);
            } catch(Exception e) {
                // Errors such as an index beyond a shorter grant array or request list fail the
                // promise instead of escaping the callback.
                promiseSource.trySetException(e);
            } finally {
                // Unregisters on every path, but only if not replaced meanwhile.
                if (permissionResultListeners.get(requestCode) == listenerHolder.value) {
                    permissionResultListeners.remove(requestCode);
                }
            }
        };

        // Registered before requesting so the listener is in place when the result is forwarded;
        // it replaces any listener already stored under this code.
        permissionResultListeners.put(requestCode, listenerHolder.value);

        requestPermissions(permissionList, requestCode);

        return promiseSource.getPromise();
    }

    public void requestPermissions(String[] permissionList, int requestCode) {
        ActivityCompat.requestPermissions(context, permissionList, requestCode);
    }

    public ObserverRegistration setOnActivityResultListener(int requestCode, ActivityResultListener listener) {
        activityResultListeners.put(requestCode, listener);
        // The returned registration removes the entry only while it still holds this listener, so
        // closing it after a newer listener has taken the code leaves the newer one in place.
        return () -> {
            if(activityResultListeners.get(requestCode) == listener) {
                activityResultListeners.remove(requestCode);
            }
        };

    }

    public void setOnPermissionResultListener(int requestCode, PermissionResultListener listener) {
        // Overwrites any listener stored under the code, including one pending from
        // requestPermissionAsync, and returns no handle for removing it.
        permissionResultListeners.put(requestCode, listener);
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        context.startActivityForResult(intent, requestCode);
    }

    public static interface PermissionResultListener {
        void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static interface ActivityResultListener {
        void onActivityResult(TapkeyContext tapkeyContext, int resultCode, Intent data);
    }
}
