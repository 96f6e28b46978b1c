package app.event.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.event.db.SqlParaWrapper;

/**
 * Upload-record backend on the local tctdatahub.db database.
 */
public class SqliteUploadDao extends DataHubClient implements RecordCursorDao{
    public SQLiteDatabase database;
    public SqlParaWrapper wrapper;
 
	public SqliteUploadDao(Context context) {
	    super(context);
	    wrapper= new SqlParaWrapper(context);
	    // This is null when SqlParaWrapper could not open the database, and the queries below then
	    // throw.
	    database = wrapper.getDatabase();
    }
    
    @Override
    public Cursor queryAllCursor() {
        // Only rows whose upload_state is "success", newest first.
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
