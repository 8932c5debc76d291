package net.dalsalix.mc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.model.PushNotificationMessage;
import net.dalsalix.mc.utils.Holder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternalPushNotificationManagerImplTest {

    private final InternalPushNotificationManagerImpl manager = new InternalPushNotificationManagerImpl(AsyncSchedulers.current(), null);

    private static <T> T await(Promise<T> promise) throws Exception {
        Holder<AsyncResult<? extends T>> result = new Holder<>();
        promise.register(r -> result.value = r);
        for (int i = 0; i < 100 && result.value == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result.value);
        return result.value.get();
    }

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

        assertTrue(await(manager.receivedPushNotification(message(true, "PollNotifications"))));
        assertEquals(1, received.size());
        assertEquals(PushNotificationMessage.PushNotificationEventType.PollNotifications, received.get(0).getEventType());
        assertEquals("{\"lock\":\"A\"}", received.get(0).getPayload());

        assertTrue(await(manager.receivedPushNotification(message(true, "NoSuchEvent"))));
        assertEquals(false, await(manager.receivedPushNotification(message(false, "PollNotifications"))));
        assertEquals(1, received.size());
    }
}
