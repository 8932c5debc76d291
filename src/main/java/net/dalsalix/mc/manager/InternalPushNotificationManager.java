package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Promise;

import java.util.Map;

import net.dalsalix.mc.model.PushNotificationMessage;
import net.dalsalix.mc.utils.AsyncObservable;

/**
 * Receives push notifications and registration tokens and hands them to observers.
 */
public interface InternalPushNotificationManager {

    AsyncObservable<PushNotificationMessage> getAsyncMessageObservable();

    AsyncObservable<String> getAsyncTokenChangedObservable();

    Promise<String> getRegistrationTokenAsync();

    /**
     * Resolves true when the message was meant for this client.
     */
    Promise<Boolean> receivedPushNotification(Map<String, String> msg);

    Promise<Void> updateRegistrationToken(String token);
}
