/*
 * Shows the settings tab of the app's bottom menu. onCreate checks ConfigClass and authorisation,
 * builds the layout and sets up the menu. It then attaches click handlers for notifications, the
 * distance-unit toggle, the social connect buttons, the about and explanation pages and the
 * Tagwhat account button. onResume reads stored credentials for each service and sets the
 * connected flags and button labels; the click handlers read those flags to decide whether to ask
 * for connect or logout. Because onResume runs again when the user comes back from a connect
 * screen, the labels follow any change made there.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.SettingsDataSource;
import com.drabetor.utils.TagwhatAuth;

import java.util.HashMap;

/**
 * The settings activity class. Displays the menus and settings that associates to the default settings view.
 */
public class ActivitySettingsView extends Activity implements OnClickListener {

    /**
     * Set in onResume from stored credentials and read by the button handlers attached in
     * onCreate.
     */
    private Boolean connectedFacebook = false;
    private Boolean connectedTwitter = false;
    private Boolean connectedFoursquare = false;
    private Boolean connectedTagwhat = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When configuration is not loaded yet, it is initialised and the app authorised; a
        // positive authApp result redirects to the splash screen and stops before the layout is
        // set.
        if(!ConfigClass.isLoaded()){
			ConfigClass.initSystem(this);
	    	TagwhatAuth ta = new TagwhatAuth();
	    	int authResult = ta.authApp();
	    	if(authResult > 0){
	        	Intent appIntent = new Intent(ActivitySettingsView.this, ActivitySplashView.class);
	        	startActivity(appIntent);
	        	finish();
	    		return;
	    	}
		}
        
        setContentView(R.layout.activity_settings);
        
        setupMainManu();
        
