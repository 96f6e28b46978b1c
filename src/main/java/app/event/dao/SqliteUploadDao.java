/*
 * Keeps upload records in the local SQLite table upload, opened through SqlParaWrapper, as the
 * other RecordCursorDao beside the provider-backed store. insertRecord upserts on start_id and the
 * queries return open Cursors.
 */
package app.event.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.event.db.SqlParaWrapper;

public class SqliteUploadDao extends DataHubClient implements RecordCursorDao{
    public SQLiteDatabase database;
    /**
     * Owns the database helper; database holds null if SqlParaWrapper could not open it.
     */
    public SqlParaWrapper wrapper;
 
	public SqliteUploadDao(Context context) {
	    super(context);
	    wrapper= new SqlParaWrapper(context);
	    database = wrapper.getDatabase();
    }
    
    @Override
    public Cursor queryAllCursor() {
        // Same filter and order as the provider version: upload_state "success", newest _id first.
        return database.query("upload",
                null,
                "upload_state=?",
                new String[]{"success"},
                null,
                null,
                "_id DESC");
    }

    @Override
    public void insertRecord(String day, long startId, String uploadState,
			int uploadFailTimes, String lastUploadTime, int splitProcess,
			int uploadFlag, String data) {
        if (startId < 0) {
            return;
        }
        // No data column is written, since the upload table that EventDatabaseHelper creates has
        // none; null text values are stored as null here.
        ContentValues values = new ContentValues();
        values.put("day", day);
        values.put("start_id", startId);
        values.put("upload_state", uploadState);
        values.put("upload_fail_times", uploadFailTimes);
        values.put("last_upload_time", lastUploadTime);
        values.put("split_process", splitProcess);
        values.put("upload_flag", uploadFlag);
        // update when a record with this start_id exists, insert otherwise
        if (database.update("upload", values, "start_id=? ", new String[]{"" + startId}) <= 0) {
            database.insert("upload", null, values);
        }
    }

    @Override
    public Cursor queryCursorFrom(long startId) {
        return database.query("upload",
                null,
                "start_id=? ",
                new String[]{""+startId},
                null,
                null,
                null);
    }
}
