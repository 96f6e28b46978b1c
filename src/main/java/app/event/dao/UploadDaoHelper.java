/*
 * Hands upload-record calls to one RecordCursorDao, chosen once at construction: SqliteUploadDao
 * when ConfigStore reports isGpVersion, ProviderUploadDao otherwise. Writes pass straight through.
 * Reads take a Cursor from the store, turn it into UploadRecord objects with cursorToList and
 * close it.
 */
package app.event.dao;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import tct.datahub.support.ConfigStore;
import app.filemanager.util.Logger;
import app.event.model.UploadRecord;

public class UploadDaoHelper implements ActivitySessionDao {
    public RecordCursorDao store;

    public static final String TAG = "i";

    public UploadDaoHelper(Context context) {
        // choose the local database or the content provider backend
        store = ConfigStore.getInstance(context).isGpVersion() ? new SqliteUploadDao(context) : new ProviderUploadDao(context);
    }

    @Override
    public void insertRecord(String day, long startId, String uploadState,
                             int uploadFailTimes, String lastUploadTime, int splitProcess,
                             int uploadFlag, String data) {
        store.insertRecord(day, startId, uploadState, uploadFailTimes, lastUploadTime, splitProcess, uploadFlag, data);
    }

    @Override
    public List<UploadRecord> queryActivitySessions(long startId) {
        // Negative ids return null rather than an empty list; zero passes.
        if (startId < 0) {
            Logger.info(TAG, "queryUploadByStartId ,startId can't be less than zero !");
            return null;
        }
        Cursor cursor = store.queryCursorFrom(startId);
        List<UploadRecord> result = cursorToList(cursor);
        Logger.info(TAG, "queryUploadByStartId " + cursorToList(cursor).toString());
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    @Override
    public List<UploadRecord> queryAllSessions() {
        // querySuccessCursor turns a failing query into null, and cursorToList turns null into an
        // empty list, so this never returns null.
        Cursor cursor = querySuccessCursor();
        List<UploadRecord> result = cursorToList(cursor);

        Logger.info(TAG, "querySuccessUpload " + result.toString());
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public final Cursor querySuccessCursor() {
        Cursor cursor = null;
        try {
            cursor = store.queryAllCursor();
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return cursor;
    }

    public List<UploadRecord> cursorToList(Cursor cursor) {
        List<UploadRecord> resultList = new ArrayList<UploadRecord>();
        resultList.clear();
        if (cursor != null) {
            try {
                // moveToFirst resets the position, so the same cursor can be read again; on an
                // empty cursor isAfterLast is true at once and the loop is skipped.
                for (cursor.moveToFirst();
                     !cursor.isAfterLast();
                     cursor.moveToNext()) {
                    UploadRecord record = new UploadRecord();
                    // Any exception while reading, such as a missing column, ends the loop in the
                    // catch, and records built before it are still returned; the data column is
                    // not read.
                    record.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    record.setStartId(cursor.getLong(cursor.getColumnIndex("start_id")));
                    record.setDay(cursor.getString(cursor.getColumnIndex("day")));
                    record.setUploadState(cursor.getString(cursor.getColumnIndex("upload_state")));
                    record.setUploadFailTimes(cursor.getInt(cursor.getColumnIndex("upload_fail_times")));
                    record.setLastUploadTime(cursor.getString(cursor.getColumnIndex("last_upload_time")));
                    record.setSplitProcess(cursor.getInt(cursor.getColumnIndex("split_process")));
                    record.setUploadFlag(cursor.getInt(cursor.getColumnIndex("upload_flag")));
                    resultList.add(record);
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }
        return resultList;
    }
}
