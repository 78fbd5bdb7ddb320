/*
 * Creates all five tables in one onCreate, which SQLiteOpenHelper runs only when the database file
 * does not exist yet. onUpgrade runs no statements, so a version change leaves the existing tables
 * as they are.
 */
package com.drabetor.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, shared by every data source. travel_log.created defaults to the
 * current time (UTC, which TravelLogDataSource reads back with 'localtime') when saveTag gives
 * none.
 */
public class SQLLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "tagwhat.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, not onCreate, on a database that
	 * already exists.
	 */
	private static final int DATABASE_VERSION = 1;

	public SQLLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE credentials (_id INTEGER PRIMARY KEY AUTOINCREMENT, service TEXT, "
				+ "field1 TEXT, field2 TEXT, field3 TEXT, field4 TEXT)");
		db.execSQL("CREATE TABLE travel_log (_id INTEGER PRIMARY KEY, tag_url TEXT, channel_title TEXT, "
				+ "channel_color INTEGER, title TEXT, descr TEXT, image INTEGER, image_url TEXT, lat REAL, lon REAL, "
				+ "lname TEXT, tag_type INTEGER, created DATETIME DEFAULT CURRENT_TIMESTAMP)");
		db.execSQL("CREATE TABLE travel_tracker (_id INTEGER PRIMARY KEY AUTOINCREMENT, place_name TEXT, place_type INTEGER)");
		// Because name is UNIQUE there is at most one row per setting, and a second insert for the
		// same name would be rejected. SettingsDataSource therefore deletes before it inserts.
		db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT)");
		// created here holds epoch milliseconds as an integer, unlike travel_log's DATETIME text,
		// so PushHistoryDataSource can compare it with a plain number.
		db.execSQL("CREATE TABLE push_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_id INTEGER, state INTEGER, created INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
