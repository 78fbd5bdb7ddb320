/*
 * Shows the travel-log hub screen. If configuration is not loaded yet, it initialises it and runs
 * app authorisation, and a positive result sends the user to the splash screen instead. Otherwise
 * it inflates the layout and wires the bottom menu and the four section buttons. Each time the
 * screen resumes, it reloads the profile name and picture, then refreshes the tag and place
 * counters from the two local data sources. Back and the first menu tab both return to the main
 * screen with FLAG_ACTIVITY_CLEAR_TOP and finish this one.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabetor.utils.SettingsDataSource;
import com.drabetor.utils.TagwhatAuth;
import com.drabetor.utils.TravelLogDataSource;
import com.drabetor.utils.TravelTrackerDataSource;

import java.io.File;
import java.util.HashMap;

public class ActivityTravelLogView extends Activity {
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Configuration is initialised only when not yet loaded. When it is already loaded,
		// authorisation is skipped as well.
		if(!ConfigClass.isLoaded()){
			ConfigClass.initSystem(this);
			
			TagwhatAuth ta = new TagwhatAuth();
			int authResult = ta.authApp();

			// A positive result from authApp routes to the splash screen. The finish and return
			// stop before setContentView, so none of the view lookups below run for this instance.
			if(authResult>0){
        		Intent appIntent = new Intent(this, ActivitySplashView.class);
        		startActivity(appIntent); 
        		finish();
        		return;
			}
		}

		setContentView(R.layout.activity_travellog);
		setupMainManu();
		
		View btn = findViewById(R.id.btn_wanttogo);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(getApplicationContext(), ActivityTravelLogWanttogoView.class);
				startActivity(sendIntent);
			}
		});
		
		btn = findViewById(R.id.btn_beenthere);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(getApplicationContext(), ActivityTravelLogBeenthereView.class);
				startActivity(sendIntent);
			}
		});
		
		btn = findViewById(R.id.btn_notifications);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(getApplicationContext(), ActivityTravelLogNotificationsView.class);
				startActivity(sendIntent);
			}
		});
		
		// Unlike the other three section buttons, Connect is launched with startActivityForResult.
		btn = findViewById(R.id.btn_connect);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(getApplicationContext(), ActivityTravelLogConnectView.class);
				startActivityForResult(sendIntent, 4736);
			}
		});
	  }
	  
	  /**
	   * Reads the per-category tag counts, keyed 0, 1 and 2, and writes them into the want-to-go,
	   * been-there and notifications counters. A missing key shows as 0, so a map {0=3} displays
	   * 3, 0 and 0. The data source is opened and closed around the single query.
	   */
	  private void getTagCounts()
	  {
		TravelLogDataSource tl = new TravelLogDataSource(this);
		tl.open();
		HashMap<Integer, Integer> mTagsCount = tl.getTagsCount();
		tl.close();
		
		TextView tv = (TextView) findViewById(R.id.count_wanttogo);
		if(mTagsCount.containsKey(0))
			tv.setText(String.valueOf(mTagsCount.get(0)));
		else
			tv.setText("0");

		tv = (TextView) findViewById(R.id.count_beenthere);
		if(mTagsCount.containsKey(1))
			tv.setText(String.valueOf(mTagsCount.get(1)));
		else
			tv.setText("0");

		tv = (TextView) findViewById(R.id.count_notifications);
		if(mTagsCount.containsKey(2))
			tv.setText(String.valueOf(mTagsCount.get(2)));
		else
			tv.setText("0");
	  }

	/**
	 * Fills the places, cities and countries counters from keys 0, 1 and 2 of the tracker's count
	 * map. Unlike getTagCounts, an absent key leaves that counter's existing text unchanged rather
	 * than setting it to 0.
	 */
	private void getPlacesCounts()
	{
		TravelTrackerDataSource tl = new TravelTrackerDataSource(this);
		tl.open();
		
		HashMap<Integer, Integer> mPlacesCount = tl.getPlacesCount();
		
		tl.close();
		
		if(mPlacesCount.containsKey(0))
		{
	        TextView tv = (TextView) findViewById(R.id.counter_places);
			tv.setText(String.valueOf(mPlacesCount.get(0)));
		}
		if(mPlacesCount.containsKey(1))
		{
	        TextView tv = (TextView) findViewById(R.id.counter_cities);
			tv.setText(String.valueOf(mPlacesCount.get(1)));
		}
		if(mPlacesCount.containsKey(2))
		{
	        TextView tv = (TextView) findViewById(R.id.counter_countries);
			tv.setText(String.valueOf(mPlacesCount.get(2)));
		}
	}
	
    /**
     * Back is consumed here. It reopens the main screen, clearing activities above it if it is
     * already in the task, and finishes this one. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
	 	if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Intent appIntent = new Intent(getApplicationContext(), ActivityMainView.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(appIntent);             
	 		
	 		finish();
	 		ret = true;
        } 
        else
        {
        	ret = super.onKeyDown(keyCode, event);
        }
    	
    	return ret;
    }
	  
    /**
     * Binds the four bottom-menu tabs. Only the travel-log icon is marked selected, and its tab's
     * click handler does nothing because this screen is already showing.
     */
    private void setupMainManu()
    {
        ImageView iv = (ImageView) findViewById(R.id.menu_btn_nearby);
        iv.setSelected(false);

        FrameLayout fl = (FrameLayout) findViewById(R.id.menu_btn_1);
        fl.setOnClickListener(new View.OnClickListener() 
        {
           @Override         
		   public void onClick(View v) 
           {
	        	Intent appIntent = new Intent(getApplicationContext(), ActivityMainView.class);
	        	appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(appIntent);
	        	finish();
           }

        });

        ImageView iv1 = (ImageView) findViewById(R.id.menu_btn_featured);
        iv1.setSelected(false);
        FrameLayout fl1 = (FrameLayout) findViewById(R.id.menu_btn_2);
        fl1.setOnClickListener(new View.OnClickListener() 
        {
           @Override         
		   public void onClick(View v) 
           {
        	    // The featured tab does not finish this activity, unlike the main tab, so this
        	    // screen stays beneath it.
        	    Intent appIntent = new Intent(getApplicationContext(), ActivityFeaturedView.class);        			
        	    appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    startActivity(appIntent);        			
           }
        });
        
        ImageView iv2 = (ImageView) findViewById(R.id.menu_btn_travellog);
        iv2.setSelected(true);
        FrameLayout fl2 = (FrameLayout) findViewById(R.id.menu_btn_3);
        fl2.setOnClickListener(new View.OnClickListener() 
        {
           @Override         
		   public void onClick(View v) 
           {
           }
        });

        ImageView iv3 = (ImageView) findViewById(R.id.menu_btn_settings);
        iv3.setSelected(false);
        FrameLayout fl3 = (FrameLayout) findViewById(R.id.menu_btn_4);
        fl3.setOnClickListener(new View.OnClickListener() 
        {
           @Override         
		   public void onClick(View v) 
           {
	        	Intent appIntent = new Intent(getApplicationContext(), ActivitySettingsView.class);
	        	// Settings is opened with FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS and, like the
	        	// featured tab, leaves this screen in place.
	        	appIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	        	startActivity(appIntent);
           }
        });
    }

	@Override
	protected void onPause() {
	  super.onPause();
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  // Doing this work in onResume rather than onCreate picks up name, picture and count changes
	  // made while other screens were on top.
	  SettingsDataSource ds = new SettingsDataSource(getApplicationContext());
	  ds.open();
	  String name = ds.getS("profile_name");
	  ds.close();
	  
	  // An empty stored name keeps the layout's default text.
	  if(name.length()>0)
	  {
		  TextView tv = (TextView) findViewById(R.id.name);
		  tv.setText(name);
	  }		
	  
	  File rootStorageDir;
	  
	  // The profile picture is looked for under the app's folder in external storage when it is
	  // mounted, with that folder created if absent. Otherwise it is looked for in the internal
	  // cache directory.
	  String state = Environment.getExternalStorageState();
	  if (Environment.MEDIA_MOUNTED.equals(state)) {
		  String path = Environment.getExternalStorageDirectory() + "/Android/data/" + getApplicationContext().getPackageName();
		  rootStorageDir = new File(path);
	      if(!rootStorageDir.exists()) 
	      {
	    	  rootStorageDir.mkdirs(); 
	      }	      
	  }
	  else {                                    
		  rootStorageDir = getApplicationContext().getCacheDir();
	  }
	  
	  File profilePic = new File(rootStorageDir, "profile.jpg");
	  // A missing file, a decode exception or a null bitmap from decodeFile all leave the image
	  // view as it was.
	  if(profilePic.exists()){
		  Bitmap profileBitmap = null;
		  try{
			  profileBitmap = BitmapFactory.decodeFile(profilePic.getPath());
		  }
		  catch(Exception e){}
		  if(profileBitmap != null)
		  {
			  ImageView iv = (ImageView) findViewById(R.id.profile_image);
			  iv.setImageBitmap(profileBitmap);
		  }
	  }

	  // Counts are reloaded on every resume, so changes made on the section screens show up on
	  // return.
	  getTagCounts();
	  getPlacesCounts();
	}	
}
