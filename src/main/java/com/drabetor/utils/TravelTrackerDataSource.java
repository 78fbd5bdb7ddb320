/*
 * Records visited places in the "travel_tracker" table, where each row is a name plus a
 * place_type: 2 for a country, 1 for a location and 0 for a tag id stored as text. addPlace
 * inserts each of the three only when the matching check method finds no row with the same name
 * and type, so a name appears at most once per type. getPlacesCount reports how many rows each
 * type has. open() must precede the other calls, since they all use the database it sets.
 */
package com.drabetor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class TravelTrackerDataSource {

    // Database fields
    private SQLiteDatabase database;
    private SQLLiteHelper dbHelper;
	private static final String tableName = "travel_tracker";
	private static final String[] allColumns = { 
			"place_name",
			"place_type"
	};
	
	public TravelTrackerDataSource(Context context) {
		dbHelper = new SQLLiteHelper(context);		
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	public void close() {
		dbHelper.close();
	}

	/**
	 * A location that has the same text as a country is still stored, because the existence checks
	 * also match on type.
	 */
	public void addPlace(int tag_id, String location, String country)
	{
		//check if this country is already saved
		if(!check_conuntry(country)) {
			ContentValues cv = new ContentValues();
			cv.put(allColumns[0], country);
			cv.put(allColumns[1], 2);
			database.insert(tableName, null, cv);
		};
		if(!check_city(location)) {
			ContentValues cv = new ContentValues();
			cv.put(allColumns[0], location);
			cv.put(allColumns[1], 1);
			database.insert(tableName, null, cv);
		};
		if(!check_place(String.valueOf(tag_id))) {
			ContentValues cv = new ContentValues();
			cv.put(allColumns[0], String.valueOf(tag_id));
			cv.put(allColumns[1], 0);
			database.insert(tableName, null, cv);
		};
	}
	
	
	private Boolean check_place(String name){
	   //check if this place is in TravelTracker
	   Cursor cur = database.query(tableName, allColumns,
			   						allColumns[0] + " = ? AND " + allColumns[1] + " = " + '0', new String[]{ String.valueOf(name) }, null, null, null);
	   if(cur.getCount()>0) {
	   	cur.close();
	   	return true;
	   } else {
	   	cur.close();
	   	return false;
	   }
	};
	
	private Boolean check_city(String name){
	   //check if this place is in TravelTracker
	   Cursor cur = database.query(tableName, allColumns,
			   						allColumns[0] + " = ? AND " + allColumns[1] + " = " + '1', new String[]{ String.valueOf(name) }, null, null, null);
	   if(cur.getCount()>0) {
	   	cur.close();
	   	return true;
	   } else {
	   	cur.close();
	   	return false;
	   }
	};
	
	private Boolean check_conuntry(String name){
	   //check if this place is in TravelTracker
	   Cursor cur = database.query(tableName, allColumns,
			   						allColumns[0] + " = ? AND " + allColumns[1] + " = " + '2', new String[]{ String.valueOf(name) }, null, null, null);
	   if(cur.getCount()>0) {
	   	cur.close();
	   	return true;
	   } else {
	   	cur.close();
	   	return false;
	   }
	};
	
	public HashMap<Integer, Integer> getPlacesCount()
	{
		HashMap<Integer, Integer> mPlacesCount = new HashMap<Integer, Integer>();
		mPlacesCount.clear();
		// Returns a map from type to row count, for example {2: countries, 1: locations, 0: tags}.
		// A type with no rows is missing from the map.
		Cursor cur = database.query(tableName, new String[]{ allColumns[1], "count("+allColumns[0]+")" }, null, null, allColumns[1], null, null);
		if(cur.getCount()>0) {
	   		for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
	   			mPlacesCount.put(cur.getInt(0), cur.getInt(1));
	   	cur.close();
		} else cur.close();
		return mPlacesCount;
	}
	
}
