/*
 * Contract for the event storage behind MobileEventManager: single and batch inserts, cursors by
 * id or time range, an availability flag, newest-id lookup, range deletion, moving activity
 * sessions into events, and supplying the teyeId.
 */
package app.event.dao;

import android.content.ContentValues;
import android.database.Cursor;

import app.event.model.MobileEvent;

import java.util.List;

public interface MobileEventStore {
    public long insertActivitySession(ContentValues values);

    public long insertEvent(ContentValues values);

    public Cursor queryRecordDateCursor();

    public Cursor queryByTimeRange(long start, long end);

    public Cursor queryByIdRange(long start, long end);

    public long batchInsert(List<MobileEvent> lazyEvents);

    public void migrateActivitySessions();

    public boolean isUnavailable();

    public Cursor queryNewestCursor();

    public int deleteRange(long start, long end);

    public String getTeyeId();
}
