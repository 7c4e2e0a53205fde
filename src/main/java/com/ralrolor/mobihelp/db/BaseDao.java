/*
 * Base for the DAOs: it opens one writable SQLite database through a DbHelper on first use and
 * shares it across all instances in a static field. It also turns a cursor's current row into JSON
 * and can rebuild the schema.
 */
package com.ralrolor.mobihelp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseDao {
	private final Context context;
	private DbHelper helper;
	/**
	 * Static, so every DAO subclass shares one handle; the first getDatabase call opens it.
	 */
	private static SQLiteDatabase database;
	
	public BaseDao(Context context) {
		this.context = context.getApplicationContext();
		this.helper = new DbHelper(this, this.context);
	}
	
	/**
	 * Double-checked under the class lock so concurrent first calls open the database once, and a
	 * handle that was closed is replaced.
	 */
	protected SQLiteDatabase getDatabase() {
		if (database == null) {
			synchronized (BaseDao.class) {
				if (database == null) {
					database = this.helper.getWritableDatabase();
				}
			}
		}
		if (!database.isOpen()) {
			synchronized (BaseDao.class) {
				if (!database.isOpen()) {
					database = this.helper.getWritableDatabase();
				}
			}
		}
		return database;
	}
	
	/**
	 * Reads only the row the cursor is positioned on. Every value is fetched as a string, so
	 * numbers become JSON strings; a null cursor gives an empty object.
	 */
	protected JSONObject cursorToJson(Cursor c) {
		JSONObject json = new JSONObject();
		if (c != null) {
			String[] cols = c.getColumnNames();
			String colValue;
			for(String colName : cols) {
				colValue = c.getString(c.getColumnIndex(colName));
				try {
					json.put(colName, colValue);
				} catch (JSONException e) {
					Log.e("MOBIHELP", "Exception occured", e);
				}
			}
		}
		return json;
	}

	/**
	 * Dropping before creating deletes every stored row in all four tables.
	 */
	public void recreateTables() {
		if(helper!= null){
			helper.dropTables(getDatabase());
			helper.onCreate(getDatabase());
		}
	}

}
