package tct.gpdatahub.sdk;

/**
 * How an event is recorded: each occurrence with its time, or counted per date. The name is
 * stored in mobile_event.eventType.
 */
public enum TctDataHubEventType {
    TYPE_RECORD_BY_TIME,
    TYPE_RECORD_BY_DATE;

    public String getName() {
        return name();
    }
}
