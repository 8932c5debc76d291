/*
 * Feeds raw push messages into InternalPushNotificationManagerImpl and checks which ones reach its
 * observers. Each message is a string map with an optional marker key, an event name and a fixed
 * payload. The returned promise reports whether the manager claimed the message, separately from
 * whether it was passed on.
 */
package net.dalsalix.mc.manager;

import static com.zallevo.mobile.concurrent.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.model.PushNotificationMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternalPushNotificationManagerImplTest {

    /**
     * Uses the current scheduler so delivery runs on the looper that await drives.
     */
    private final InternalPushNotificationManagerImpl manager = new InternalPushNotificationManagerImpl(AsyncSchedulers.current(), null);

    /**
     * The marker key with an empty value tags a message as meant for this client; the payload is
     * the same in every message.
     */
    private static Map<String, String> message(boolean marker, String event) {
        Map<String, String> msg = new HashMap<>();
        if (marker) msg.put("https://zallevo.com/messaging", "");
        msg.put("event", event);
        msg.put("payload", "{\"lock\":\"A\"}");
        return msg;
    }

    @Test
    public void onlyKnownEventsForThisClientReachTheObservers() throws Exception {
        List<PushNotificationMessage> received = new ArrayList<>();
        manager.getAsyncMessageObservable().addObserver(received::add);

        // A tagged known event is claimed, and its type and payload reach the observer.
        assertTrue(await(manager.receivedPushNotification(message(true, "PollNotifications"))).get());
        assertEquals(1, received.size());
        assertEquals(PushNotificationMessage.PushNotificationEventType.PollNotifications, received.get(0).getEventType());
        assertEquals("{\"lock\":\"A\"}", received.get(0).getPayload());

        // A tagged but unknown event is still claimed, yet reaches no observer.
        assertTrue(await(manager.receivedPushNotification(message(true, "NoSuchEvent"))).get());
        // Without the marker the manager doesn't claim the message, and the observer count stays
        // at 1.
        assertEquals(false, await(manager.receivedPushNotification(message(false, "PollNotifications"))).get());
        assertEquals(1, received.size());
    }
}
