/*
 * Shows a list of featured tags near the device's position and sends the user on to other screens.
 * onCreate first makes sure the shared configuration is loaded, and may hand off to the splash
 * screen instead. It then builds the list and asks LocationMan for a position. A position leads to
 * loadChannels, which reuses channel data cached in ConfigClass.app for up to 300 seconds or
 * fetches it again, saves per-channel on/off settings in processChannels, and then calls loadTags.
 * loadTags turns each Tag from TagManager into a TagListObject row drawn by TagAdapter, and
 * tapping a row opens the detail view.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetor.ui.EllipsizingTextView;
import com.drabetor.utils.LocationMan;
import com.drabetor.utils.MediaManager;
import com.drabetor.utils.SettingsDataSource;
import com.drabetor.utils.TagwhatAuth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityFeaturedView extends Activity{
	protected static final String Button = null;
	/**
	 * Tags from the last TagManager reply, keyed by tag ID; loadTags points this at the manager's
	 * map and walks it in insertion order.
	 */
	private LinkedHashMap<Integer, Tag> mTags = new LinkedHashMap<Integer, Tag>();
	/**
	 * Backing list shared by reference with mTagAdapter; rows are added or cleared in place, and
	 * the adapter must be notified afterwards for the ListView to redraw.
	 */
	private ArrayList<TagListObject> mTagListItems = null;
	private ListView mTagListView;
	private TagManager mTagManager;
	private MediaManager mMediaManager;
	private TagAdapter mTagAdapter;
	/**
	 * Holds at most one panel at a time, either the progress panel or the location-error panel,
	 * because each is inflated into it only after removeAllViews.
	 */
	private LinearLayout mNotifyView;
	private LayoutInflater mLayoutInflater;

	private LocationMan mLocationMan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the shared configuration is not loaded yet, it is set up here and the app
		// authenticated; a positive result from authApp opens the splash screen and returns before
		// any view or manager exists, which is why onDestroy checks mTagListView for null.
		if(!ConfigClass.isLoaded()){
    		//System is not initalized
    		ConfigClass.initSystem(ActivityFeaturedView.this);
    		
    		TagwhatAuth ta = new TagwhatAuth();
    		int auth_r = ta.authApp();
    		
    		if(auth_r > 0){
    			//Need to startup from the splash view...
    			Intent appI = new Intent(ActivityFeaturedView.this, ActivitySplashView.class);
    			startActivity(appI);
    			finish();
    			return;
    		}
    	}
		
			
		setContentView(R.layout.activity_featured);
		setupMainManu();
		mTags.clear();
		
		mLocationMan = new LocationMan(ActivityFeaturedView.this);
		mMediaManager = new MediaManager(ActivityFeaturedView.this);
		mTagManager = new TagManager();
	
		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mNotifyView = (LinearLayout) findViewById(R.id.ARNotifyerView);
		mTagListView = (ListView) findViewById(R.id.main_list);
		mTagListItems = new ArrayList<TagListObject>();
        // The adapter and the click handler both index into mTagListItems, so a row position maps
        // straight to the TagListObject at that position and its tag ID.
        mTagAdapter = new TagAdapter(ActivityFeaturedView.this, R.layout.activity_featured_row, mTagListItems);
        mTagListView.setAdapter(mTagAdapter);
        
        mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

 		   @Override
 		   public void onItemClick(AdapterView<?> parent, View view,
 		     int position, long id) {
 			  int curTagID = mTagListItems.get(position).id; 
 			  loadTagDetail(curTagID);
 		   }
 		});
	
        // Status code 0 means no position was found and shows a retry panel in mNotifyView; any
        // other code stores the coordinates in ConfigClass and goes on to loadChannels.
        mLocationMan.setLocationResultListener(new LocationMan.OnLocationResultListener(){
			public void OnLocationResult(int status_code, double lat, double lon)
			{
				
				hideProgressDialog();	
				
				if(status_code == 0){
					
					//We didnt find our location...
					ActivityFeaturedView.this.hideProgressDialog();
    				
    				// Inflating with mNotifyView as root attaches the panel there and returns the
    				// container itself, so the lookups below find the panel's views inside it.
    				LinearLayout thisSwitchViewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_gen,mNotifyView);
    				((TextView)thisSwitchViewLayout.findViewById(R.id.dialog_title)).setText("Unable to determine your location");
    				((TextView)thisSwitchViewLayout.findViewById(R.id.dialog_text)).setText("We were unable to determine your location. Please try again.");
    				
    				Button bv = (Button)thisSwitchViewLayout.findViewById(R.id.dialog_button1);
    				bv.setText("Try Again");
    				// Retry repeats the start-up sequence: clear any fixed location, then ask for
    				// one fresh fix, whose result comes back to this same listener.
    				bv.setOnClickListener(new View.OnClickListener(){
    				    public void onClick(View v){
    				    	ActivityFeaturedView.this.hideProgressDialog();
    						showProgressDialog("Finding your location...");
    						mLocationMan.clearFixedLocation();
    						mLocationMan.getLocationOnce();
    				    }
    				});

    				((Button)thisSwitchViewLayout.findViewById(R.id.dialog_button2)).setVisibility(View.GONE);
					
				}else{
					ConfigClass.mLatitude = lat;
					ConfigClass.mLongitude = lon;
					loadChannels();					
				}
				
			}
        });
        // A position LocationMan already has skips the lookup and goes straight to loading
        // channels.
        if(mLocationMan.hasLocation()){
        	loadChannels();
        }else{
        	showProgressDialog("Finding your location...");
        	mLocationMan.clearFixedLocation();
        	mLocationMan.getLocationOnce();
        }
	}
	
	private void loadChannels(){
		// Channels cached in ConfigClass.app are reused when fetched under 300 seconds ago and not
		// empty; data fetched 200 seconds ago goes straight to loadTags, while 400 seconds or an
		// empty map starts a new request. The division is integer division, so 299999 ms counts as
		// 299 seconds.
		if(((System.currentTimeMillis() - ConfigClass.app.mChannelsTime) / 1000) < 300 && ConfigClass.app.mChannels.size() > 0){
			loadTags();
		}else{
			showProgressDialog("Loading channels...");
			// The listener is set before the threaded request starts; on reply it stamps the fetch
			// time, applies the stored settings and then loads tags.
			mTagManager.setChannelsResultListener(new TagManager.OnChannelsResultListener(){
			    @Override
			    public void OnChannelsResult(){
			    	hideProgressDialog();
			    	ConfigClass.app.mChannelsTime = System.currentTimeMillis();
			    	processChannels();
			    	loadTags();
			    }
			});
			mTagManager.requetChannelsThreaded(mLocationMan.getLocation(false));
		}
	}
	
	/**
	 * Merges the stored channel switches with the channels now in ConfigClass.app and writes the
	 * result back. The stored value has the form id~flag joined by |, so 3~1|7~0 marks channel 3
	 * on and channel 7 off; each part must hold two integers or parseInt throws.
	 */
	private void processChannels(){
		HashMap<Integer, Boolean> channelSettings = new HashMap<Integer, Boolean>();
		
        SettingsDataSource ds = new SettingsDataSource(ActivityFeaturedView.this);
        ds.open();
    	String csettings = ds.getS("channels");
    	// An empty stored string skips parsing, so every channel keeps the active value it already
    	// has.
    	if(csettings.length() > 0){
    		String[] settings = csettings.split("\\|");
    		for(String setting : settings){
    			String[] set = setting.split("~");
    			int channel_id = Integer.parseInt(set[0]);
    			Boolean channel_set = (Integer.parseInt(set[1]) == 1);
    			channelSettings.put(channel_id, channel_set);
    			
    			// Stored settings change only channels present in the loaded data; settings for
    			// other IDs stay in the map and are saved again.
    			if(ConfigClass.app.mChannels.containsKey(channel_id)){
    				ConfigClass.app.mChannels.get(channel_id).active = channel_set;
    			}
    		}
    	}
		// Every loaded channel then overwrites its entry with its current active flag, which also
		// adds channels that had no stored setting.
		Collection<Channel> c = ConfigClass.app.mChannels.values();
		Iterator<Channel> itr = c.iterator(); 
		while(itr.hasNext()){
			Channel chan = itr.next();
			channelSettings.put(chan.ID, chan.active);
		}

		// Rebuilds the string in the same id~flag|id~flag form; HashMap order is unspecified, so
		// the parts may come out in a different order than they were stored.
		csettings = "";
		Iterator<Map.Entry<Integer, Boolean>> it = channelSettings.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<Integer,Boolean> pairs = it.next();
	        if(csettings.length() == 0){
	        	csettings = pairs.getKey() + "~" + (pairs.getValue() ? 1 : 0);
	        }else{
	        	csettings += "|" + pairs.getKey() + "~" + (pairs.getValue() ? 1 : 0);
	        }
	    }
	    ds.saveS("channels", csettings);
        ds.close();
	}
	
	/**
	 * Fills each row view, recycled or newly inflated from activity_featured_row, from the
	 * TagListObject at that position.
	 */
	private class TagAdapter extends ArrayAdapter<TagListObject> {

	       private ArrayList<TagListObject> items;

	       public TagAdapter(Context context, int textViewResourceId, ArrayList<TagListObject> items) {
	              super(context, textViewResourceId, items);
	              this.items = items;
	       }

	       @Override
	       public View getView(int position, View convertView, ViewGroup parent) {
	               View v = convertView;
	               if (v == null) {
	                   LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                   v = vi.inflate(R.layout.activity_featured_row, null);
	               }
	               TagListObject o = items.get(position);
	               if (o != null) {
                    
	            	    ImageView iv = (ImageView) v.findViewById(R.id.listrow_image);
	            	    // The old bitmap is detached and a collection requested before the next
	            	    // image is loaded into a recycled row.
	            	    iv.setImageBitmap(null);
	            	    System.gc();
                    	iv.setImageBitmap(mMediaManager.loadImage(o.image_id,2,iv));    
                    	
                    	EllipsizingTextView ev = (EllipsizingTextView) v.findViewById(R.id.listrow_title);
                    	ev.setText(o.title);
                    	ev.setEllipsize(TextUtils.TruncateAt.END);
                    	ev.setMaxLines(2);
                    	int titleline = ev.getLineCount();
                    	
                    	TextView tv = (TextView) v.findViewById(R.id.listrow_lname);
                    	tv.setText(o.lname);
                    	
                    	EllipsizingTextView descrView = (EllipsizingTextView) v.findViewById(R.id.listrow_descr);
                    	descrView.setText(o.descr);
                    	descrView.setEllipsize(TextUtils.TruncateAt.END);
                    	// The title is capped at two lines, and the description gets 4 lines after
                    	// a one-line title or 3 after a wrapped one, so together they take at most
                    	// five lines, as 1+4 or 2+3.
                    	descrView.setMaxLines((titleline == 1) ? 4 : 3);
                    	
                    	LinearLayout ll = (LinearLayout) v.findViewById(R.id.listrow_channel_bar);
                    	ll.setBackgroundColor(o.channel_color);
                    	
                    	TextView tv1 = (TextView) v.findViewById(R.id.listrow_channel_text);
                    	tv1.setText(o.channel_title);
	             }
	             return v;
	       }
	}
	
	/**
	 * Row model holding only the Tag fields that the row layout shows.
	 */
	private class TagListObject {
	    public int id = 0;
	    public String title = "";
	    public String descr = "";
	    public int image_id = 0;
	    public String channel_title = "";
	    public int channel_color = 0;
	    public String lname = "";
	}
	
    /**
     * Fetches tags for the current location and rebuilds the list on reply; the listener is set
     * before requestTagsThreaded starts.
     */
    public void loadTags(){
    	showProgressDialog("Loading tags....");
    	mTagManager.setTagsResultListener(new TagManager.OnTagsResultListener(){
        	@Override
    	    public void OnTagsResult(){
    			hideProgressDialog();
    			// mTags is pointed at the manager's map; no copy is made here.
    			mTags = mTagManager.mTags;
        		
    			// Old rows and bitmaps are cleared before new rows are added, so a later reply
    			// replaces the list instead of adding to it.
    			clearListViews();
    			if(mTags.size() > 0){
    		 		//Add all the Tags to the ListView
    				Collection<Tag> t = mTags.values();
    				Iterator<Tag> itr = t.iterator(); 
    					
    				try {
        				while (itr.hasNext()){  
        					Tag currentTag = itr.next();
        					// Null entries in the map are skipped and produce no row.
        					if(currentTag != null){
        						TagListObject tlo = new TagListObject();
        						tlo.id = currentTag.ID;
        						tlo.title = currentTag.title;
        						tlo.descr = currentTag.descr;
        						tlo.image_id = currentTag.tag_image;
        						tlo.channel_title = currentTag.channel_title;
        						tlo.channel_color = currentTag.channel_color;
        						tlo.lname = currentTag.lname;
        						
        		 				mTagListItems.add(tlo);
        					}
        				}
    				}catch (ConcurrentModificationException ex){
    						return;
    				}
    			}
    			// Also runs when no tags came back, so an empty reply shows an empty list.
    			mTagAdapter.notifyDataSetChanged();
    		}
    	});


    	mTagManager.requestTagsThreaded(mLocationMan.getLocation(true),1,0);
    }

    /**
     * Opens the detail screen for one tag, passing the current coordinates and extras that mark it
     * as opened from this featured list.
     */
    public void loadTagDetail(int tid){
    	Intent sendIntent = new Intent(getApplicationContext(), ActivityDetailView.class);
    	sendIntent.putExtra("tagid", tid);
    	sendIntent.putExtra("isfixed", true);
		sendIntent.putExtra("isfeatured", true);
    	sendIntent.putExtra("lat", mLocationMan.getLatitude(false));
    	sendIntent.putExtra("lon", mLocationMan.getLongitude(false));
    	sendIntent.putExtra("backb", "Featured");
    	sendIntent.putExtra("selb", 1);
        startActivity(sendIntent);
	}
	
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean ret = true;
        // Back opens the main view with the activities above it cleared, finishes this one and
        // returns true to consume the key; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {	
        	Intent appI = new Intent(getApplicationContext(), ActivityMainView.class); appI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(appI);
    		finish();
        }else{
        	ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    /**
     * Removes any earlier panel first so only one shows; inflate with a root attaches the layout
     * and returns the container, where progress_text is then found.
     */
    public void showProgressDialog(String text){
    	hideProgressDialog();	
	    LinearLayout thisNotifyView = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_progress,mNotifyView);
    	TextView progress_text = (TextView) thisNotifyView.findViewById(R.id.progress_text);
    	progress_text.setText(text);	
    }

    public void hideProgressDialog(){
    	mNotifyView.removeAllViews();
    }

    
    
	/**
	 * Marks the featured tab as selected and wires the four bottom buttons. Tabs 1 and 3 open
	 * their screen with FLAG_ACTIVITY_CLEAR_TOP and finish this one, tab 2 does nothing because it
	 * is this screen, and tab 4 opens settings without calling finish.
	 */
	private void setupMainManu(){
		//Setup nearby nav button
		ImageView nearbyButton = (ImageView)findViewById(R.id.menu_btn_nearby);
		nearbyButton.setSelected(false);
		
		FrameLayout menuBtn1 = (FrameLayout) findViewById(R.id.menu_btn_1); 
		menuBtn1.setOnClickListener(new View.OnClickListener() { 
		public void onClick(View v) {
			Intent appI = new Intent(getApplicationContext(), ActivityMainView.class);
			appI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(appI);
			finish();
		}});
		
		
		
		//Setup featured nav button
		ImageView featuredButton = (ImageView)findViewById(R.id.menu_btn_featured);
		featuredButton.setSelected(true);
		
		FrameLayout menuBtn2 = (FrameLayout) findViewById(R.id.menu_btn_2); 
		menuBtn2.setOnClickListener(new View.OnClickListener() { 
		public void onClick(View v) {	
		}});
		
		
		//Setup nav travel log button
		ImageView travelLogButton = (ImageView)findViewById(R.id.menu_btn_travellog);
		travelLogButton.setSelected(false);
		
		FrameLayout menuBtn3 = (FrameLayout) findViewById(R.id.menu_btn_3); 
		menuBtn3.setOnClickListener(new View.OnClickListener() { 
		public void onClick(View v) {
				Intent appI = new Intent(getApplicationContext(), ActivityTravelLogView.class);
				appI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(appI);
				finish();
		}});
		
		//Setup settings nav button
		ImageView settingsButton = (ImageView)findViewById(R.id.menu_btn_settings);
		settingsButton.setSelected(false);

		FrameLayout menuBtn4 = (FrameLayout) findViewById(R.id.menu_btn_4); 
		menuBtn4.setOnClickListener(new View.OnClickListener() { 
		public void onClick(View v) {
		 
				Intent appI = new Intent(getApplicationContext(), ActivitySettingsView.class);
				appI.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(appI); 
					
		}}); 
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	//Views are not set up when onCreate redirected to the splash view
    	if(mTagListView != null){
    		clearListViews();
    	}
    	
    }
    
	/**
	 * Detaches bitmaps from the row views now on screen, empties the backing list and requests a
	 * collection. The adapter is not notified here; loadTags does that after refilling. Each child
	 * must be a LinearLayout or the cast throws.
	 */
	private void clearListViews(){
   		for (int x = 0; x < mTagListView.getChildCount(); x++) {
			ImageView iv = (ImageView)((LinearLayout)mTagListView.getChildAt(x)).findViewById(R.id.listrow_image);
			if(iv != null){
				iv.setImageBitmap(null);
			}
			}
    	mTagListItems.clear();
    	
    	System.gc();
    }
   
	
}
