/*
 * Connects a platform push token provider to async observers. It fetches the registration token,
 * forwards token updates, and decodes incoming data maps into PushNotificationMessage events.
 * Handling of incoming messages and token updates runs through Async.switchToScheduler, and
 * observers are invoked through AsyncObserverSubject, whose promise is returned to the caller. The
 * boolean from receivedPushNotification is false when the map is null or lacks the marker key, and
 * true once the message is claimed, even if it turns out malformed.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.pn.PushNotificationTokenProvider;

import java.util.Map;

import net.dalsalix.mc.model.PushNotificationMessage;
import net.dalsalix.mc.utils.AsyncObservable;
import net.dalsalix.mc.utils.AsyncObserverSubject;
import net.dalsalix.mc.utils.Log;

public class InternalPushNotificationManagerImpl implements InternalPushNotificationManager {

    private static final String TAG = "InternalPushNotificationManagerImpl";
    /**
     * When set to true, the raw registration token is logged.
     */
    private static boolean DEBUG = false;

    final AsyncScheduler scheduler;
    private final PushNotificationTokenProvider provider;

    private final AsyncObserverSubject<String> asyncTokenChangedObserverSubject = new AsyncObserverSubject<>();
    private final AsyncObserverSubject<PushNotificationMessage> asyncMessageObserverSubject = new AsyncObserverSubject<>();

    /**
     * Keys read from the incoming data map: the event name and its payload.
     */
    private static final String DATA_KEY__EVENT = "event";
    private static final String DATA_KEY__PAYLOAD = "payload";

    public InternalPushNotificationManagerImpl(AsyncScheduler scheduler, PushNotificationTokenProvider provider) {
        this.scheduler = scheduler;
        this.provider = provider;
    }

    @Override
    public AsyncObservable<PushNotificationMessage> getAsyncMessageObservable() {
        return asyncMessageObserverSubject.getObservable();
    }

    @Override
    public AsyncObservable<String> getAsyncTokenChangedObservable() {
        return asyncTokenChangedObserverSubject.getObservable();
    }

    @Override
    public Promise<String> getRegistrationTokenAsync() {
        Log.d(TAG, "Start fetching push notification registration token");
        return provider
                .registerForPushNotificationsAsync()
                .continueOnUi(token -> {
                    Log.d(TAG, "Fetch push notification registration token finished.");

                    if (DEBUG) Log.d(TAG, "Registration Token: " + token);

                    if (token == null || token.isEmpty()) {
                        Log.w(TAG, "Push notification registration token is null or empty. No push notification will be received.");
                    }
                    return token;
                })
                .catchOnUi(e -> {
                    Log.e(TAG, "Failed to fetch push notification registration token", e);
                    // Rethrowing keeps the returned promise failed; the handler only adds logging.
                    throw e;
                });
    }

    @Override
    public Promise<Boolean> receivedPushNotification(Map<String, String> msg) {
        return Async.switchToScheduler(scheduler, scheduler, () -> {
            if (msg == null) {
                Log.e(TAG, "Failed to decode push notification. Data is null");
                // false tells the caller the message was not handled here.
                return Async.PromiseFromResult(false);
            }

            // A map without the marker key belongs to another sender and is left unhandled.
            if (!msg.containsKey("https://zallevo.com/messaging")) {
                // this intent is not for the tapkey client
                return Async.PromiseFromResult(false);
            }

            Log.d(TAG, "Received push notification");

            // A key present with a null value still yields null and is rejected below.
            String eventName = msg.containsKey(DATA_KEY__EVENT)
                    ? msg.get(DATA_KEY__EVENT)
                    : null;

            // Returns true: the message is claimed as this client's but cannot be used.
            if (eventName == null || eventName.isEmpty()) {
                Log.e(TAG, "Failed to read push notification. Event type missing");
                return Async.PromiseFromResult(true);
            }

            String payload = msg.containsKey(DATA_KEY__PAYLOAD)
                    ? msg.get(DATA_KEY__PAYLOAD)
                    : null;

            if (payload == null) {
                Log.e(TAG, "Failed to read push notification. Payload missing");
                return Async.PromiseFromResult(true);
            }

            PushNotificationMessage.PushNotificationEventType eventType;
            try {
                // valueOf needs the exact constant name, matched case-sensitively. Any other name
                // throws, which is caught and answered with true.
                eventType = PushNotificationMessage.PushNotificationEventType.valueOf(eventName);
            } catch (Exception e) {
                Log.w(TAG, "Unknown EventType " + eventName);
                return Async.PromiseFromResult(true);
            }

            // invoke observers
            PushNotificationMessage message = new PushNotificationMessage(eventType, payload);
            // The observers' promise is mapped to true, so the caller learns the message was
            // handled.
            return asyncMessageObserverSubject.invoke(message).asConst(true);
        });
    }

    @Override
    public Promise<Void> updateRegistrationToken(String token) {
        // The token is forwarded unchanged to the observers, even when null or empty.
        return Async.switchToScheduler(scheduler, scheduler, () -> {
            Log.d(TAG, "Update Push Notification Registration Token");

            if (DEBUG) Log.d(TAG, "Registration Token: " + token);

            // invoke observers
            return asyncTokenChangedObserverSubject.invoke(token).asVoid();
        });
    }
}
