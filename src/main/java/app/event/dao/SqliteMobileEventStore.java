/*
 * Stores events in the mobile_event table of the database opened through SqlParaWrapper, and keeps
 * per-activity time totals in activity_session until migrateActivitySessions copies them into
 * mobile_event and empties that table. Id ranges are half-open [start, end) while time ranges
 * include both ends, and query results come newest _id first. The teyeId comes from the data hub
 * service through the inherited queryTeyeId. Batch writes run in one transaction and clear the
 * caller's list once it commits.
 */
package app.event.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.filemanager.util.Logger;
import app.event.db.SqlParaWrapper;
import app.event.model.MobileEvent;

import java.util.List;

public class SqliteMobileEventStore extends DataHubClient implements MobileEventStore{

    /**
     * The database is opened once in the constructor and shared by every method of this store.
     */
    public SqlParaWrapper dbHelper;
    public SQLiteDatabase database;

    public SqliteMobileEventStore(Context context, String packageName) {
        super(context, packageName);
        dbHelper = new SqlParaWrapper(context);
        database = dbHelper.getDatabase();
    }

    /**
     * Adds the incoming duration to the stored total: stored 30 plus incoming 12 writes 42. When
     * no row exists (-1) or the stored value is 0, the incoming value is used alone. The value
     * must be an Integer, or unboxing fails in the addition. replace overwrites an existing row
     * only if a unique key on activity_session matches; otherwise it adds a row.
     */
    public long insertActivitySession(ContentValues insertValue) {
        long rowID = -1L;

        String activityName = (String) insertValue.getAsString("activityName");
        Integer duration = ((Integer) insertValue.get("duration"));
        int final_duration = 0;
        int old_duration = queryDurationByActivity(activityName);
        if (old_duration > 0) {
            final_duration = duration + old_duration;
        } else {
            final_duration = duration;
        }
        insertValue.put("duration", final_duration);

        rowID = database.replace("activity_session", null, insertValue);
        return rowID;
    }

    @Override
    public void migrateActivitySessions() {
        Logger.info("track activity lifecycle to daily data!");
        Cursor c = database.query("activity_session", null, null, null, null, null,
                null, null);
        while (c.moveToNext()) {
            ContentValues values = new ContentValues();
            String activityName = c.getString(c.getColumnIndex("activityName"));
            String happenTime = c.getString(c.getColumnIndex("happenTime"));
            String packageName = c.getString(c.getColumnIndex("packageName"));
            String appVersion = c.getString(c.getColumnIndex("appVersion"));
            int duration = c.getInt(c.getColumnIndex("duration"));

            values.put("activityName", activityName);
            values.put("happenTime", happenTime);
            values.put("packageName", packageName);
            values.put("appVersion", appVersion);
            values.put("duration", duration);
            values.put("teyeId",getTeyeId());
            insertEvent(values);
        }
        c.close();

        Logger.info("reset life cycle data!");
        database.delete("activity_session",null,null);
    }

    @Override
    public long insertEvent(ContentValues insertValue) {
        return database.insert("mobile_event", null, insertValue);
    }

    @Override
    public Cursor queryRecordDateCursor() {
        return null;
    }

    @Override
    public Cursor queryByTimeRange(long start, long end) {
        return database.query("mobile_event",
                null,
                "happenTime>=? and happenTime<=? ",
                new String[]{String.valueOf(start), String.valueOf(end)},
                null,
                null,
                "_id DESC");
    }

    @Override
    public Cursor queryByIdRange(long startId, long endId) {
        return database.query("mobile_event",
                null,
                "_id>=? and _id<? ",
                new String[]{"" + startId, "" + endId},
                null,
                null,
                "_id DESC");
    }

    @Override
    public boolean isUnavailable() {
        return false;
    }

    @Override
    public int deleteRange(long startId, long endId) {
        return database.delete("mobile_event", "_id>=? and _id<? ",
                new String[]{startId + "", endId + ""});
    }

    /**
     * insertId reflects only the last row written. Each row takes its teyeId from the item itself.
     * An exception reaches endTransaction without setTransactionSuccessful, which rolls back every
     * row and leaves the list intact.
     */
    public long batchInsert(List<MobileEvent> items) {
        long insertId = -1L;


        if (items.size() == 0) {
            Logger.debug("MobileEventDaoHelperGpImp",
                    "batchInsert, the newly event list has been cleared, quit " +
                            "batchInsert transaction.");
            return insertId;
        }

        try {
            database.beginTransaction();
            Logger.debug("MobileEventDaoHelperGpImp", "batchInsert, the newly event list size is:" +
                    items.size() + "\n\r," +
                    "the list is:" + items);
            for (MobileEvent item : items) {
                String happenTime = item.getHappenTime();
                String packageName = item.getPackageName();
                String teyeId = item.getTeyeId();
                String eventType = item.getEventType();
                String eventSubType = item.getEventSubType();
                String eventId = item.getEventId();
                String paraMap = item.getParaMap();
                String appVersion = item.getAppVersion();
                String systemInfo = item.getSystemInfo();
                String actName = item.getActivityName();
                String actionName = item.getActionName();
                String errType = item.getErrorType();
                String errMsg = item.getErrorMessage();

                ContentValues insertValues = new ContentValues();
                insertValues.put("happenTime", happenTime);
                insertValues.put("packageName", packageName);
                insertValues.put("teyeId", teyeId);
                insertValues.put("eventType", eventType);
                insertValues.put("eventSubType", eventSubType);
                insertValues.put("eventId", eventId);
                insertValues.put("paraMap", paraMap);
                insertValues.put("appVersion", appVersion);
                insertValues.put("systemInfo", systemInfo);
                insertValues.put("activityName", actName);
                insertValues.put("actionName", actionName);
                insertValues.put("errorType", errType);
                insertValues.put("errorMessage", errMsg);
                insertId = database.insert("mobile_event", null, insertValues);
            }

            if (insertId == -1) {
                Logger.debug("MobileEventDaoHelperGpImp",
                        "batchInsert failed! ,insertId:" + insertId);
            } else {
                database.setTransactionSuccessful();
                items.clear();
                Logger.debug("MobileEventDaoHelperGpImp",
                        "batchInsert success!,insertId:" + insertId);
            }
            // The transaction is committed only when the final insert succeeded; otherwise the
            // earlier rows are rolled back and the list is kept.
        } catch (Exception e) {
            Logger.error(e.toString());
        } finally {
            // Runs in finally so the transaction always ends; it commits only if it was marked
            // successful above.
            database.endTransaction();
        }

        return insertId;
    }

    @Override
    public Cursor queryNewestCursor() {
        return database.rawQuery("select _id from mobile_event order by _id desc limit 1",null);
    }

    @Override
    public String getTeyeId() {
        return queryTeyeId();
    }

    /**
     * 根据条件获取活动执行时间
     *
     * @param activityName
     * @return time
     */
    public final int queryDurationByActivity(String activityName) {
        // -1 means no row or a failed query; if several rows match, the last one read wins.
        int time = -1;
        Cursor cursor = null;
        try {
            cursor = database.query("activity_session", null, "activityName=?", new String[]{activityName}, null, null, null);
            while (cursor.moveToNext()) {
                time = cursor.getInt(cursor.getColumnIndex("duration"));
            }
        } catch (SQLException e) {
            Logger.error("queryDurationByActivityName failed !" + e.fillInStackTrace().toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return time;
    }
}
