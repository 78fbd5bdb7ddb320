/*
 * Stores and reads travel-log tags in the "travel_log" SQLite table, through a database handle
 * obtained from the helper. open() must run before any other method, because every query and write
 * uses the database field it sets, and close() closes the helper. saveTag replaces a row by
 * deleting its _id and then inserting, while updateTag changes only the type. getTags returns the
 * tags of one type keyed by id, getTagsCount counts rows per type, and getTagLogType looks up the
 * type of a single id.
 */
package com.drabetor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.drabetor.tagwhat.Tag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class TravelLogDataSource {

    // Database fields
    private SQLiteDatabase database;
    private SQLLiteHelper dbHelper;
	private static final String tableName = "travel_log";
	/**
	 * Indexes into this array name the columns in saveTag and getTags. The last entry yields two
	 * result columns, so a full-row cursor has 14 columns: 12 is the local "created" text and 13
	 * is "created_utc".
	 */
	private static final String[] allColumns = { 
			"_id",
			"tag_url",
			"channel_title",
			"channel_color",
			"title",
			"descr",
			"image",
			"image_url",
			"lat",
			"lon",
			"lname",
			"tag_type",
			"strftime('%m/%d/%Y %H:%M', created, 'localtime') AS created, DATETIME(created) AS created_utc"
	};	
	
	public TravelLogDataSource(Context context) {
		dbHelper = new SQLLiteHelper(context);		
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	public void close() {
		dbHelper.close();
	}
	
	public long saveTag(int _id, String tag_url, String channel_title, int channel_color, String title, String descr,
								int image, String image_url, double lat, double lon, String lname, int tag_type, int timestamp)
	{
		// Deleting first makes saving an existing _id replace its row instead of adding a second
		// one.
		deleteTag(_id);
		ContentValues cv = new ContentValues();
		cv.put(allColumns[0], _id);
		cv.put(allColumns[1], tag_url);
		cv.put(allColumns[2], channel_title);
		cv.put(allColumns[3], channel_color);
		cv.put(allColumns[4], title);
		cv.put(allColumns[5], descr);
		cv.put(allColumns[6], image);
		cv.put(allColumns[7], image_url);
		cv.put(allColumns[8], lat);
		cv.put(allColumns[9], lon);
		cv.put(allColumns[10], lname);
		cv.put(allColumns[11], tag_type);
		// the creation time is written only for a positive timestamp (seconds)
		if(timestamp>0){
			// The cast to long comes before the multiplication, so it cannot overflow int:
			// 1,500,000,000 * 1000 is far above 2,147,483,647.
			Date created = new Date((long)timestamp*1000);
			// Formatted in UTC, as the column holds UTC like its CURRENT_TIMESTAMP default; getTags
			// reads it back through strftime with 'localtime'.
			SimpleDateFormat iso8601Utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			iso8601Utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			cv.put("created", iso8601Utc.format(created));
		}
		
		// Returns the new row id, or -1 if the insert fails. Without a positive timestamp,
		// "created" keeps its column default.
		return database.insert(tableName, null, cv);
	}
	
	public boolean deleteTag(int _id)
	{
		// Removes every row with this _id and reports true whether or not any row matched.
		database.delete(tableName, allColumns[0] + " = '" + _id + "'", null);
		return true;
	}
    
    public boolean deleteAllTags()
    {
        database.delete(tableName, null, null);
        return true;
    }
	
	public boolean updateTag(int _id, int tag_type)
	{
		ContentValues cv = new ContentValues();
		cv.put(allColumns[11], tag_type);
		// Only the type changes, and true is returned even when no row has this _id.
		database.update(tableName, cv, allColumns[0] + " = '" + _id + "'", null);
		return true;
	}
	
	//TODO Rewrite this stuff using Loaders
	public LinkedHashMap<Integer, Tag> getTags(int tag_type)
	{
		LinkedHashMap<Integer, Tag> mTags = new LinkedHashMap<Integer, Tag>();
		mTags.clear();
		// Newest first by the "created_utc" alias (ISO text, which sorts by time), so insertion
		// order of the LinkedHashMap follows that order.
		Cursor cur = database.query(tableName, allColumns, allColumns[11] + " = '" + String.valueOf(tag_type) + "'", null, null, null, "created_utc DESC");
		if(cur.getCount()>0) {
	   		for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
	   			Tag t = new Tag();
	   			t.ID = cur.getInt(0);
	   			t.tag_url = cur.getString(1);
	   			t.channel_title = cur.getString(2);
	   			t.channel_color = cur.getInt(3);
	   			t.title = cur.getString(4);
	   			t.descr = cur.getString(5);
	   			t.tag_image = cur.getInt(6);
	   			t.tag_image_url = cur.getString(7);
	   			t.lat = cur.getDouble(8);
	   			t.lon = cur.getDouble(9);
	   			t.lname = cur.getString(10);
	   			// Index 12 is the local "MM/dd/yyyy HH:mm" text, for example "03/14/2015 18:30".
	   			// The type at index 11 is not copied into the Tag.
	   			t.created = cur.getString(12);
	   			//TODO May add check for broken tags
	   			mTags.put(t.ID, t);
	      }  	
	   	cur.close();
		} else cur.close();
		return mTags;
	}
	public HashMap<Integer, Integer> getTagsCount()
	{
		HashMap<Integer, Integer> mTagsCount = new HashMap<Integer, Integer>();
		mTagsCount.clear();
		// Grouping by tag_type returns one row per type that has rows, so a type with no tags is
		// absent from the map rather than mapped to 0.
		Cursor cur = database.query(tableName, new String[]{ allColumns[11], "count("+allColumns[0]+")" }, null, null, allColumns[11], null, null);
		if(cur.getCount()>0) {
	   		for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
	   			mTagsCount.put(cur.getInt(0), cur.getInt(1));
	   	cur.close();
		} else cur.close();
		return mTagsCount;
	}
	// returns the stored tag_type, or -1 if the tag is not found
	public int getTagLogType(int id){
		int type;
		Cursor cur = database.query(tableName, new String[]{allColumns[11]},
									allColumns[0] + " = '" + String.valueOf(id) + "'",
									null, null, null, null);
		// If several rows share the id, the type of the first one returned is used.
		if (cur.getCount()>0) {
		   	cur.moveToFirst() ;
		   	type = cur.getInt(0);
		   	cur.close();
		} else {
			type = -1;
			cur.close();
		}
		return type;
	}
	

}
