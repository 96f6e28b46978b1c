/*
 * Contract for recording app events and activity sessions, reading them back by id range or day,
 * deleting id ranges, and flushing events queued for later writing.
 */
package app.event.dao;

import app.event.model.MobileEvent;

import java.util.List;
import java.util.Map;

public interface MobileEventDao {
    public long insertActivitySession(String activityName, int duration);

    /**
     * In MobileEventManager, insertType selects immediate writing, queuing until
     * flushPendingEvents, or no write at all, and the returned row id is -1 unless the event was
     * written immediately.
     */
    public long insertEventWithMap(String eventType, String eventSubType, String eventId,
            Map<String, Object> paraMap, String insertType);

    public long insertEventByType(String errorType, String errorMessage, String insertType);

    public List<MobileEvent> queryEventsById(long startId, long endId);

    public List<MobileEvent> queryEventsByDay(String date);


    public List<MobileEvent> queryRecordDateEvents();

    public void deleteEventsById(long startId, long endId);

    public void flushPendingEvents();

    public void migrateActivitySessions();

    public long queryNewestEventId();
}
