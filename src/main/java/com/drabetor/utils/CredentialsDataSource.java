/*
 * Stores one row of four string fields per service name in the SQLite table credentials, reached
 * through SQLLiteHelper. open must run before saveService, getService or deleteService, since they
 * use the database field it sets; close closes the helper.
 */
package com.drabetor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class CredentialsDataSource {
	// Database fields
	  private SQLiteDatabase database;
	  private SQLLiteHelper dbHelper;
	  private static final String tableName = "credentials";
	 
	  private static final String[] allColumns = { "_id","service","field1",
	      "field2","field3","field4"      };

	  public CredentialsDataSource(Context context) {
		    dbHelper = new SQLLiteHelper(context);
		  }

	  public void open() throws SQLException {
			    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }
	  
	  public long saveService(String service, String field1, String field2, String field3, String field4 ){
		  // Deleting first keeps a single row per service; insert returns the new row id, or -1 on
		  // failure, as SQLiteDatabase.insert does.
		  deleteService(service);
		  ContentValues cv = new ContentValues();
		  
		  cv.put("service", service);
		  cv.put("field1", field1);
		  cv.put("field2", field2);
		  cv.put("field3", field3);
		  cv.put("field4", field4);
	
		  return database.insert(tableName, null, cv);
	  }
	  
	  public HashMap<String, String> getService(String serviceName){
		  HashMap<String, String> mServiceResult = new HashMap<String, String>();
		  mServiceResult.clear();
		  Cursor cur = database.query(tableName, allColumns, "service = ?", new String[] { String.valueOf(serviceName) }, null, null, null);
		  // Only the first matching row is read, by column position in allColumns; with no match
		  // the map is returned empty.
		  if(cur.getCount() > 0){
			  cur.moveToFirst();
			  mServiceResult.put("service", cur.getString(1));
			  mServiceResult.put("field1", cur.getString(2));
			  mServiceResult.put("field2", cur.getString(3));
			  mServiceResult.put("field3", cur.getString(4));
			  mServiceResult.put("field4", cur.getString(5));
		  }
		  cur.close();
		  return mServiceResult;
	  }
	  
	  public boolean deleteService(String serviceName){
		  // Returns true whether or not any row matched, since the delete count is not checked.
		  database.delete(tableName, "service = ?", new String[] { String.valueOf(serviceName) });
		  return true;
	  }
}
