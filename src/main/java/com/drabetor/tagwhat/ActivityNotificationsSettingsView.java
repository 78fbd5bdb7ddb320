/*
 * Edits notification preferences: two on/off toggles, a daily maximum and a radius slider.
 * onCreate first makes sure ConfigClass is set up and the app authorised, sending the user to the
 * splash screen otherwise. It then wires the views, calls loadSettings to fill the four fields
 * from SettingsDataSource, pushes them into the seek bars and calls displaySettings to draw the
 * toggles. The fields are the shared state: slider listeners and onClick change them, and
 * saveSettings writes them back when Done is pressed or the back key goes down.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.drabetor.utils.SettingsDataSource;
import com.drabetor.utils.TagwhatAuth;

/**
 * The notifications settings activity
 */
public class ActivityNotificationsSettingsView extends Activity implements OnClickListener {

    /**
     * Toggle states use 1 for on and 2 for off; displaySettings draws "on" only for 1.
     */
    private int mPassingWantToGo = 0;
    private int mPassingNewStories = 0;
    /**
     * Seek bar progress values; the radius default of 4 is replaced by loadSettings before
     * anything is shown.
     */
    private int mMaxPerDay = 0;
    private int mRadius = 4;
    
	private SeekBar sbMaxPerDay;
	private SeekBar sbRadius;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If the app config is not loaded, it is initialised and the app authorised here; a
        // positive authApp result opens the splash screen and returns before any view is built.
        if(!ConfigClass.isLoaded()){
			ConfigClass.initSystem(this);
	    	TagwhatAuth ta = new TagwhatAuth();
	    	int authResult = ta.authApp();
	    	if(authResult > 0){
	        	Intent appIntent = new Intent(ActivityNotificationsSettingsView.this, ActivitySplashView.class);
	        	startActivity(appIntent);
	        	finish();
	    		return;
	    	}
		}
        
        setContentView(R.layout.activity_notifications_settings);
        
        Button bv = (Button)findViewById(R.id.btn_done);
        bv.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				saveSettings();
				finish();
			}});
        
        findViewById(R.id.toggle_passingwanttogo).setOnClickListener(this);
        findViewById(R.id.toggle_newstories).setOnClickListener(this);
        sbMaxPerDay = (SeekBar)findViewById(R.id.maxperday);
        sbRadius = (SeekBar)findViewById(R.id.radiuscontrol);
        
        sbMaxPerDay.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {	
				mMaxPerDay = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
        	
        });
        
        sbRadius.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mRadius = progress;
				TextView tv = (TextView)findViewById(R.id.rangetext);
				// Maps progress 0..18 linearly onto 100..5000 before converting it for display,
				// e.g. progress 9 gives 4900 * 0.5 + 100 = 2550, and progress 18 gives 5000.
				int dif = 5000 - 100;
				float perc = (progress / 18f);
				int range = (int)((dif*perc) + 100);
				tv.setText(String.valueOf(CommonRoutines.getDistanceConverted(range, true, false)));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
        	
        });
        
        // Listeners are attached before this, so the setProgress calls below can run
        // onProgressChanged, which stores the same value back into the fields.
        loadSettings();
        
        sbMaxPerDay.setProgress(mMaxPerDay);
        sbRadius.setProgress(mRadius);
        
        // The radius bar is capped at 18 to match the divisor in the range formula.
        sbRadius.setMax(18);
        
        // The range text is also written directly, since the listener only fires when the progress
        // actually changes, e.g. for a loaded radius of 0.
        TextView tv = (TextView)findViewById(R.id.rangetext);
        int dif = 5000 - 100;
		float perc = (mRadius / 18f);
		int range = (int)((dif*perc) + 100);
		tv.setText(CommonRoutines.getDistanceConverted(range, true, false));
        
        displaySettings();
        
        
    }
    
    /**
     * A stored 0 is treated as unset: the toggles default to 2 (off), max per day to 0 and radius
     * to 2. Other stored bar values are shifted down by one to undo the +1 added in saveSettings.
     */
    private void loadSettings(){
    	SettingsDataSource sds = new SettingsDataSource(this.getApplicationContext());
    	sds.open();
    	
    	mPassingWantToGo = sds.getI("not_passingwanttogo");
    	mPassingNewStories = sds.getI("not_passingnewstories");
    	mMaxPerDay = sds.getI("not_maxperday");
    	mRadius = sds.getI("not_radius");
    	
    	if(mPassingWantToGo == 0){
    		mPassingWantToGo = 2; 
    	}
    	
    	if(mPassingNewStories == 0){
    		mPassingNewStories = 2; 
    	}
    	
    	if(mMaxPerDay == 0){
    		mMaxPerDay = 0; 
    	}else{
    		mMaxPerDay--;
    	}
    	
    	if(mRadius == 0){
    		mRadius = 2; 
    	}else{
    		mRadius--;
    	}
    	
    	
    	
    	sds.close();
    }
    
    /**
     * Both bar values are stored plus one, so a saved setting never equals 0, which loadSettings
     * reads as unset; e.g. radius progress 4 is saved as 5.
     */
    private void saveSettings(){
    	SettingsDataSource sds = new SettingsDataSource(this.getApplicationContext());
    	sds.open();
    	
    	sds.saveI("not_passingwanttogo", mPassingWantToGo);
    	sds.saveI("not_passingnewstories", mPassingNewStories);
    	sds.saveI("not_maxperday", (mMaxPerDay + 1));
    	sds.saveI("not_radius", (mRadius+1));
    	
    	sds.close();
    }
    
    private void displaySettings(){
    	if(mPassingWantToGo == 1){
    		findViewById(R.id.toggle_passingwanttogo).setBackgroundResource(R.drawable.onoff_on2);
    	}else{
    		findViewById(R.id.toggle_passingwanttogo).setBackgroundResource(R.drawable.onoff_off2);
    	}
    	
    	if(mPassingNewStories == 1){
    		findViewById(R.id.toggle_newstories).setBackgroundResource(R.drawable.onoff_on2);
    	}else{
    		findViewById(R.id.toggle_newstories).setBackgroundResource(R.drawable.onoff_off2);
    	}
    	
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		// Each toggle flips between 1 and 2 and then redraws both buttons.
		case R.id.toggle_passingwanttogo:
			if(mPassingWantToGo == 1){
	    		mPassingWantToGo = 2;
	    	}else{
	    		mPassingWantToGo = 1;
	    	}
			displaySettings();
			break;
			
		case R.id.toggle_newstories:
			if(mPassingNewStories == 1){
	    		mPassingNewStories = 2;
	    	}else{
	    		mPassingNewStories = 1;
	    	}
			displaySettings();
			break;
		
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
	   // Saves on back, then passes the event to the superclass so the usual back behaviour still
	   // runs.
	   if ((keyCode == KeyEvent.KEYCODE_BACK)) {
		   saveSettings();
	   }
	   return super.onKeyDown(keyCode, event);
    }


}
