/*
 * Wraps the activity-session DAO that ServiceLocator supplies for the current ConfigStore version
 * flag, writing records and returning them as UploadRecord lists. Insert errors are only logged,
 * while the two queries let any exception reach the caller.
 */
package app.datahub2;

import android.content.Context;

import tct.datahub.support.ConfigStore;
import app.filemanager.util.Logger;
import app.event.dao.ActivitySessionDao;
import app.event.model.UploadRecord;
import app.calbetix.service.ServiceLocator;

import java.util.List;

public class EventStore {
    public ActivitySessionDao eventRepository;
    public ConfigStore settings;
    /**
     * Static and overwritten by each constructor, so the most recently built store sets it for all
     * of them.
     */
    public static boolean debugMode = false;

    public EventStore(Context context) {
        settings = ConfigStore.getInstance(context);
        debugMode = settings.isGpVersion();
        eventRepository = ServiceLocator.getInstance().getDeviceService(debugMode, context);
    }

    /**
     * Insert event data to dataHub database.
     */
    public void insertEvent(String eventTag, long timestamp, String key, int type, String value, int duration, int isComplete, String note) {
        try {
            eventRepository.insertRecord(eventTag, timestamp, key, type, value, duration, isComplete, note);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    public List<UploadRecord> getAllEvents() {
        return eventRepository.queryAllSessions();
    }

    public List<UploadRecord> getEventsSince(long timestamp) {
        return eventRepository.queryActivitySessions(timestamp);
    }
}
