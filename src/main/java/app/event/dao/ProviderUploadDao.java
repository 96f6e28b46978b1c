/*
 * Keeps upload records in a content provider table addressed by ProviderUris.uploadUri, one row
 * per start_id. insertRecord upserts: it looks up start_id, closes that cursor, then calls
 * insertRecord2 for a new start_id or updateRecord for an existing one. Both writers fill null
 * text fields with "" and share buildValues for the eight columns. The query methods return open
 * Cursors for the caller to close.
 */
package app.event.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import tct.datahub.config.ProviderUris;
import app.filemanager.util.Logger;

public class ProviderUploadDao extends DataHubClient implements RecordCursorDao {
    static final String TAG = "UploadDaoHelperRomImp";

    public ContentResolver resolver;

    public ProviderUploadDao(Context context) {
        super(context);
        resolver = this.context.getContentResolver();
    }

    @Override
    public void insertRecord(String day, long startId, String uploadState,
                             int uploadFailTimes, String lastUploadTime, int splitProcess,
                             int uploadFlag, String data) {
        // Negative start ids are rejected with only a log line; zero is accepted.
        if (startId < 0) {
            Logger.info(TAG, "insertUpload, start_id can't be less than zero !");
            return;
        }

        // update when a record with this start_id exists, insert otherwise
        Cursor cursor = resolver.query(ProviderUris.uploadUri,
                null,
                "start_id=?",
                new String[]{"" + startId},
                null);
        boolean empty;
        try {
            // Only the row count matters; the cursor is closed in finally before either write
            // runs, even if getCount throws.
            empty = cursor == null || cursor.getCount() <= 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (empty) {
            insertRecord2(day, startId, uploadState, uploadFailTimes, lastUploadTime, splitProcess, uploadFlag, data);
        } else {
            Logger.info(TAG, "start_id " + startId + " already exists,update this record!");
            updateRecord(day, startId, uploadState, uploadFailTimes, lastUploadTime, splitProcess, uploadFlag, data);
        }
    }

    public final void insertRecord2(String day, long startId, String uploadState,
                               int uploadFailTimes, String lastUploadTime, int splitProcess,
                               int uploadFlag, String data) {
        // day, uploadState and lastUploadTime become "" when null; data is not defaulted, so a
        // null data is stored as null.
        if (day == null) {
            day = "";
        }
        if (uploadState == null) {
            uploadState = "";
        }
        if (lastUploadTime == null) {
            lastUploadTime = "";
        }
        ContentValues values = buildValues(day, startId, uploadState, uploadFailTimes,
                lastUploadTime, splitProcess, uploadFlag, data);
        try {
            Logger.info(ProviderUploadDao.TAG, "insertUpload,insert values:" + values);
            // Only SQLiteException is caught; other exceptions from the provider reach the caller.
            resolver.insert(ProviderUris.uploadUri, values);
        } catch (SQLiteException e) {
            Logger.error(e.toString());
        }
    }

    public void updateRecord(String day, long startId, String uploadState,
                             int uploadFailTimes, String lastUploadTime, int splitProcess,
                             int uploadFlag, String data) {
        if (day == null) {
            day = "";
        }
        if (uploadState == null) {
            uploadState = "";
        }
        if (lastUploadTime == null) {
            lastUploadTime = "";
        }
        ContentValues values = buildValues(day, startId, uploadState, uploadFailTimes,
                lastUploadTime, splitProcess, uploadFlag, data);
        try {
            Logger.info(ProviderUploadDao.TAG, "updateUpload,update values:" + values);
            // start_id is written back with its own value, and every row matching start_id is
            // updated, not only the first.
            resolver.update(ProviderUris.uploadUri, values,
                    "start_id=? ",
                    new String[]{"" + startId});
        } catch (SQLiteException e) {
            Logger.error(e.toString());
        }
    }

    public final ContentValues buildValues(String day, long startId, String uploadState,
                                      int uploadFailTimes, String lastUploadTime, int splitProcess,
                                      int uploadFlag, String data) {
        // Key names are the upload table's columns; UploadDaoHelper.cursorToList reads the same
        // names back, except data.
        ContentValues values = new ContentValues();
        values.put("day", day);
        values.put("start_id", startId);
        values.put("upload_state", uploadState);
        values.put("upload_fail_times", uploadFailTimes);
        values.put("last_upload_time", lastUploadTime);
        values.put("split_process", splitProcess);
        values.put("upload_flag", uploadFlag);
        values.put("data", data);

        return values;
    }

    @Override
    public Cursor queryAllCursor() {
        // Only rows whose upload_state is exactly "success", newest _id first.
        return resolver.query(ProviderUris.uploadUri,
                null,
                "upload_state=?",
                new String[]{"success"},
                "_id DESC");
    }

	@Override
	public Cursor queryCursorFrom(long startId) {
		// Selects rows whose start_id equals startId exactly, in the provider's default order.
		return resolver.query(ProviderUris.uploadUri,
                null,
                "start_id=? ",
                new String[]{""+startId},
                null);
	}

}
