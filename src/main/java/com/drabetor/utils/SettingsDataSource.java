/*
 * Every typed setter turns its value into text and passes it to save, which replaces the row for
 * the name by deleting and then inserting. Every typed getter reads that text through get and
 * parses it, or falls back to the default when no row exists.
 */
package com.drabetor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Named settings, one value per name, stored as text. A name never saved reads as "", 0, 0f or
 * 0L. open must be called before any read or write.
 */
public class SettingsDataSource {
	private SQLiteDatabase database;
	private SQLLiteHelper dbHelper;
	private static final String tableName = "settings";

	public SettingsDataSource(Context context) {
		dbHelper = new SQLLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The delete comes first so that the UNIQUE name column does not reject the insert when the
	 * name already has a value.
	 */
	private void save(String name, String value) {
		database.delete(tableName, "name = ?", new String[] { name });
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("value", value);
		database.insert(tableName, null, cv);
	}

	// null when the name was never saved
	private String get(String name) {
		String value = null;
		Cursor cur = database.query(tableName, new String[] { "value" }, "name = ?", new String[] { name }, null, null, null);
		// With no matching row, moveToFirst returns false and null comes back. Because name is
		// unique, at most one row can match.
		if (cur.moveToFirst())
			value = cur.getString(0);
		cur.close();
		return value;
	}

	public void saveS(String name, String value) { save(name, value); }
	public void saveI(String name, int value) { save(name, String.valueOf(value)); }
	/**
	 * String.valueOf(1.5f) gives "1.5", which getF parses back to the same float.
	 */
	public void saveF(String name, float value) { save(name, String.valueOf(value)); }
	public void saveL(String name, long value) { save(name, String.valueOf(value)); }

	public String getS(String name) {
		String v = get(name);
		return v == null ? "" : v;
	}

	public int getI(String name) {
		String v = get(name);
		// The text must parse as an int. A value stored with saveF, such as "1.5", makes
		// Integer.parseInt throw NumberFormatException.
		return v == null ? 0 : Integer.parseInt(v);
	}

	public float getF(String name) {
		String v = get(name);
		return v == null ? 0f : Float.parseFloat(v);
	}

	public long getL(String name) {
		String v = get(name);
		return v == null ? 0L : Long.parseLong(v);
	}
}
