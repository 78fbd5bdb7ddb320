/*
 * Shows a profile screen with counters for places, cities and countries, the stored profile name
 * and picture, and a connect/logout toggle for Facebook, Twitter and Foursquare. onResume reads
 * each service's stored credentials and sets the matching connected flag and button label. The
 * click handlers read those flags to send either "logout" or "connect" to that service's connect
 * activity. onResume runs again when the launched activity returns, so flags, labels, name and
 * picture are refreshed after each login or logout. The counters are loaded only once, in
 * onCreate, and both the on-screen back button and the hardware back key finish with RESULT_OK.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.SettingsDataSource;
import com.drabetor.utils.TravelTrackerDataSource;

import java.io.File;
import java.util.HashMap;

public class ActivityTravelLogConnectView extends  Activity { 
	/**
	 * Each flag is true when the service's stored credentials contain "field1". onResume sets it
	 * and the matching click handler reads it to pick the action.
	 */
	private Boolean connectedFacebook = false;
	private Boolean connectedTwitter = false;
	private Boolean connectedFoursquare = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_travellog_connect);
        
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		setResult(Activity.RESULT_OK);
                finish();
			}
        });
        
        findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		Intent sendIntent = new Intent(getApplicationContext(), ActivityConnectFacebook.class);
		        if (connectedFacebook) {
		        	sendIntent.putExtra("action", "logout");
		        } else {
		        	sendIntent.putExtra("action", "connect");
		        }
		        // All three services use the same request code, so a result could not tell them
		        // apart. Their state is re-read from storage in onResume instead.
		        startActivityForResult(sendIntent, 4608 );
			}
        });

        findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		Intent sendIntent = new Intent(getApplicationContext(), ActivityConnectTwitter.class);
		        if (connectedTwitter) {
		        	sendIntent.putExtra("action", "logout");
		        } else {
		        	sendIntent.putExtra("action", "connect");
		        }
		        startActivityForResult(sendIntent, 4608 );
			}
        });

        findViewById(R.id.btn_foursquare).setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		Intent sendIntent = new Intent(getApplicationContext(), ActivityConnectFoursquare.class);
		        if (connectedFoursquare) {
		        	sendIntent.putExtra("action", "logout");
			    } else {
			    	sendIntent.putExtra("action", "connect");
			    }
			    startActivityForResult(sendIntent, 4608 );
			}
        });

		getPlacesCounts();
	}

    /**
     * Fills the counters from a map keyed 0 for places, 1 for cities and 2 for countries, after
     * the data source is closed. A missing key leaves that counter's layout text. For example,
     * {0:12, 2:3} shows "12" places and "3" countries and leaves cities unchanged.
     */
    private void getPlacesCounts() {
        TravelTrackerDataSource tl = new TravelTrackerDataSource(this);
        tl.open();
        HashMap<Integer, Integer> mPlacesCount = tl.getPlacesCount();
        tl.close();
        if (mPlacesCount.containsKey(0)) {
            TextView tv = (TextView) findViewById(R.id.counter_places);
            tv.setText(String.valueOf(mPlacesCount.get(0)));
        }
        if (mPlacesCount.containsKey(1)) {
            TextView tv = (TextView) findViewById(R.id.counter_cities);
            tv.setText(String.valueOf(mPlacesCount.get(1)));
        }
        if (mPlacesCount.containsKey(2)) {
            TextView tv = (TextView) findViewById(R.id.counter_countries);
            tv.setText(String.valueOf(mPlacesCount.get(2)));
        }
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Hardware back acts like the back button: it returns RESULT_OK, finishes and consumes the
	    // event. Other keys get the default handling.
	    boolean ret = false;	
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	setResult(Activity.RESULT_OK);
	        finish();
	        ret = true;
	    }
	    else {
	        ret = super.onKeyDown(keyCode, event);
	    }				
	    return ret;
    }

	protected void onResume() {
		super.onResume();
		
		SettingsDataSource ds = new SettingsDataSource(getApplicationContext());
		ds.open();
		String name = ds.getS("profile_name");
		ds.close();
		// An empty stored name leaves the label's layout text in place.
		if (name.length() > 0) {
			TextView tv = (TextView) findViewById(R.id.name);
        	tv.setText(name);
		}
		
		CredentialsDataSource cds = new CredentialsDataSource(this);
        cds.open();
        HashMap<String, String> hm = cds.getService("facebook");
        TextView tv = (TextView) findViewById(R.id.text_facebook);
        // Only the presence of the "field1" key counts as logged in; its value is not checked.
        if (hm.containsKey("field1")) {
        	connectedFacebook = true;
        	tv.setText("Logout Facebook");
        } else {
        	connectedFacebook = false;
        	tv.setText("Connect Facebook");
        }
        hm = cds.getService("twitter");
        tv = (TextView) findViewById(R.id.text_twitter);
        if (hm.containsKey("field1")) {
        	connectedTwitter = true;
        	tv.setText("Logout Twitter");
        } else {
        	connectedTwitter = false;
        	tv.setText("Connect Twitter");
        }
        hm = cds.getService("foursquare");
        tv = (TextView) findViewById(R.id.text_foursquare);
        if (hm.containsKey("field1")) {
        	connectedFoursquare = true;
        	tv.setText("Logout Foursquare");
        } else {
        	connectedFoursquare = false;
        	tv.setText("Connect Foursquare");
        }
        cds.close();
        
        // The picture is looked for in Android/data/<package> on external storage when that
        // storage is mounted, and that folder is created if absent. Otherwise it is looked for in
        // the app's cache directory.
        File sdir = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String path = Environment.getExternalStorageDirectory() 
					+ "/Android/data/" + getApplicationContext().getPackageName();
			sdir = new File(path);
			if (!sdir.exists()) {
				sdir.mkdirs();
			}
		} else {
			sdir = getApplicationContext().getCacheDir();
		}
		
        File imageFile = new File(sdir, "profile.jpg");
        // The profile block becomes visible whenever the file exists. If decoding fails or returns
        // null, the image view keeps its previous content.
        if (imageFile.exists()) {
			findViewById(R.id.profile_layout).setVisibility(View.VISIBLE);
			Bitmap b = null;
			try {
				b = BitmapFactory.decodeFile(imageFile.getPath());
			} catch (Exception e) {
			};
			if (b != null) {
				ImageView iv = (ImageView)findViewById(R.id.profile_image);
				iv.setImageBitmap(b);
			}
		} else {
			findViewById(R.id.profile_layout).setVisibility(View.GONE);
		}
	}
}
