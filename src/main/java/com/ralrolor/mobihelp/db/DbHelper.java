/*
 * Defines the schema of the app's SQLite file (tickets, notes, articles and retry_messages) and
 * handles its creation and upgrades through SQLiteOpenHelper. An upgrade runs the steps in migrate
 * and then onCreate. Because onCreate uses CREATE TABLE IF NOT EXISTS, it adds missing tables and
 * leaves existing ones untouched. Foreign keys are switched on whenever a writable connection
 * opens, so deleting a ticket cascades to its notes.
 */
package com.ralrolor.mobihelp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
	 * next open.
	 */
	static final int DB_VERSION = 2;
	static final String MOBIHELP_DB = "MobiHelp.db";
	final BaseDao dao;
	
	DbHelper(BaseDao dao, Context context) {
		super(context, MOBIHELP_DB, null, DB_VERSION);
		this.dao = dao;
	}
	
	private void migrate(SQLiteDatabase sdb, int oldVersion, int newVersion) {
		Log.i("MOBIHELP", "Migrating DB from version " + oldVersion + " to version " + newVersion);
		
		// Step i upgrades version i to i+1. For example, with old 1 and new 2 the loop runs once
		// with i=1 and adds attachment_file_path to notes. A fresh install skips this, because
		// onCreate already includes the column.
		for(int i = oldVersion; i < newVersion; i++){
			if(i==1){
				sdb.execSQL("ALTER TABLE notes ADD COLUMN attachment_file_path" + " TEXT");
			}
		}
	}
	
	void dropTables(SQLiteDatabase sdb) {
		sdb.execSQL("DROP TABLE IF EXISTS tickets");
		sdb.execSQL("DROP TABLE IF EXISTS notes");
		sdb.execSQL("DROP TABLE IF EXISTS articles");
		sdb.execSQL("DROP TABLE IF EXISTS retry_messages");
	}

	@Override
	public void onCreate(SQLiteDatabase sdb) {
		sdb.execSQL("CREATE TABLE IF NOT EXISTS tickets(" + "_id INTEGER PRIMARY KEY,"
				+ "user_id INTEGER not null," + "status TEXT not null," + "created_at DATE not null,"
				+ "updated_at DATE not null," + "subject TEXT not null," + "description TEXT not null" + ")");
		
		sdb.execSQL("CREATE TABLE IF NOT EXISTS notes(" + "_id INTEGER PRIMARY KEY," + "note_id INTEGER," 
				+ "ticket_id INTEGER REFERENCES tickets ON DELETE CASCADE," + "created_at DATE not null," + "body TEXT not null,"
				+ "unread INTEGER not null," + "pending INTEGER not null," +  "incoming INTEGER not null,"
				+ "source INTEGER not null," + "retry INTEGER not null," + "attachment_file_path TEXT" +")");

		sdb.execSQL("CREATE TABLE IF NOT EXISTS articles(" + "_id INTEGER PRIMARY KEY," + "folder_id INTEGER NOT NULL, "
				+ "folder_name TEXT NOT NULL," + "title TEXT not null," + "description TEXT not null" + ")");
		
		sdb.execSQL("CREATE TABLE IF NOT EXISTS retry_messages(_id INTEGER PRIMARY KEY, "
				+ "message BLOB not null ," + "message_name TEXT NOT NULL, " + "created_at INTEGER NOT NULL)");
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	@Override
	public void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion) {
		migrate(sdb, oldVersion, newVersion);
		// Running onCreate after the migration creates tables that are new in this version without
		// dropping existing data.
		onCreate(sdb);
	}
}
