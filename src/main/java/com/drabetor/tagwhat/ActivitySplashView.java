/*
 * Runs a chain of start-up checks behind a splash screen, then opens the next screen. A Handler
 * drives the chain: each step posts the number of the next one (2 for the GPS check, 3 for
 * connectivity, 4 for authorization, 9 for launch), so the steps run one at a time on the main
 * thread. The GPS and connectivity checks can pause the chain on a dialog whose buttons resume it,
 * retry it or end the activity. Authorization results and the app version are saved through
 * SettingsDataSource before the launch step reads its first-run flags from the same store.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Window;

import com.drabetor.utils.Connectivity;
import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.MediaManager;
import com.drabetor.utils.SettingsDataSource;
import com.drabetor.utils.TagwhatAuth;

import java.util.Calendar;

public class ActivitySplashView extends Activity {
	public static final int DIALOG_TOS = 0;

	/**
	 * Maps posted message numbers to start-up steps and ignores any other number. Posting a step's
	 * number again re-runs that step, as the connectivity retry does.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				startupStep2();	
				break;
			case 3:
				startupStep3();	
				break;
			case 4:
				startupStep4();	
				break;			
			case 9:
				doAppLaunch();	
				break;			
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_splash); 
	    
	    // Runs before any step is posted, since the authorization step reads and writes
	    // ConfigClass.app.
	    ConfigClass.initSystem(this);
		
		// Keeps the splash on screen for 3.5 seconds before the first check.
		mainHandler.sendEmptyMessageDelayed(2, 3500);
	}
	
	/**
	 * When GPS is off, the chain waits on a dialog. Its No button still goes on to step 3, so a
	 * disabled GPS does not block start-up.
	 */
	private void startupStep2(){
		LocationManager mlocManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
		boolean enabled = mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

		//check if GPS is enabled (networks are ignored)
		if( !enabled ){
		  buildAlertMessageNoGps();
		} else {
			mainHandler.sendEmptyMessage(3);
		}

	}	

	/**
	 * Without a connection, a dialog that cannot be cancelled either re-runs this same step after
	 * 250 ms or finishes the activity. With a connection, the chain moves on to authorization.
	 */
	private void startupStep3(){
		Connectivity con = new Connectivity(this);
		
		if (!con.checkConnectivity()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Tagwhat requires an internet connection. Try again?")
						 .setCancelable(false)
						 .setTitle("No Connectivity")
						 .setIcon(android.R.drawable.stat_sys_warning)
						 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							   public void onClick(final DialogInterface dialog, final int id) {
								   dialog.dismiss();
								   mainHandler.sendEmptyMessageDelayed(3,250);
							   }
						   })
						 .setNegativeButton("No", new DialogInterface.OnClickListener() {
							   public void onClick(final DialogInterface dialog, final int id) {
								   dialog.dismiss();
								   finish();
							   }
						   });
				AlertDialog alert = builder.create();
				alert.show();						
		} else {
			mainHandler.sendEmptyMessage(4);
		}
	}
	
	/**
	 * A result above zero counts as a failure. For any failure other than 3, the saved user name,
	 * password, device token and ID, and the tagwhat credentials are wiped. With result 3 nothing
	 * is wiped. Either way authApp gets exactly one more attempt, and if that also fails the
	 * activity finishes without launching anything.
	 */
	private void startupStep4(){
		TagwhatAuth ta = new TagwhatAuth();
		int authResult = ta.authApp();
		if (authResult>0){
			
			// failed authorization, reset session data
			if (authResult != 3){
				ConfigClass.app.userName = "";
				ConfigClass.app.userPass = "";
				
				SettingsDataSource ds = new SettingsDataSource(this);
				ds.open();
				ds.saveS("deviceToken", "");
				ds.saveS("deviceID", "");
				ds.close();
				
				CredentialsDataSource cs = new CredentialsDataSource(this);
				cs.open();
				cs.deleteService("tagwhat");
				cs.close();
			}
			
			int startupAuthResult = ta.authApp();
			if (startupAuthResult > 0){
				finish();
				return;
			}
		}
		
		// if success, store the device session data
		SettingsDataSource ds = new SettingsDataSource(this);
		ds.open();
		ds.saveS("deviceToken", ConfigClass.app.deviceToken);
		ds.saveS("deviceID", ConfigClass.app.deviceID);
		float appVersion = ds.getF("appVersion");
		// When the stored version differs from 4.2, the new version is recorded and the media
		// cache is cleared. This means the cache is cleared once per version change, not on every
		// launch.
		if (appVersion!=4.2F){
			ds.saveF("appVersion", 4.2F);
			MediaManager mm = new MediaManager(this);
			mm.clearCache();
		}
		ds.close();
		
		mainHandler.sendEmptyMessage(9);
	}
	
	/**
	 * Both branches below close sds themselves before starting an activity, so a new branch must
	 * close it too.
	 */
	private void doAppLaunch(){
		SettingsDataSource sds = new SettingsDataSource(getApplicationContext());
		sds.open();
		
		// run tasks that must be done once per installation
		int appRun = sds.getI("app_run");
		
		// app_run is saved as 1 only after the alarm is scheduled, so this block runs once per
		// installation while that setting persists.
		if (appRun==0){
				// set ALARM for ServiceTagwhat
				Intent serviceIntent = new Intent(getApplicationContext(),ServiceTagwhat.class);
				serviceIntent.putExtra("alarm",true);
		        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, 0);
		        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		        // Removes any alarm already registered with an equal PendingIntent before the new
		        // one is set.
		        alarmManager.cancel(pendingIntent);
		        Calendar calendar=Calendar.getInstance();
		        calendar.setTimeInMillis(System.currentTimeMillis());
		        calendar.add(Calendar.SECOND,120);
		        // First fires 120 seconds from now and then every 120000 ms (two minutes), waking
		        // the device. The service receives the extra alarm set to true.
		        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 120000L,pendingIntent);
			
			sds.saveI("app_run", 1);
		}
		
		// run tasks that happen on every launch
		
		// show the notification tutor on first launch
		int doTut = sds.getI("do_tut");
		// On the first launch the tutor screen takes the place of the normal target. Later
		// launches are routed by the view extra.
		if (doTut==0){
			sds.saveI("do_tut", 1);
			sds.close();
			Intent sendIntent = new Intent(getApplicationContext(),ActivityNotificationTutor.class);
			startActivity(sendIntent);
			finish();
		} else {
			sds.close();
			Bundle b = getIntent().getExtras();  
	        // A view extra of travel_log_notifications opens the notifications screen with
	        // notification=true. Any other value, or no extras at all, opens the main view.
	        if(b!=null && b.containsKey("view")){
	            String view = b.getString("view");
	            b.remove("view");
	            if (view.equals("travel_log_notifications")){
	            	Intent sendIntent = new Intent(getApplicationContext(),ActivityTravelLogNotificationsView.class);
	            	sendIntent.putExtra("notification",true);
					startActivity(sendIntent);
	            } else {
	            	Intent sendIntent = new Intent(getApplicationContext(),ActivityMainView.class);
					startActivity(sendIntent);
	            }
	        } else {
	        	Intent sendIntent = new Intent(getApplicationContext(),ActivityMainView.class);
				startActivity(sendIntent);
	        }
			
			finish();
		}
	}
	
	/**
	 * The dialog ignores the back button. Yes opens the system location settings and closes this
	 * screen, so the chain does not resume. No skips ahead to the connectivity check.
	 */
	private void buildAlertMessageNoGps(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("The GPS Is Disabled");
		builder.setMessage("Your GPS seems to be disabled. Tagwhat uses " +
							 "GPS to find your location and offer localized content. "+
							 "Enable GPS?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
					startActivityForResult( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ), 0 );
					finish();
				}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
					mainHandler.sendEmptyMessage(3);
				}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending start-up steps end with the screen, so leaving it during the delay launches
		// nothing and shows no dialog.
		mainHandler.removeCallbacksAndMessages(null);
	}


}
