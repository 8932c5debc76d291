package com.zallevo.mobile.manager;

import com.zallevo.mobile.model.KeyDetails;

import java.util.List;

import net.dalsalix.mc.utils.AsyncObservable;

/**
 * The keys kept on this device, per signed-in user.
 */
public interface KeyManager {

    /**
     * The keys stored for the user, each with its grant.
     */
    List<KeyDetails> getLocalKeys(String userId);

    /**
     * Fires after the stored keys were updated.
     */
    AsyncObservable<KeyChangedEvent> getKeyUpdateObservable();

    /**
     * Tells that the keys stored on this device changed.
     */
    final class KeyChangedEvent {
    }
}
