/*
 * Declares storage for records with their name, time, table, retry count, package, states and
 * teyeId, read back as cursors.
 */
package app.event.dao;

import android.database.Cursor;

public interface RecordCursorDao {
    public void insertRecord(String name, long createTime, String tableName, int retryTimes,
                             String packageName, int dataState, int appStatus, String teyeId);

    public Cursor queryAllCursor();

    public Cursor queryCursorFrom(long fromID);
}
