package net.dalsalix.mc.model;

/**
 * A push notification meant for this client: its event and the payload as sent.
 */
public class PushNotificationMessage {

    public enum PushNotificationEventType {
        /** New or changed notifications (keys, grants) wait at the backend. */
        PollNotifications
    }

    private final PushNotificationEventType eventType;
    private final String payload;

    public PushNotificationMessage(PushNotificationEventType eventType, String payload) {
        this.eventType = eventType;
        this.payload = payload;
    }

    public PushNotificationEventType getEventType() {
        return eventType;
    }

    public String getPayload() {
        return payload;
    }
}
