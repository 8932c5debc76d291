package com.zallevo.mobile.pn;

import com.zallevo.mobile.concurrent.Promise;

/**
 * Supplies the push service's registration token of this device.
 */
public interface PushNotificationTokenProvider {

    /**
     * Registers with the push service and resolves to the registration token.
     */
    Promise<String> registerForPushNotificationsAsync();
}
