package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetor.utils.LocationMan;
import com.drabetor.utils.MediaManager;
import com.drabetor.utils.SettingsDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//=========================================================================================================
//	ActivityChannelsView

public class ActivityChannelsView extends Activity {
	
	private LocationMan mLocationMan;
	
	private MediaManager mMediaManager;						// Media Manager
	private LayoutInflater mLayoutInflater;					// For inflating user-defined layouts
	
	private LinearLayout mNotifyView;						// Notifyer view
	
	private ListView mChannelListView;						// The list view to display the channels
	private ArrayList<ChannelListObject> mChannelListItems	= null;
	private ChannelAdapter mChannelAdapter;
	
	private TagManager mTagManager;							// Channel and tag manager
	
	// onCreate
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channels);
		
		// Create the list view and pull the array list
		mChannelListView = (ListView)findViewById(R.id.main_list);
		mChannelListItems = new ArrayList<ChannelListObject>();
		
		// Setup adapter for list view
		mChannelAdapter = new ChannelAdapter(this, R.layout.activity_main_row, mChannelListItems);
		mChannelListView.setAdapter(mChannelAdapter);
		mChannelListView.setDivider(null);
		
		// Init
		mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNotifyView = (LinearLayout)findViewById(R.id.ARNotifyerView);
		mMediaManager = new MediaManager(this);
		mTagManager = new TagManager();
		mLocationMan = new LocationMan(this);
		
		// Create pressable for the done button
		final Button bv = (Button)findViewById(R.id.btn_done);
		bv.setOnClickListener(new View.OnClickListener() {
			// Click event
			public void onClick(View v) {
				finish();
			}
		});
		
		// Create pressable for the select all button
		final Button bt = (Button)findViewById(R.id.btn_selectall);
		bt.setOnClickListener(new View.OnClickListener() {
			// Click event
			public void onClick(View v) {
				// Force a reload
				ConfigClass.forceTagReload = true;
				
				// Set all channels on, save, and update
				Collection<Channel> c = ConfigClass.app.mChannels.values();
			    Iterator<Channel> itr = c.iterator();
			    while(itr.hasNext()) {
				    Channel chan = itr.next();
				    chan.active = true;
			    }
			    // Passing false saves the flags just set instead of restoring the stored ones.
			    processChannels(false);
			    // Update
			    updateListView();
			}
		});

		// Create pressable for the select none button
		final Button bt1 = (Button)findViewById(R.id.btn_selectnone);
		bt1.setOnClickListener(new View.OnClickListener() {
			// Click event
			public void onClick(View v) {
				// Force a reload
				ConfigClass.forceTagReload = true;
				
				// Set all channels off, save, and update
				Collection<Channel> c = ConfigClass.app.mChannels.values();
			    Iterator<Channel> itr = c.iterator();
			    while(itr.hasNext()) {
				    Channel chan = itr.next();
				    chan.active = false;
			    }
			    processChannels(false);
			    // Update
			    updateListView();
			}
		});
		
		// Setup location manager
		mLocationMan.setLocationResultListener(new LocationMan.OnLocationResultListener() {
			public void OnLocationResult(int source, double latitude, double longitude) {
				// Close any open progress dialogs
				hideProgressDialog();
				
				// Source 0 means no location was found
				if(source == 0) {
					// Close any open progress dialogs
					hideProgressDialog();
					
					// Inflate the no location dialog
					LinearLayout thisSwitchViewLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.dialog_gen, mNotifyView);
					((TextView)thisSwitchViewLayout.findViewById(R.id.dialog_title)).setText("Unable to determine your location");
					((TextView)thisSwitchViewLayout.findViewById(R.id.dialog_text)).setText("You may try again or exit the application");
					
					// Format button 1
					Button bv = (Button)thisSwitchViewLayout.findViewById(R.id.dialog_button1);
					bv.setText("Try Again");
					bv.setOnClickListener(new View.OnClickListener() {
						// Retry button click event
						public void onClick(View v) { 
							// Show progress dialog
							hideProgressDialog();
							showProgressDialog("Finding your location...");
							mLocationMan.clearFixedLocation();
							mLocationMan.getLocationOnce();
						}
					});
					
					// Format button 2
					Button bv1 = (Button)thisSwitchViewLayout.findViewById(R.id.dialog_button2);
					bv1.setText("Visit");
					bv1.setOnClickListener(new View.OnClickListener() {
						// Close button click event
						public void onClick(View v) { 
							finish();
						}
					});
				}
				else {
					// Save the latitude and longitude
					ConfigClass.mLatitude = latitude;
					ConfigClass.mLongitude = longitude;
					
					// Load the channels
					loadChannels();
				}
			}
		});
		
		// Load the channels
		if(mLocationMan.isFixedLocation()) {
			// Load the channels
			if(mLocationMan.hasLocation()) {
				loadChannels();
			}
			else {
				// Show progress
				showProgressDialog("Finding your location...");
				mLocationMan.getLocationOnce();
			}
		}
		else {
			// Load the channels
			if(mLocationMan.hasLocation()) {
				loadChannels();
			}
			else {
				// Show progress
				showProgressDialog("Finding your location...");
				mLocationMan.clearFixedLocation();
				mLocationMan.getLocationOnce();
			}
		}
	    
	}
	
	// Load the channels
	private void loadChannels() {
		// If we have channels loaded less than 5 minutes ago, reuse them
		if(((System.currentTimeMillis() - ConfigClass.app.mChannelsTime) / 1000) < 300 && ConfigClass.app.mChannels.size() > 0) {
			// Update the list view
			updateListView();
		}
		else {
			// Show the progress dialog
			showProgressDialog("Loading channels...");

			// Set result listener and start request
			mTagManager.setChannelsResultListener(new TagManager.OnChannelsResultListener() {
				public void OnChannelsResult() {
					// Close any open progress dialogs
					hideProgressDialog();
					
					// Save the time
					ConfigClass.app.mChannelsTime = System.currentTimeMillis();
					
					// Setup our on/off switches
					processChannels(true);
					
					// Update the list view
					updateListView();
				}
			});
			
			// Request the channels
			mTagManager.requetChannelsThreaded(mLocationMan.getLocation(true));
		}
	}
	
	// clearListViews
    private void clearListViews() {
    	// Release the bitmaps held by the list rows
    	for(int x = 0; x < mChannelListView.getChildCount(); x++) {
    		LinearLayout ll = (LinearLayout) mChannelListView.getChildAt(x);
			ImageView iv = (ImageView)ll.findViewById(R.id.channel_image_01);
			if(iv != null) {
				iv.setImageBitmap(null);
			}
			iv = (ImageView)ll.findViewById(R.id.channel_image_02);
			if(iv != null) {
				iv.setImageBitmap(null);
			}
			iv = (ImageView)ll.findViewById(R.id.channel_image_03);
			if(iv != null) {
				iv.setImageBitmap(null);
			}
    	}
    	
    	mChannelListItems.clear();
    	System.gc();
	}
	
    // updateListView
    private void updateListView() {
    	// Delete old first
    	clearListViews();

    	// Make sure we have some channels
        if(ConfigClass.app.mChannels.size() > 0) {
        	// Format the channels and shove them into a ChannelListObject
		    Collection<Channel> c = ConfigClass.app.mChannels.values();
		    Iterator<Channel> itr = c.iterator();
		    
		    try {
			    int cur_pos = 0;
			    ChannelListObject tlo = null;
			    
	        	// Group the channels three per row
			    while(itr.hasNext()) {
			    	// Hand off the current object once it holds three channels
			    	if(cur_pos == 3) {
			    		// Hand the current object off
			    		mChannelListItems.add(tlo);
			    		tlo = null;
			    		// Reset the counter
			    		cur_pos = 0;
			    	}
			    	
			    	// Init
			    	if(tlo == null) {
				    	tlo = new ChannelListObject();
				    	cur_pos = 0;
			    	}
			    	
			    	// Go to the next channel
				    Channel currentChannel = itr.next();
				    
				    // Skip empty entries
				    if(currentChannel != null) {
				    	// Fill in the IDs
				    	if(cur_pos == 0) { tlo.CID_01 = currentChannel.ID; }
				    	else if(cur_pos == 1) { tlo.CID_02 = currentChannel.ID; }
				    	else if(cur_pos == 2) { tlo.CID_03 = currentChannel.ID; }
				    	
				    	// Increase the count
				    	cur_pos++;
				    }
			    }
			    
			    // Add the final object
			    if(cur_pos > 0) {
		    		// Hand the current object off
		    		mChannelListItems.add(tlo);
			    }
		    }
		    catch(ConcurrentModificationException e) {
		    	// If the channel map changes during the walk, the rows built so far stay in the
		    	// list and the adapter is not notified.
		    	return;
		    }
        }
        
        // Update the display
        mChannelAdapter.notifyDataSetChanged();
        mChannelListView.setSelection(0);
    }
    
    // Save or load the channel preferences
    private void processChannels(Boolean use_channel_setting) {
    	
    	// Setup our default
    	HashMap<Integer,Boolean> channelSettings = new HashMap<Integer,Boolean>();
    	
    	// Open a connection
        SettingsDataSource ds;
        ds = new SettingsDataSource(this);
        ds.open();
        
        // Try to load if we have some
        String csettings = ds.getS("channels");
        // The stored format is "id~flag" entries joined by "|", for example "4~1|9~0" means
        // channel 4 is on and channel 9 is off. An empty string skips parsing, and a malformed
        // entry makes parseInt throw.
        if(csettings.length() > 0) {
        	// Explode 
        	String[] settings = csettings.split("\\|");
        	for(String setting:settings) {
        		// Explode 
        		String[] set = setting.split("~");
        		
        		// Get the stuff
        		int channel_id = Integer.parseInt(set[0]);
        		Boolean channel_set = (Integer.parseInt(set[1]) == 1 ? true : false);
        		
        		// Add it to the hash
        		channelSettings.put(channel_id, channel_set);
        		
        		// Save it, if we should
        		if(use_channel_setting) {
        			if(ConfigClass.app.mChannels.containsKey(channel_id)) {
        				ConfigClass.app.mChannels.get(channel_id).active = channel_set;
        			}
        		}
        	}
        }
        
        // Loop though the loaded channels
        Collection<Channel> c = ConfigClass.app.mChannels.values();
	    Iterator<Channel> itr = c.iterator();
	    while(itr.hasNext()) {
		    Channel chan = itr.next();
		    channelSettings.put(chan.ID, chan.active);
	    }
	    
	    // Build the settings string
	    csettings = "";
	    Iterator<Map.Entry<Integer,Boolean>> it = channelSettings.entrySet().iterator();
	    while (it.hasNext()) {
	    	Map.Entry<Integer,Boolean> pairs = it.next();
	    	if(csettings.length() == 0) {
	    		csettings = String.valueOf(pairs.getKey()) + "~" + (pairs.getValue() == true ? "1" : "0");
	    	}
	    	else {
	    		csettings += "|" + String.valueOf(pairs.getKey()) + "~" + (pairs.getValue() == true ? "1" : "0");
	    	}
	    }

        // Save the settings
        ds.saveS("channels", csettings);
        
        // close the connection
        ds.close();
        
    }
    
    // onKeyDown
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	// Go back to the main view
        	Intent appIntent = new Intent(this.getApplicationContext(), ActivityMainView.class);
        	// CLEAR_TOP brings back an existing main view and removes the activities above it,
        	// rather than stacking a new copy.
        	appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(appIntent);
        	finish();
        	ret = true;
        } else {
        	ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
    
	// Adapter showing up to three channels per row
	private class ChannelAdapter extends ArrayAdapter<ChannelListObject> {

        private ArrayList<ChannelListObject> items;

        /**
         * The adapter keeps the same list object as mChannelListItems. Clearing or adding to that
         * list changes what is shown after notifyDataSetChanged.
         */
        public ChannelAdapter(Context context, int textViewResourceId, ArrayList<ChannelListObject> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, so every slot is rewritten on each call to avoid
                // showing another row's channel.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.activity_channels_row, null);
                }
                ChannelListObject o = items.get(position);
                if (o != null) {

        			LinearLayout ll = (LinearLayout)v.findViewById(R.id.channel_click_01);
        			// A CID of 0 marks an empty slot. Such a slot is made INVISIBLE rather than
        			// GONE, so the remaining tiles keep their positions.
        			if(o.CID_01 > 0) {
	    				ll.setVisibility(View.VISIBLE);
	    				
	    				// Set some data with it and a click listener
	    				ll.setTag(o.CID_01);
	    				ll.setOnClickListener(new View.OnClickListener() {
	    					public void onClick(View v) {
	    						// Force a reload
	    						ConfigClass.forceTagReload = true;
	    						// Do we turn it off or on?
	    						ImageView iv = (ImageView)v.findViewById(R.id.channel_onoff_01);
	    						// The tag holds the channel id used as the map key. The icon is
	    						// set to the opposite of the current state before that state is
	    						// flipped, so the icon and the flag end up matching.
	    						if(ConfigClass.app.mChannels.get(v.getTag()).active == true) {
				        			iv.setBackgroundResource(R.drawable.onoff_off);
	    						}
	    						else {
				        			iv.setBackgroundResource(R.drawable.onoff_on);
	    						}
	    						// Set it!
	    						ConfigClass.app.mChannels.get(v.getTag()).active = !ConfigClass.app.mChannels.get(v.getTag()).active;
	    						// Process the channels (save it)
	    						processChannels(false);
	    					}
	    				});
	        			
	        			ImageView iv = (ImageView)v.findViewById(R.id.channel_image_01);
	        			// The old bitmap is cleared before the new image is requested for this
	        			// recycled view.
	        			iv.setImageBitmap(null);
	    				iv.setImageBitmap(mMediaManager.loadImage(ConfigClass.app.mChannels.get(o.CID_01).image, 10, iv));
	        			
		        		TextView tv = (TextView) v.findViewById(R.id.channel_title_01);
		        		tv.setText(ConfigClass.app.mChannels.get(o.CID_01).title);
		        		
		        		iv = (ImageView)v.findViewById(R.id.channel_onoff_01);
		        		if(ConfigClass.app.mChannels.get(o.CID_01).active == true) {
		        			iv.setBackgroundResource(R.drawable.onoff_on);
		        		}
		        		else {
		        			iv.setBackgroundResource(R.drawable.onoff_off);
		        		}
        			}
        			else {
        				ll.setVisibility(View.INVISIBLE);
        			}
        			
        			ll = (LinearLayout)v.findViewById(R.id.channel_click_02);
        			if(o.CID_02 > 0) {
	    				ll.setVisibility(View.VISIBLE);
	    				
	    				// Set some data with it and a click listener
	    				ll.setTag(o.CID_02);
	    				ll.setOnClickListener(new View.OnClickListener() {
	    					public void onClick(View v) {
	    						// Force a reload
	    						ConfigClass.forceTagReload = true;
	    						// Do we turn it off or on?
	    						ImageView iv = (ImageView)v.findViewById(R.id.channel_onoff_02);
	    						if(ConfigClass.app.mChannels.get(v.getTag()).active == true) {
				        			iv.setBackgroundResource(R.drawable.onoff_off);
	    						}
	    						else {
				        			iv.setBackgroundResource(R.drawable.onoff_on);
	    						}
	    						// Set it!
	    						ConfigClass.app.mChannels.get(v.getTag()).active = !ConfigClass.app.mChannels.get(v.getTag()).active;
	    						// Process the channels (save it)
	    						processChannels(false);
	    					}
	    				});
	        			
	        			ImageView iv = (ImageView)v.findViewById(R.id.channel_image_02);
	        			iv.setImageBitmap(null);
	    				iv.setImageBitmap(mMediaManager.loadImage(ConfigClass.app.mChannels.get(o.CID_02).image, 10, iv));
	        			
		        		TextView tv = (TextView) v.findViewById(R.id.channel_title_02);
		        		tv.setText(ConfigClass.app.mChannels.get(o.CID_02).title);
		        		
		        		iv = (ImageView)v.findViewById(R.id.channel_onoff_02);
		        		if(ConfigClass.app.mChannels.get(o.CID_02).active == true) {
		        			iv.setBackgroundResource(R.drawable.onoff_on);
		        		}
		        		else {
		        			iv.setBackgroundResource(R.drawable.onoff_off);
		        		}
        			}
        			else {
        				ll.setVisibility(View.INVISIBLE);
        			}
        			
        			ll = (LinearLayout)v.findViewById(R.id.channel_click_03);
        			if(o.CID_03 > 0) {
	    				ll.setVisibility(View.VISIBLE);
	    				
	    				// Set some data with it and a click listener
	    				ll.setTag(o.CID_03);
	    				ll.setOnClickListener(new View.OnClickListener() {
	    					public void onClick(View v) {
	    						// Force a reload
	    						ConfigClass.forceTagReload = true;
	    						// Do we turn it off or on?
	    						ImageView iv = (ImageView)v.findViewById(R.id.channel_onoff_03);
	    						if(ConfigClass.app.mChannels.get(v.getTag()).active == true) {
				        			iv.setBackgroundResource(R.drawable.onoff_off);
	    						}
	    						else {
				        			iv.setBackgroundResource(R.drawable.onoff_on);
	    						}
	    						// Set it!
	    						ConfigClass.app.mChannels.get(v.getTag()).active = !ConfigClass.app.mChannels.get(v.getTag()).active;
	    						// Process the channels (save it)
	    						processChannels(false);
	    					}
	    				});
	        			
	        			ImageView iv = (ImageView)v.findViewById(R.id.channel_image_03);
	        			iv.setImageBitmap(null);
	    				iv.setImageBitmap(mMediaManager.loadImage(ConfigClass.app.mChannels.get(o.CID_03).image, 10, iv));
	        			
		        		TextView tv = (TextView) v.findViewById(R.id.channel_title_03);
		        		tv.setText(ConfigClass.app.mChannels.get(o.CID_03).title);
		        		
		        		iv = (ImageView)v.findViewById(R.id.channel_onoff_03);
		        		if(ConfigClass.app.mChannels.get(o.CID_03).active == true) {
		        			iv.setBackgroundResource(R.drawable.onoff_on);
		        		}
		        		else {
		        			iv.setBackgroundResource(R.drawable.onoff_off);
		        		}
        			}
        			else {
        				ll.setVisibility(View.INVISIBLE);
        			}
                }
        		
        		System.gc();
                return v;
        }

	}
	
	// ChannelListObject
	private class ChannelListObject {
		public int CID_01 = 0;
		public int CID_02 = 0;
		public int CID_03 = 0;
	};
	
	// showProgressDialog
	public void showProgressDialog(String text) {
		// Close any open progress dialogs
		hideProgressDialog();
		
		// Inflate and add the progress layout
		LinearLayout thisSwitchViewLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.dialog_progress, mNotifyView);
		TextView progress_text = (TextView)thisSwitchViewLayout.findViewById(R.id.progress_text);
		progress_text.setText(text);
	}
	
	// hideProgressDialog
	public void hideProgressDialog() {
		mNotifyView.removeAllViews();
	}
	
	// onPause
	@Override protected void onPause() { 
		super.onPause();
	}
	
	// onResume
	@Override protected void onResume() {
		super.onResume();
	}
	
	// onDestroy
	@Override protected void onDestroy() { 
		super.onDestroy();
		
		// Clear all views
		clearListViews();
	}

};
