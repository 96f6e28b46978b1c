/*
 * Wraps the event DAO that ServiceLocator returns, inserting sessions and events and reading them
 * back as JSON payloads holding a time zone, an event list and optionally a base-info block. Each
 * successful insert is reported through the InsertListener, which by default is this client
 * itself, and that forwards the new row id and a table number to the IDataHubManager service. The
 * static flags useTeyeId and includeBaseInfo are reset from ConfigStore by every constructor call
 * and shared by all instances, and the service reference is looked up lazily and cached in a
 * static field.
 */
package app.datahub2;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ralsalia.internal.gpdatahub.IDataHubManager;

import tct.datahub.support.ConfigStore;
import tct.datahub.support.JsonBuilder;
import app.filemanager.util.Logger;
import tct.datahub.support.TimeUtil;
import app.event.dao.MobileEventDao;
import app.calbetix.service.ServiceLocator;
import app.calbetix.scheduler.DataHubManagerChooser;
import app.datahub.upload.BaseInfoHelper;
import tct.gpdatahub.sdk.TctDataHubEventType;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataHubClient implements InsertListener {
    public static final String TAG = "d";
    public Context context;
    public InsertListener listener;
    /**
     * Overwritten by every constructor; it picks which DAO ServiceLocator returns and where
     * buildBaseInfo gets its id.
     */
    public static boolean useTeyeId = false;
    public static boolean includeBaseInfo = false;
    /**
     * Shared by all clients and filled on first need by getTeyeId or onInsertEvent.
     */
    public static IDataHubManager dataHubService;
    public MobileEventDao eventRepository;
    public String userId;

    public DataHubClient(Context context) {
        this.context = context;
        // Because the client registers itself, inserts go straight to onInsertEvent unless
        // setListener later swaps the listener.
        setListener(this);
        useTeyeId = ConfigStore.getInstance(context).isGpVersion();
        includeBaseInfo = ConfigStore.getInstance(context).isInitialized();
        userId = ConfigStore.getInstance(context).getInsertType();
        eventRepository = ServiceLocator.getInstance().getDataService(useTeyeId, context);
    }

    public void clearEvents() {
        eventRepository.migrateActivitySessions();
    }

    /**
     * Set inserting event listener.
     */
    public void setListener(InsertListener listener) {
        this.listener = listener;
    }

    public void recordEvent(String sessionType, int inPackage) {
        // -1 marks a failed insert: an exception leaves it unchanged, and the listener is called
        // only once the DAO has returned a row id.
        long data = -1;
        try {
            data = eventRepository.insertActivitySession(sessionType, inPackage);
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        if (listener != null && data != -1) {
            listener.onInsertEvent(data, 3);
        }
    }

    /**
     * Insert event data to dataHub database.
     */
    public void recordEventWithParams(String faceAttr, String timeUnit, String packageMonitored, Map<String, Object> params) {
        long insertedRowId = -1 ;
        try {
            insertedRowId = eventRepository.insertEventWithMap(faceAttr, timeUnit, packageMonitored, params, userId);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        if (listener != null && insertedRowId != -1) {
            // The table number sent with the id depends on the event type: 0 for the
            // record-by-date type, 1 for any other or a null type; recordEvent sends 3 and
            // recordSimpleEvent sends 4.
            if (null != faceAttr && faceAttr.equals(TctDataHubEventType.TYPE_RECORD_BY_DATE.getName())){
                listener.onInsertEvent(insertedRowId, 0);
            } else {
                listener.onInsertEvent(insertedRowId, 1);
            }
        }
    }

    /**
     * Insert event data to dataHub database.
     */
    public void recordSimpleEvent(String timeUnit, String actionType) {
        long insertedRowId = -1 ;
        try {
            insertedRowId = eventRepository.insertEventByType(timeUnit, actionType, userId);
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        if (listener != null && insertedRowId != -1) {
            listener.onInsertEvent(insertedRowId, 4);
        }
    }

    /**
     * Get the inserted events by event name.
     */
    public String getEventsByName(String countEventName) {
        JSONArray eventListObject = JsonBuilder.toJsonArray(eventRepository.queryEventsByDay(countEventName));
        // Every read method builds its payload the same way, so the baseInfo block appears in all
        // of them or in none, according to the static includeBaseInfo.
        String data = buildPayload(includeBaseInfo, "timeZone", TimeUtil.getTimeZone(), "eventList", eventListObject);
        return data;
    }

    /**
     * Get the cached events based on the event ids.
     */
    public String getEventsBetween(long idBegin, long idEnd) {
        JSONArray eventListObject = JsonBuilder.toJsonArray(eventRepository.queryEventsById(idBegin, idEnd));
        String data = buildPayload(includeBaseInfo, "timeZone", TimeUtil.getTimeZone(), "eventList", eventListObject);
        return data;
    }

    /**
     * Get the last cached event id.
     */
    public long getEventCount() {
        // Returns the newest stored event id from the DAO, not a row count.
        return eventRepository.queryNewestEventId();
    }

    public String getAllEventsJson() {
        JSONArray eventListObject = JsonBuilder.toJsonArray(eventRepository.queryRecordDateEvents());
        return buildPayload(includeBaseInfo, "timeZone", TimeUtil.getTimeZone(), "eventList", eventListObject);
    }

    /**
     * Delete the events in the given id range.
     */
    public void updateEventStatus(long begin, long end) {
        try {
            // Failures are only logged, so a caller cannot tell whether the range was deleted.
            eventRepository.deleteEventsById(begin, end);
        }catch (Exception e){
            Logger.error(e.toString());
        }
    }

    public final String buildPayload(boolean includeBaseInfo,
                                String timeZoneName,
                                String timeZoneValue,
                                String eventFieldName,
                                JSONArray eventArray){
        // With includeBaseInfo true, a baseInfo entry from buildBaseInfo sits between the time
        // zone and the event list; buildBaseInfo can return null, and that null is passed as the
        // value.
        return includeBaseInfo ? JsonBuilder.toJsonWithObject(
                timeZoneName, timeZoneValue, "baseInfo", buildBaseInfo(), eventFieldName,
                eventArray) : JsonBuilder.toJson(
                timeZoneName, timeZoneValue, eventFieldName, eventArray);
    }

    public final JSONObject buildBaseInfo(){
        JSONObject baseInfo = null;
        try {
            // With useTeyeId the id comes from the remote service, otherwise from the stored
            // config. An empty id, including the empty string getTeyeId returns after a
            // RemoteException, skips the base info and leaves the result null.
            String teyeId = "";
            if (useTeyeId) {
                teyeId = getTeyeId();
            } else {
                teyeId = ConfigStore.getInstance(context).getStoredTeyeId();
            }

            if (!TextUtils.isEmpty(teyeId)) {
                baseInfo =  BaseInfoHelper.buildBaseInfo(context,teyeId);
            }
        }catch (Exception e){
            Logger.error(e.toString());
        }

        return baseInfo;
    }

    public final String getTeyeId(){
        // Same lazy lookup as onInsertEvent; the result is cached in the static field for every
        // client.
        if (dataHubService == null) {
            dataHubService = DataHubManagerChooser.getDataHubManager(context);
        }

        try {
            return dataHubService.getTeyeId();
        } catch (RemoteException e) {
            Logger.error(e.toString());
        }
        return "";
    }

    @Override
    public void onInsertEvent(long id, int eventTableId) {
        try {
            // If the lookup still yields null, the call below throws and the exception is caught
            // and logged at debug level, so a failed notification never undoes or fails the
            // insert.
            if (dataHubService == null) {
                dataHubService = DataHubManagerChooser.getDataHubManager(context);
                Logger.debug(TAG, "[onInsertEvent] service is null!!");
            }
            dataHubService.onInsertEvent(id, eventTableId);
        } catch (Exception e) {
            Logger.debug(TAG, "[onInsertEvent] Exception" + e.getMessage());
        }
    }
}
