package app.event.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.filemanager.util.Logger;

/**
 * The database helper for using the android sqlite database 
 */
public class EventDatabaseHelper extends SQLiteOpenHelper {
    /*
     * Constructor, in order to create the instance of the database
     * @param context
     * @param name the name of the database
     * @param factory used to create the cursor class, may be null
     * @param version used to check if we need to upgrade the database
     */
	public EventDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		    super(context, name, factory, version);
	}
		/**
		 * Every statement uses "if not exists", so calling this again from onUpgrade does not fail
		 * on tables that already exist.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			//create the data table structure
			try {
			    String sql="create table if not exists mobile_event(_id integer primary key autoincrement,happenTime text,packageName text,teyeId text,eventType text,eventSubType text,eventId text,paraMap text,appVersion text,systemInfo text,activityName text,actionName text,duration text,errorType text,errorMessage text)";
			    
			    db.execSQL(sql);

                sql="create table if not exists upload(_id integer primary key autoincrement,start_id bigint,day text,upload_state text,upload_fail_times integer,last_upload_time text,split_process integer,upload_flag integer)";
				db.execSQL(sql);

                sql = "create table if not exists common(_id integer primary key autoincrement,teyeId text,dataHubSdkType text)";
                db.execSQL(sql);

                sql = "create table if not exists mobile_event_record_by_date(_id integer primary key autoincrement,happenTime text,packageName text,teyeId text,eventType text,eventSubType text,eventId text,paraMap text,appVersion text,systemInfo text,activityName text,actionName text,duration text,errorType text,errorMessage text)";
                db.execSQL(sql);

                // activity_session is keyed by activityName, so it holds at most one row per
                // activity name.
                sql = "create table if not exists activity_session(activityName text primary key,happenTime text,packageName text,appVersion text,duration integer)";

                db.execSQL(sql);
			
				Logger.debug("DatabaseHelper", "DatabaseHelper onCreate");
			} catch (SQLException e) {	
				Log.e("DatabaseHelper", "onCreate DB: " + e.getMessage());
			}

		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		/**
		 * Runs when the stored version is lower than the version passed to the constructor.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every table is dropped, so onCreate builds them all anew.
			Logger.warn("DatabaseHelper", "Upgrading database from version " + oldVersion
					+ "to" + newVersion
					+ ", which will destroy all old data");
			for (String table : new String[]{"mobile_event", "upload", "common", "mobile_event_record_by_date", "activity_session"}) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			// create table
			onCreate(db);

		}

}
