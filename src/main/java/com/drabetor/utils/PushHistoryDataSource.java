package com.drabetor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Tags the app has notified about or that the travel log holds, one row per tag with its state
 * and the time saved (millis). open must be called before any query or write.
 */
public class PushHistoryDataSource {
	private SQLiteDatabase database;
	private SQLLiteHelper dbHelper;
	private static final String tableName = "push_history";

	public PushHistoryDataSource(Context context) {
		dbHelper = new SQLLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Replaces the tag's row, so the saved time becomes now.
	 */
	public long saveTag(int tagId, int state) {
		// Deleting first keeps at most one row per tag, since tag_id has no unique constraint.
		deleteTag(tagId);
		ContentValues cv = new ContentValues();
		cv.put("tag_id", tagId);
		cv.put("state", state);
		// Milliseconds, the same unit countSince compares against.
		cv.put("created", System.currentTimeMillis());
		// Returns the new row id, or -1 when the insert fails.
		return database.insert(tableName, null, cv);
	}

	public boolean deleteTag(int tagId) {
		database.delete(tableName, "tag_id = ?", new String[] { String.valueOf(tagId) });
		// Always true, even when no row existed.
		return true;
	}

	public boolean hasTag(int tagId) {
		Cursor cur = database.query(tableName, new String[] { "_id" }, "tag_id = ?", new String[] { String.valueOf(tagId) }, null, null, null);
		boolean found = cur.getCount() > 0;
		cur.close();
		return found;
	}

	/** Counts the tags notified (state 1) since the time; tags only opened on the detail screen (state 2) are not counted. */
	public int countSince(long timeMillis) {
		// The bound is inclusive. count always yields one row, so moveToFirst succeeds and a table
		// with no match gives 0.
		Cursor cur = database.rawQuery("SELECT count(_id) FROM " + tableName + " WHERE created >= ? AND state = 1", new String[] { String.valueOf(timeMillis) });
		cur.moveToFirst();
		int count = cur.getInt(0);
		cur.close();
		return count;
	}
}