        findViewById(R.id.btn_notifications).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(getApplicationContext(), ActivityNotificationsSettingsView.class);
            	ActivitySettingsView.this.startActivity(sendIntent);
			}});
        
        // The icon reflects the current unit choice held in the shared ConfigClass.app object.
        if(ConfigClass.app.use_metrics){
			findViewById(R.id.toggle_distance).setBackgroundResource(R.drawable.distance_km);
		}else{
			findViewById(R.id.toggle_distance).setBackgroundResource(R.drawable.distance_mi);
		}
        
        findViewById(R.id.btn_distance).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Flips the unit for the whole app, updates the icon and persists the choice under
				// use_metrics as 1 for metric or 0 otherwise.
				ConfigClass.app.use_metrics = !ConfigClass.app.use_metrics;
				if(ConfigClass.app.use_metrics){
					findViewById(R.id.toggle_distance).setBackgroundResource(R.drawable.distance_km);
				}else{
					findViewById(R.id.toggle_distance).setBackgroundResource(R.drawable.distance_mi);
				}
				
				SettingsDataSource ds = new SettingsDataSource(getApplicationContext());
				ds.open();
				ds.saveI("use_metrics", (ConfigClass.app.use_metrics?1:0));
				ds.close();
				
				
			}
        	
        });
        
        
        findViewById(R.id.btn_facebook).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(getApplicationContext(), ActivityConnectFacebook.class);
				// The connect activity is told which action to perform from the flag set in
				// onResume: logout when credentials exist, connect otherwise.
				if(connectedFacebook){
					sendIntent.putExtra("action", "logout");
				}else{
					sendIntent.putExtra("action", "connect");
				}
            	// All three social buttons start their activity with the same request code 4608.
            	startActivityForResult(sendIntent, 4608);
				
			}});
        
        findViewById(R.id.btn_twitter).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				Intent sendIntent = new Intent(getApplicationContext(), ActivityConnectTwitter.class);
				if(connectedTwitter){
					sendIntent.putExtra("action", "logout");
				}else{
					sendIntent.putExtra("action", "connect");
				}
            	startActivityForResult(sendIntent, 4608);
				
			}});
        
        findViewById(R.id.btn_foursquare).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(getApplicationContext(), ActivityConnectFoursquare.class);
				if(connectedFoursquare){
					sendIntent.putExtra("action", "logout");
				}else{
					sendIntent.putExtra("action", "connect");
				}
            	startActivityForResult(sendIntent, 4608);
			}});
        
        findViewById(R.id.btn_about).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(getApplicationContext(), ActivityAboutView.class);
            	startActivity(sendIntent);
			}});
        
        findViewById(R.id.txt_why_tagwhat).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Intent sendIntent = new Intent(getApplicationContext(), ActivityWhyConnectTagwhatView.class);
            	startActivity(sendIntent);
				
			}});
        
        
        findViewById(R.id.btn_tagwhat).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only a disconnected account opens the login selection; when connected, the
				// button does nothing.
				if(!connectedTagwhat){
					//Account is not connected, open the login selection
					Intent sendIntent = new Intent(getApplicationContext(), ActivityLoginSelectView.class);
	            	startActivity(sendIntent);
				}
			}});
    }

	@Override
	public void onClick(View v) {
		
		
	}
    
    /**
     * Wires the four-tab bottom menu, marking only the settings icon as selected. Each other tab
     * opens its screen with FLAG_ACTIVITY_CLEAR_TOP and finishes this one, so activities above an
     * existing instance of the target are cleared instead of piling up.
     */
    private void setupMainManu(){
    	
    	
    	
    	ImageView iv = (ImageView)findViewById(R.id.menu_btn_nearby);
    	iv.setSelected(false);
    	FrameLayout fl = (FrameLayout)findViewById(R.id.menu_btn_1);
    	fl.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//Open nearby activity
				Intent appIntent = new Intent(getApplicationContext(), ActivityMainView.class);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(appIntent);
				finish();
				
			}
    		
    	});
    	
    	
    	
    	iv = (ImageView)findViewById(R.id.menu_btn_featured);
    	iv.setSelected(false);
    	fl = (FrameLayout)findViewById(R.id.menu_btn_2);
    	fl.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//Open featured activity
				Intent appIntent = new Intent(getApplicationContext(), ActivityFeaturedView.class);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(appIntent);
				finish();
			}
    		
    	});
    	
    	
    	iv = (ImageView)findViewById(R.id.menu_btn_travellog);
    	iv.setSelected(false);
    	fl = (FrameLayout)findViewById(R.id.menu_btn_3);
    	fl.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//Open travel log activity
				Intent appIntent = new Intent(getApplicationContext(), ActivityTravelLogView.class);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(appIntent);
				finish();
			}
    		
    	});
    	
    	
    	
    	iv = (ImageView)findViewById(R.id.menu_btn_settings);
    	iv.setSelected(true);
    	fl = (FrameLayout)findViewById(R.id.menu_btn_4);
    	// Tapping the settings tab does nothing, since this screen is already shown.
    	fl.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//Already on the settings view
				
			}
    		
    	});
    	
    }
    
    /**
     * Runs on every return to this screen, so after a connect or logout activity finishes, the
     * flags and labels are rebuilt from the credential store.
     */
    @Override
    protected void onResume(){
    	super.onResume();
    	CredentialsDataSource cds = new CredentialsDataSource(this);
        cds.open();
        HashMap<String, String> hm;
        hm = cds.getService("facebook");
        TextView tv = (TextView)findViewById(R.id.text_facebook);
        // The presence of the field1 key is what marks a service as connected; the same test is
        // repeated for twitter, foursquare and tagwhat.
        if(hm.containsKey("field1")){
        	connectedFacebook = true;
        	tv.setText("Logout Facebook");
        }else{
        	connectedFacebook = false;
        	tv.setText("Connect Facebook");
        }
        hm = cds.getService("twitter");
        tv = (TextView)findViewById(R.id.text_twitter);
        if(hm.containsKey("field1")){
        	connectedTwitter = true;
        	tv.setText("Logout Twitter");
        }else{
        	connectedTwitter = false;
        	tv.setText("Connect Twitter");
        }
        hm = cds.getService("foursquare");
        tv = (TextView)findViewById(R.id.text_foursquare);
        if(hm.containsKey("field1")){
        	connectedFoursquare = true;
        	tv.setText("Logout Foursquare");
        }else{
        	connectedFoursquare = false;
        	tv.setText("Connect Foursquare");
        }
        
        hm = cds.getService("tagwhat");
        tv = (TextView)findViewById(R.id.text_tagwhat);
        if(hm.containsKey("field1")){
        	connectedTagwhat = true;
        	tv.setText("Connected to Tagwhat");
        }else{
        	connectedTagwhat = false;
        	tv.setText("Connect Tagwhat");
        }
        
        // The credential store stays open until all four services have been read.
        cds.close();
        
    }
    
    
    

}
