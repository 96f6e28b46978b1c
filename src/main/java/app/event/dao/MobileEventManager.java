/*
 * Records app analytics events as a process-wide singleton. Each event is stamped with the current
 * time, the app's package name and its version, then written through a MobileEventStore chosen at
 * construction: SqliteMobileEventStore when ConfigStore reports the GP version, otherwise
 * ProviderEventDao. Insert calls either write immediately or, for the background type, queue a
 * MobileEvent in pendingEvents, which flushPendingEvents later hands to the store's batchInsert in
 * one call. Query methods turn store cursors into MobileEvent lists through cursorToEvents, which
 * closes each cursor. Most failures are logged and reported as -1, null or an empty list rather
 * than thrown.
 */
package app.event.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.RemoteException;

import tct.datahub.support.ConfigStore;
import app.filemanager.util.Logger;
import tct.datahub.support.MapConverter;
import tct.datahub.support.TimeUtil;
import app.calbetix.scheduler.DataHubManagerChooser;
import app.event.model.MobileEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobileEventManager implements MobileEventDao {
    /**
     * Guards only the construction step in getInstance; no other method takes this lock.
     */
    public static final Object LOCK = new Object();
    public Context context;
    public MobileEventStore store;

    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed manager once
     * the field is non-null.
     */
    public static volatile MobileEventManager instance;

    /**
     * Static and set by the constructor; every event built here copies packageName and appVersion
     * from these fields.
     */
    public static String packageName;

    public static String appVersion;
    public static final String TAG = "f";

    /**
     * Queue for background inserts; CopyOnWriteArrayList lets other threads add events while
     * batchInsert iterates over a snapshot without a ConcurrentModificationException.
     */
    public List<MobileEvent> pendingEvents = new CopyOnWriteArrayList<MobileEvent>();

    public MobileEventManager(Context context) {
        this.context = context;
        DataHubManagerChooser.getDataHubManager(context);
        packageName = this.context.getApplicationInfo().packageName;
        // appVersion must be read before the store is built because both store constructors
        // receive it.
        appVersion = getAppVersion();
        if (ConfigStore.getInstance(context).isGpVersion()) {
            store = new SqliteMobileEventStore(context,appVersion);
        } else {
            store = new ProviderEventDao(this.context, appVersion);
        }
    }

    /**
     * Double-checked locking: once instance is set, callers return without locking, and the second
     * check inside the lock stops two racing threads from each building a manager. The context
     * passed by later calls is ignored once an instance exists.
     */
    public static MobileEventManager getInstance(Context context) {
        if (null != instance)     //first null check
        {
            return instance;
        }

        synchronized (LOCK)
        {
            if (null == instance)
            {
                instance = new MobileEventManager(context);
            }
            return instance;
        }
    }

    public final void logInsertResult(long insertId, String methodName, ContentValues values) {
        // -1 is the failure marker returned by store inserts.
        if (insertId != -1) {
            Logger.debug(TAG, methodName + " success! insert values :" + values + ","
                    + "insertId:" + insertId);
        } else {
            Logger.debug(TAG, methodName + " failed! insert values :" + values + ","
                    + "insertId:" + insertId);
        }
    }

    /**
     * "insert_type_one" and any unknown type write now and return the row id;
     * "insert_type_background" queues the error and returns -1; "insert_type_batch" writes nothing
     * and returns -1. When the store reports itself unavailable nothing happens and -1 is
     * returned. A null type throws NullPointerException from the switch, which this method does
     * not catch.
     */
    @Override
    public long insertEventByType(String errorType, String errorMessage, String type) {
        if(store.isUnavailable()){
            return -1L;
        }
        long rowID = -1L;
        try {
            switch (type) {
                case "insert_type_one":
                    rowID = insertThrowable(errorType, errorMessage);
                    break;
                case "insert_type_background":
                    rowID = insertThrowableLazy(errorType, errorMessage);
                    break;
                case "insert_type_batch":
                    // nothing is inserted for the batch type
                    break;
                default:
                    rowID = insertThrowable(errorType, errorMessage);
                    break;
            }
        } catch (SQLiteException e) {
            // Only SQLiteException is absorbed here; rowID stays -1 so the caller sees a failure.
            Logger.error(e.toString());
        }

        return rowID;
    }

    /**
     * Unlike the other inserts this does not check store.isUnavailable(). The duration is passed
     * through unchanged; the SQLite store adds it to any duration already stored for the same
     * activity.
     */
    @Override
    public long insertActivitySession(String activityName, int duration) {
        String happenTime = String.valueOf(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put("activityName", activityName);
        values.put("happenTime", happenTime);
        values.put("packageName", packageName);
        values.put("appVersion", appVersion);
        values.put("duration", duration);
        long rowID=-1L;
        try {
            rowID = store.insertActivitySession(values);
            logInsertResult(rowID, "insertActivitySession", values);
        }catch (SQLiteException e){
            Logger.error(e.toString());
        }

        return rowID;
    }

    @Override
    public void migrateActivitySessions() {
        // Moves accumulated session rows into the event table; see the store's implementation for
        // how rows are copied and cleared.
        store.migrateActivitySessions();
    }

    /**
     * Same dispatch as insertEventByType. An empty or null eventId is rejected inside both
     * helpers, so it yields -1 on the immediate and the background path alike.
     */
    @Override
    public long insertEventWithMap(String eventType, String eventSubType, String eventId,
                                   Map<String, Object> paraMap, String type) {
        if(store.isUnavailable()){
            return -1L;
        }
        long rowID = -1L;
        try {
            switch (type) {
                case "insert_type_one":
                    rowID = insertEventFromMap(eventType, eventSubType, eventId, paraMap);
                    break;
                case "insert_type_background":
                    rowID = insertEventLazy(eventType, eventSubType, eventId, paraMap);
                    break;
                case "insert_type_batch":
                    // nothing is inserted for the batch type
                    break;
                default:
                    rowID = insertEventFromMap(eventType, eventSubType, eventId, paraMap);
                    break;
            }
        }catch (SQLiteException e){
            Logger.error(e.toString());
        }

        return rowID;
    }

    @Override
    public List<MobileEvent> queryEventsById(long startId, long endId) {
        // An invalid range makes queryCursorById return null, which cursorToEvents turns into an
        // empty list. With the SQLite store startId is inclusive and endId exclusive.
        Cursor c = queryCursorById(startId, endId);
        List<MobileEvent> events = cursorToEvents(c);
        Logger.debug(TAG, "queryMobileEventById :" + events.toString());
        return events;
    }

    /**
     * Returns the highest _id, or -1 when the table is empty or the query throws; unlike the
     * inserts this catches every Exception.
     */
    @Override
    public long queryNewestEventId() {
        Cursor cursor = null;
        long newestId = -1L;
        try {
            cursor = store.queryNewestCursor();
            if (cursor != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the isAfterLast
                // check keeps getLong from reading a missing row.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    newestId = cursor.getLong(cursor.getColumnIndex("_id"));
                    Logger.debug(TAG, "queryNewestMobileEventId ,newest _id:" + newestId);
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (newestId == -1L) {
            Logger.debug(TAG,
                    "queryNewestMobileEventId, the MobileEvent table is empty,return -1!");
        }

        Logger.debug(TAG, "queryNewestMobileEventId " + newestId);
        return newestId;
    }

    /**
     * Applies the same range checks as queryCursorById, then probes the range and deletes only if
     * rows exist. For example startId 5 and endId 5 pass the checks, but the SQLite store's
     * half-open range matches nothing, so only the "no record" message is logged.
     */
    @Override
    public void deleteEventsById(long startId, long endId) {
        if (startId < 0 || endId < 0 || startId > endId) {
            Logger.debug(TAG, "deleteMobileEventById ,startId or endId "
                    + "can't be less than zero or "
                    + "endId can't less than startId!");
            return;
        }
        try {
            Cursor c = queryCursorById(startId,endId);
            boolean hasRows;
            try {
                // The probe cursor is closed in the finally block even if getCount throws, before
                // the delete runs.
                hasRows = c != null && c.getCount() > 0;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (hasRows) {
                int deleteId = store.deleteRange(startId, endId);

                // Only -1 counts as failure; a delete of zero rows is logged as success.
                if (deleteId != -1) {
                    Logger.debug(TAG,
                            "deleteMobileEventById success! delete startId:" + startId + ","
                                    + "endId:" + endId);
                } else {
                    Logger.debug(TAG,
                            "deleteMobileEventById failed! delete startId:" + startId + ","
                                    + "endId:" + endId);
                }
            } else {
                Logger.debug(TAG,
                        "no MobileEvent record found between startId " + startId + " and endId "
                                + endId
                                + ", can not delete!");
            }
        } catch (SQLiteException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Hands the whole queue to the store. The SQLite store clears the list only after a committed
     * transaction, so a failed flush leaves the events queued for the next call. Exceptions,
     * including the checked ones batchInsert declares, are logged.
     */
    @Override
    public void flushPendingEvents() {
        try {
            this.batchInsert(this.pendingEvents);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Returns null when the store gives no cursor, which the SQLite store always does, whereas the
     * other query methods return an empty list.
     */
    @Override
    public List<MobileEvent> queryRecordDateEvents() {
        Cursor cursor = store.queryRecordDateCursor();
        if(null!=cursor){
            List<MobileEvent> events = cursorToEvents(cursor);
            Logger.debug(TAG,"queryRecordDateMobileEvent "+events.toString());
            return events;
        }
        else return null;
    }

    /**
     * A null date or a day with no rows yields an empty list.
     */
    @Override
    public List<MobileEvent> queryEventsByDay(String date) {
        Cursor c = queryCursorByDay(date);
        List<MobileEvent> events = cursorToEvents(c);
        Logger.debug(TAG, "queryMobileEventByDay :" + events.toString());
         return events;
    }

    /**
     * cursor 持有资源句柄，必须在finally中关闭
     */
    public final List<MobileEvent> cursorToEvents(Cursor cursor) {
        // Reads rows from first to last into MobileEvents. teyeId comes from store.getTeyeId()
        // once per call, not from the cursor, so every event in one result carries the same value.
        // An exception part way keeps the rows already read, and a null cursor gives an empty
        // list.
        List<MobileEvent> events = new ArrayList<MobileEvent>();
        events.clear();

        if (cursor != null) {
            try {
                String teyeId = store.getTeyeId();
                // An empty cursor is after its last row right after moveToFirst, so the loop body
                // never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MobileEvent mobileEvent = new MobileEvent();
                    mobileEvent.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    mobileEvent.setHappenTime(cursor.getString(cursor.getColumnIndex("happenTime")));
                    mobileEvent.setPackageName(cursor.getString(cursor.getColumnIndex("packageName")));
                    mobileEvent.setTeyeId(teyeId);
                    mobileEvent.setEventType(cursor.getString(cursor.getColumnIndex("eventType")));
                    mobileEvent.setEventSubType(cursor.getString(cursor.getColumnIndex("eventSubType")));
                    mobileEvent.setEventId(cursor.getString(cursor.getColumnIndex("eventId")));
                    mobileEvent.setParaMap(cursor.getString(cursor.getColumnIndex("paraMap")));
                    mobileEvent.setAppVersion(cursor.getString(cursor.getColumnIndex("appVersion")));
                    mobileEvent.setSystemInfo(cursor.getString(cursor.getColumnIndex("systemInfo")));
                    mobileEvent.setActivityName(cursor.getString(cursor.getColumnIndex("activityName")));
                    mobileEvent.setActionName(cursor.getString(cursor.getColumnIndex("actionName")));
                    mobileEvent.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                    mobileEvent.setErrorType(cursor.getString(cursor.getColumnIndex("errorType")));
                    mobileEvent.setErrorMessage(cursor.getString(cursor.getColumnIndex("errorMessage")));
                    events.add(mobileEvent);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return events;
    }

    /**
     * Null when package info cannot be read; appVersion then stays null in every event this
     * manager builds.
     */
    public final String getAppVersion() {
        String versionName = null;
        PackageInfo pi = getPackageInfo();
        if (pi != null) {
            versionName = pi.versionName;
        }
        return versionName;
    }

    /**
     * Any failure of the package lookup is logged and yields null.
     */
    public final PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return pi;
    }

    /**
     * Rejects a null or empty eventId before reading the clock. happenTime is
     * System.currentTimeMillis() written as a decimal string, and paraMap becomes one string
     * through MapConverter before both go into the row values.
     */
    public final long insertEventFromMap(String eventType, String eventSubType, String eventId,
                                    Map<String, Object> paraMap) {
        long rowID = -1L;
        if (eventId == null || eventId.equals("")) {
            Logger.debug(TAG, "insertEvent, eventId can't be empty!");
            return rowID;
        }

        String happenTime = String.valueOf(System.currentTimeMillis());
        String para = MapConverter.toJsonString(paraMap);
        ContentValues values = buildEventValues(eventType, eventSubType, eventId, happenTime, para);
        try {
            rowID = store.insertEvent(values);
            logInsertResult(rowID, "insertEvent By Map", values);
        } catch(SQLiteException e){
            Logger.error(e.toString());
        }

        return rowID;
    }



    /**
     * The timestamp is taken when the event is queued, not when it is flushed. The method returns
     * -1 on every path, so a caller cannot tell a queued event from a failure.
     */
    public final long insertEventLazy(String eventType, String eventSubType, String eventId,
                                 Map<String, Object> paraMap) {
        if (eventId == null || eventId.equals("")) {
            Logger.debug(TAG, "insertEvent, eventId can't be empty!");
            return -1;
        }

        try {
            String happenTime = String.valueOf(System.currentTimeMillis());
            String para = MapConverter.toJsonString(paraMap);
            MobileEvent event = buildLazyEvent(eventType, eventSubType, eventId, happenTime, para);
            this.pendingEvents.add(event);
            Logger.debug(TAG, "insertEventLazy by map ,the insert value is:" + event);
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return -1;
    }

    /**
     * A null or empty list returns -1 without touching the store; otherwise the store's result is
     * returned, which for the SQLite store is the id of the last row inserted. The declared
     * exceptions propagate to the caller.
     */
    public final long batchInsert(List<MobileEvent> list) throws RemoteException, OperationApplicationException {
        long insertId=-1L;
        if (list == null || list.size() == 0) {
            Logger.debug(TAG, "batchInsert, the newly event list is empty, quit batchInsert.");
            return insertId;
        }
        insertId = store.batchInsert(list);
        return insertId;
    }

    /**
     * Error rows set only time, package, version, error type and message; there is no eventId
     * check here, so null type or message values are written as given.
     */
    public final long insertThrowable(String errType, String errMsg) {
        long rowID = -1L;

        String happenTime = String.valueOf(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put("happenTime", happenTime);
        values.put("packageName", packageName);
        values.put("appVersion", appVersion);
        values.put("errorType", errType);
        values.put("errorMessage", errMsg);

        try {
            rowID = store.insertEvent(values);
            logInsertResult(rowID, "insertThrowable", values);
        }catch (SQLiteException e){
            Logger.error(e.toString());
        }

        return rowID;
    }

    /**
     * Queues an error event like insertThrowable would write it and returns -1 on every path.
     */
    public final long insertThrowableLazy(String errType, String errMsg) {
        try {
            String happenTime = String.valueOf(System.currentTimeMillis());
            MobileEvent event = new MobileEvent();
            event.setHappenTime(happenTime);
            event.setPackageName(packageName);
            event.setAppVersion(appVersion);
            event.setErrorType(errType);
            event.setErrorMessage(errMsg);

            this.pendingEvents.add(event);
            Logger.debug(TAG, "insertThrowableLazy, the insert value is:" + event);
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return -1;
    }

    /**
     * Holds the same fields as buildEventValues but as an object for the queue; neither builder
     * sets a teyeId.
     */
    public final MobileEvent buildLazyEvent(String eventType, String eventSubType, String eventId,
                                       String happenTime, String para) {
        MobileEvent event = new MobileEvent();
        event.setHappenTime(happenTime);
        event.setPackageName(packageName);
        event.setEventType(eventType);
        event.setEventSubType(eventSubType);
        event.setEventId(eventId);
        event.setParaMap(para);
        event.setAppVersion(appVersion);

        return event;
    }

    public final ContentValues buildEventValues(String eventType, String eventSubType, String eventId,
                                           String happenTime, String para) {
        ContentValues values = new ContentValues();
        values.put("happenTime", happenTime);
        values.put("packageName", packageName);
        values.put("eventType", eventType);
        values.put("eventSubType", eventSubType);
        values.put("eventId", eventId);
        values.put("paraMap", para);
        values.put("appVersion", appVersion);

        return values;
    }

    /**
     * The window runs from the parsed start of the date to 86,400,000 ms later (24 × 3,600,000).
     * With the SQLite store both ends are inclusive, so an event stamped exactly at startTime +
     * 86400000 also falls in the next day's window. A parse failure is logged and leaves the
     * cursor null.
     */
    public Cursor queryCursorByDay(String date) {
        Cursor c = null;
        if (date == null) {
            Logger.debug(TAG,
                    "queryMobileEventCursorByDay ,date can't be empty!");
            return c;
        }
        try {
            long startTime = TimeUtil.dateToMillis(date);
            long endTime = startTime + 86400000L;
            c = store.queryByTimeRange(startTime, endTime);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        // This count check only logs; the open cursor is returned either way and the caller must
        // close it, which cursorToEvents does.
        if (c == null || c.getCount() <= 0) {
            Logger.debug(TAG,
                    "queryMobileEventCursorByDay, no MobileEvent record found of date :" + date);
        }

        return c;
    }

    /**
     * Rejects negative ids or startId greater than endId; equal ids are allowed. The caller owns
     * and must close the returned cursor.
     */
    public final Cursor queryCursorById(long startId, long endId) {
        Cursor c = null;
        if (startId < 0 || endId < 0 || startId > endId) {
            Logger.debug(TAG,
                    "queryMobileEventCursorById ,startId or endId "
                            + "can't be less than zero or "
                            + "endId can't less than startId!");
            return c;
        }

        try {
            c = store.queryByIdRange(startId, endId);

        } catch (Exception e) {
            Logger.error(e.toString());
        }
        if (c == null || c.getCount() <= 0) {
            Logger.debug(TAG, "queryMobileEventCursorById, no MobileEvent record found between "
                    + "startId :"
                    + startId + " and endId:" + endId);
        }

        return c;
    }


}
