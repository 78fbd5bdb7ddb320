/*
 * Shows a web page or inline HTML named in the launching intent's extras in a CustomWebView, with
 * a progress bar, a done button and, when the extras carry a latitude, a map button. Messages from
 * the web view drive the progress bar and can close the activity, setting RESULT_OK for code 800.
 * The back key first clears views placed in mInflaterView, then either leaves or steps back
 * through web history, depending on the allowbackexit extra. The map button offers the in-app map
 * centred on the tag or turn-by-turn directions from the current position.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabetor.ui.CustomWebView;
import com.drabetor.utils.LocationMan;

public class activityWebView extends Activity implements View.OnClickListener {
	/**
	 * Set from the allowbackexit extra; when true, back leaves the activity even if the web view
	 * has pages to go back to.
	 */
	private Boolean mAllowBackExit = false;
	
	private CustomWebView mWebView;
	private LinearLayout mInflaterView;
	private FrameLayout mProgressLayout;
	private TextView mProgressText;
	private ImageView mProgressImage;
	
	private int mTagId = 0;
	/**
	 * A latitude of exactly 0 is read as no location, so the map button stays hidden.
	 */
	private double mTagLat = 0;
	private double mTagLon = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize screen (layout XML)
		setContentView(R.layout.activity_webview);
		
		// Initialize UI
		mInflaterView = (LinearLayout)findViewById(R.id.ARInflaterView);
		mProgressLayout = (FrameLayout)findViewById(R.id.WVProgressView);
		mProgressText = (TextView)findViewById(R.id.WVProgressText);
		mProgressImage = (ImageView)findViewById(R.id.WVProgressBar);
		
		mWebView = (CustomWebView)findViewById(R.id.ARWebViewControl);	// actual webview control
		
		Button btn = (Button) findViewById(R.id.btn_done);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.btn_map);
		btn.setOnClickListener(this);

		// Set on "internal message" (2 way communication between parent and WebView) handler
		mWebView.setARWebViewMessageListener(new CustomWebView.OnARWebViewMessageListener()
		{
			public void OnARWebViewMessage(int messageId, int extra)
			{
				switch(messageId)
				{
				case 100:
					// update progress bar
					if (extra == 100) {
						mProgressLayout.setVisibility(View.GONE);
					} else { 
						if (mProgressLayout.getVisibility() == View.GONE)
							mProgressLayout.setVisibility(View.VISIBLE);
						
						mProgressText.setText("Loading: " + String.valueOf(extra) + "%");
						// The bar width in pixels scales a 294 maximum, so 50% gives 147; at 100
						// the whole progress layout is hidden instead.
						mProgressImage.setLayoutParams(new LinearLayout.LayoutParams((int)(294 * (extra / 100.0)), LinearLayout.LayoutParams.MATCH_PARENT));
					}
					break;
				// Codes 1 and 2 close without setting a result, while 800 reports RESULT_OK.
				case 1:
					finish();
					break;
				case 2:
					finish();
					break;
				case 800:
					// set result
					setResult(RESULT_OK);
					finish();
					break;
				}
			}
		});
		
		// handle intent
		Bundle b = getIntent().getExtras();
		int action = b.getInt("action",0);
		int clear = b.getInt("clear",0);
		int allowbackexit = b.getInt("allowbackexit",0);
		mTagLat = b.getDouble("lat", 0);
		mTagLon = b.getDouble("lon", 0);
		mTagId = b.getInt("tagid", 0);
		
		if (mTagLat != 0) {
			// show map button
			Button btn2 = (Button) findViewById(R.id.btn_map);
			btn2.setVisibility(View.VISIBLE);
		}
		
		// do clear
		if (clear == 1)
		{
			mWebView.clearCache(true);
		}
		
		// allow back exit
		if (allowbackexit == 1)
		{
			mAllowBackExit = true;
		}
		
		// Action 1 loads the URL in field_01; action 2 loads the HTML in field_02 with field_01 as
		// its base URL. A missing value closes the activity, and any other action loads nothing.
		switch(action)
		{
		case 1:	// load URL
			String field_01 = b.getString("field_01");
			if (field_01 == null || field_01.length() == 0)
			{
				// error
				finish();
			}
			else
			{
				// load initial page
	    		mWebView.loadUrl(field_01);
			}
			break;
		case 2:	// load inline HTML
			String baseUrl = b.getString("field_01");
			String data = b.getString("field_02");
			if (baseUrl == null || data == null)
			{
				// error
				finish();
			}
			else
			{
				// load initial page
	    		mWebView.loadDataWithBaseURL(baseUrl, data);
			}
			break;
		}
	}
	
	/**
	 * Back is always consumed, and each press does only one step: clear inflated views, leave, or
	 * go back one page. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	if (mInflaterView.getChildCount() > 0)
        	{
        		mInflaterView.removeAllViews();
        	}
        	else if (mAllowBackExit)
        	{	// typical Android or web back, just back out...
        		setResult(RESULT_CANCELED);
        		finish();
        	}
        	else if (mWebView.canGoBack())
        	{	// web back
        		mWebView.goBack();
        	} 
        	else
        	{	// typical Android or web back, just back out...
        		setResult(RESULT_CANCELED);
        		finish();
        	}
        	result = true;
        } 
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
        case R.id.btn_done:
            finish();
            break;
        case R.id.btn_map:
        	showMapDialog();
        }
	}
	
	/**
	 * Show Map opens ActivityMapView centred on the tag's coordinates. Get Directions builds a
	 * directions URI that starts from the position LocationMan reports and ends at the tag, then
	 * tries two navigation activities in turn.
	 */
	private void showMapDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Show map or get directions?");
		builder.setMessage("Would you like to see a live Google map or get directions to the location?")
	         .setCancelable(true)
	         .setPositiveButton("Show Map", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                CommonRoutines.reportEvent("ACTION_MAP", mTagId, "", "");
	                Intent sendIntent = new Intent(getApplicationContext(), ActivityMapView.class);
	                sendIntent.putExtra("action", 1);	// Center on Lat/Lon passed in
	                sendIntent.putExtra("lat", mTagLat);
	                sendIntent.putExtra("lon", mTagLon);
	                sendIntent.putExtra("title", "Wikipedia");
	                sendIntent.putExtra("isfixed", false);
	                startActivity(sendIntent);
	            }
	        })
	         .setNegativeButton("Get Directions", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                LocationMan lm = new LocationMan(getApplicationContext());
	                
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent.setData(Uri.parse(
			                "http://maps.google.com/maps?f=d&hl=en&saddr="
			                          + lm.getLatitude(false) + "," + lm.getLongitude(false)
			                          + "&daddr=" + mTagLat + "," + mTagLon
			                          + "&dirflg=d&nav=1"));
	                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			        intent.setClassName("com.google.android.apps.m4ps", "com.google.android.maps.driveabout.app.NavigationActivity");
			        try  {
			            startActivity(intent);
			        } catch(ActivityNotFoundException ex)  {
			            // If neither navigation activity exists, the tap does nothing.
			            try {
			                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
			                startActivity(intent);
			            } catch(ActivityNotFoundException innerEx) {
			                // no navigation app available
			            }
			        }
	            }
	        });
		AlertDialog alert = builder.create();
		alert.show();
	}
}
