package app.event.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.filemanager.util.Logger;

/**
 * For initializing the database
 */
public class SqlParaWrapper {
	//database operator;
	public SQLiteDatabase database;
	//databases helper
	public EventDatabaseHelper helper;
	/**
	 * The constructor passes the literal 4 to the helper, so changing this field alone does not
	 * change the database version.
	 */
	public int version=4;
	
	/**
	 * Initialize the database, and create the table structure 
	 */
	public SqlParaWrapper(Context context){
		//database created
		helper=new EventDatabaseHelper(context,"tctdatahub.db",null,4);
		// If opening fails, the error is only logged and database stays null.
		try {
			database=helper.getWritableDatabase();
		} catch (SQLiteException e) {
			Logger.error("SQLParaWrapper", "SQLParaWrapper: " + e.getMessage());
		} catch (Exception e) {
			Logger.error("SQLParaWrapper", "SQLParaWrapper: " + e.getMessage());
		}
	}
	
	/**
	 * get the extracted database 
	 * @return the writable database, or null if it could not be opened
	 */
	public SQLiteDatabase getDatabase(){
		// Returns null when the constructor could not open the database.
		return this.database;
	}
}
