/*
 * Lists the tags stored under category 0 of the travel log, each with image, title, description,
 * channel colour and distance from the current location, nearest first. loadTags reads the tags
 * and rebuilds mTagListItems, which the adapter shares by reference, then sorts it and switches
 * between the list and an empty-state panel. Tapping a row opens the detail screen with the tag id
 * and location. A long press inflates an action panel into mNotifyView that deletes the tag or
 * moves it to category 1, each followed by loadTags and a travel-log update call. Rows carry their
 * TagListObject as the view tag, which both click handlers read back.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetor.ui.EllipsizingTextView;
import com.drabetor.utils.GeoUtils;
import com.drabetor.utils.LocationMan;
import com.drabetor.utils.MediaManager;
import com.drabetor.utils.TravelLogDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ActivityTravelLogWanttogoView extends Activity {
	
	/**
	 * Backing list handed to TagAdapter. It is cleared and refilled in place, so the adapter keeps
	 * working on the same instance.
	 */
	private ArrayList<TagListObject> mTagListItems = null;
	private TagAdapter mTagAdapter;
	private ListView mTagListView;
	private LayoutInflater mLayoutInflater;
	/**
	 * Holds the long-press action panel or the progress panel. Emptying it with removeAllViews
	 * closes whichever one is shown.
	 */
	private LinearLayout mNotifyView;
	private LocationMan mLocationMan;
	private MediaManager mMediaManager;
	
	protected static final String Button = null;
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  
		  setContentView(R.layout.activity_travellog_wanttogo);
		  
		  mLocationMan = new LocationMan(this);
		  mMediaManager = new MediaManager(this);
		  
		  mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		  mNotifyView = (LinearLayout) findViewById(R.id.ARNotifyerView);

		  mTagListView = (ListView) findViewById(R.id.main_list);
		  mTagListItems =  new ArrayList<TagListObject>();

		  mTagAdapter = new TagAdapter(this, R.layout.activity_wanttogo_row, mTagListItems);
		  
		  mTagListView.setAdapter(mTagAdapter);
		  
		  mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v, int position,
						 long id) {
					                      
					// The row's tag is set in getView only for a non-null item. A null tag makes
					// the click do nothing.
					TagListObject tlo = (TagListObject)v.getTag();
                    if(tlo != null)
                    {      
    			 		Intent sendIntent = new Intent(getApplicationContext(), ActivityDetailView.class);
    			 		sendIntent.putExtra("tagid", tlo.id);
    			 		
    	        		// The detail screen also gets whether the location is fixed. Coordinates
    	        		// here are read with the false argument, while list distances use true.
    	        		sendIntent.putExtra("isfixed", mLocationMan.isFixedLocation());
    	        		sendIntent.putExtra("lat", mLocationMan.getLatitude(false));
    	        		sendIntent.putExtra("lon", mLocationMan.getLongitude(false));
    			 		
    			 		startActivity(sendIntent);
                    }
					
				}
		  });
				
		  mTagListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long arg3) {

					// Declared final so the action click handlers below can still use the pressed
					// row's tag after this method returns.
					final TagListObject tag = (TagListObject)v.getTag();
					
				    // The action panel is inflated into mNotifyView, in place of any panel still
				    // open; every action and cancel clears that container with removeAllViews to
				    // close it.
				    mNotifyView.removeAllViews();
				    // Inflating with mNotifyView as root attaches the panel and returns the
				    // container itself. That is why the result is cast to LinearLayout and
				    // searched for the buttons.
				    LinearLayout thisSwitchViewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_tl_dm, mNotifyView);
				    
				    Button b = (Button)thisSwitchViewLayout.findViewById(R.id.dialog_cancel);
				    b.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
				            mNotifyView.removeAllViews();
						}
						
					});   				    	
				    
				    LinearLayout ll = (LinearLayout)thisSwitchViewLayout.findViewById(R.id.action_delete_click);
				    ll.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Deletes the tag locally, reloads the list, closes the panel, then
							// reports the deletion with the tag id through
							// CommonRoutines.updateTravelLog.
							TravelLogDataSource tds = new TravelLogDataSource(getApplicationContext());
							tds.open();
							tds.deleteTag(tag.id);
							tds.close();
							loadTags();
							
							mNotifyView.removeAllViews();
							
							CommonRoutines.updateTravelLog(tag.id, "tl_delete", 1,"", 0L);
						}
				    	
				    });				    
				    
				    TextView tv = (TextView)thisSwitchViewLayout.findViewById(R.id.action_move);
				    tv.setText("Move this tag to 'Been There'");

				    LinearLayout ll1 = (LinearLayout)thisSwitchViewLayout.findViewById(R.id.action_move_click);
				    ll1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							TravelLogDataSource tds = new TravelLogDataSource(getApplicationContext());
							tds.open();
							// Sets the tag's category to 1, so the reload drops it from this list,
							// which shows only category 0.
							tds.updateTag(tag.id, 1);
							tds.close();
							loadTags();
							
							mNotifyView.removeAllViews();
							
							CommonRoutines.updateTravelLog(tag.id, "tl_update", 1,"", 0L);
						}
				    	
				    });
				    
					// Returning true consumes the long press, so no item click fires for the same
					// touch.
					return true;
				}
		  });
		  
		  Button bv = (Button) findViewById(R.id.btn_done);
		  bv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

		  loadTags();
	  }

	/**
	 * Drops the bitmaps held by the visible rows' image views and empties the shared item list.
	 * The adapter is told about the change only by loadTags.
	 */
	private void clearListViews()
	{
		for(int x = 0;x < mTagListView.getChildCount();x++)
		{
			LinearLayout tl = (LinearLayout) mTagListView.getChildAt(x);
			
			final ImageView iv = (ImageView) tl.findViewById(R.id.listrow_image);
			if(iv != null)
				iv.setImageBitmap(null);
		}
			
		mTagListItems.clear();

		System.gc();
	}
	
	public void loadTags()
	{
		// The data source is closed before the list is cleared and rebuilt from the returned map.
		TravelLogDataSource tl = new TravelLogDataSource(this);
		tl.open();
		
		LinkedHashMap<Integer, Tag> mTags = tl.getTags(0);
		
		tl.close();
		
		clearListViews();
				
		// With no tags the adapter is told the list is empty and the placeholder panel comes
		// back, so deleting the last tag shows it again.
		if(mTags.size() > 0)
		{	
  		  Collection<Tag> t = mTags.values();
		  Iterator<Tag> itr = t.iterator();
		  
		  // A ConcurrentModificationException during iteration returns at once, leaving the list
		  // partly filled and the adapter not notified.
		  try{			
			while (itr.hasNext()) {
				
				Tag currentTag =itr.next();
		
				if(currentTag != null)
				{
					TagListObject tlo = new TagListObject();
					tlo.id = currentTag.ID;
					tlo.url = currentTag.tag_url;
					tlo.title = currentTag.title;
					tlo.descr = currentTag.descr;
					tlo.image_url = currentTag.tag_image_url;
					tlo.image_id = currentTag.tag_image;
					
					tlo.channel_title = currentTag.channel_title;
					tlo.channel_color = currentTag.channel_color;
					
					tlo.lat = currentTag.lat;
					tlo.lon = currentTag.lon;
					tlo.lname = currentTag.lname;
					
					// Distance is kilometres from the current location times 1000, truncated to
					// whole metres, so 1.2345 km becomes 1234. It is stored for sorting and for
					// the name label.
					tlo.distance = (int)(GeoUtils.distanceKm(mLocationMan.getLatitude(true), mLocationMan.getLongitude(true), tlo.lat, tlo.lon)*1000);
					
					mTagListItems.add(tlo);
				}
			}
		  }
		  catch(ConcurrentModificationException ignored){return;}
		  
		  // Sorts ascending by distance, so the nearest tag comes first.
		  Collections.sort(mTagListItems, new CustomComparator());
		  			
		  findViewById(R.id.default_panel).setVisibility(View.GONE);
		  findViewById(R.id.main_list).setVisibility(View.VISIBLE);
		  findViewById(R.id.long_press_text).setVisibility(View.VISIBLE);
		  mTagAdapter.notifyDataSetChanged();
		}
		else
		{
		  findViewById(R.id.default_panel).setVisibility(View.VISIBLE);
		  findViewById(R.id.main_list).setVisibility(View.GONE);
		  findViewById(R.id.long_press_text).setVisibility(View.GONE);
		  mTagAdapter.notifyDataSetChanged();
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
	 	if (keyCode == KeyEvent.KEYCODE_BACK)
        {

            ret = super.onKeyDown(keyCode, event);
        } 
        else
        {
        	ret = super.onKeyDown(keyCode, event);
        }
    	
    	return ret;
    }

	  
    /**
     * Replaces whatever is in mNotifyView, including an open action panel, with the progress
     * layout showing the given text.
     */
    public void showProgressDialog(String text)
    {
 	   hideProgressDialog();
 	   
       LinearLayout thisSwitchViewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_progress, mNotifyView);
       
       TextView progress_text = (TextView)thisSwitchViewLayout.findViewById(R.id.progress_text);
       progress_text.setText(text);
    }
    
    public void hideProgressDialog()
    {
        mNotifyView.removeAllViews();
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
	  protected void onDestroy() {
	    super.onDestroy();
	    // Releases row bitmaps and empties the list as the screen goes away.
	    clearListViews();
	  }
	  
	  /**
	   * Binds TagListObject items to rows of the want-to-go row layout, reusing convertView when
	   * the list supplies one.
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
				    v = vi.inflate(R.layout.activity_wanttogo_row, null);
				}
				
				TagListObject o = items.get(position);
				if (o != null) 
				{
				  ImageView iv = (ImageView) v.findViewById(R.id.listrow_image);
				  // Clears the recycled row's old bitmap before the new image is set.
				  iv.setImageBitmap(null);
				  
				  System.gc();
				  
				  // A positive image_id loads a stored media image. Otherwise the image is loaded
				  // by tag id and URL. Both calls also receive the target view.
				  if(o.image_id>0)
				     iv.setImageBitmap(mMediaManager.loadImage(o.image_id, 2, iv));
				  else
					 iv.setImageBitmap(mMediaManager.loadImageURL(o.id, o.image_url, iv));
					  
				  final EllipsizingTextView ev = (EllipsizingTextView) v.findViewById(R.id.listrow_title);
			      ev.setText(o.title);
			      ev.setEllipsize(TextUtils.TruncateAt.END);
			      
			      ev.setMaxLines(2);
			      
			      // The title's line count sets the description's limit: a one-line title leaves
			      // room for 3 lines, otherwise 2.
			      int titleline = ev.getLineCount();
			      
			      TextView tv = (TextView) v.findViewById(R.id.listrow_lname);
			      // This label shows the place name followed by the stored whole-metre distance as
			      // a plain number.
			      tv.setText(o.lname+" "+String.valueOf(o.distance));
			      
			      EllipsizingTextView ev1 = (EllipsizingTextView) v.findViewById(R.id.listrow_descr);
			      ev1.setText(o.descr);
			      ev1.setEllipsize(TextUtils.TruncateAt.END);
			      ev1.setMaxLines((titleline==1)?3:2);
			      
			      LinearLayout ll = (LinearLayout) v.findViewById(R.id.listrow_channel_bar);
			      ll.setBackgroundColor(o.channel_color);
			      
			      tv = (TextView) v.findViewById(R.id.listrow_channel_text);
			      tv.setText(o.channel_title);
			      
			      tv = (TextView) v.findViewById(R.id.listrow_distance);
				  // The distance text is recomputed from the current location on each bind, so it
				  // can differ from the stored value used for sorting.
				  tv.setText(CommonRoutines.getDistanceConverted((int)(GeoUtils.distanceKm(mLocationMan.getLatitude(true), mLocationMan.getLongitude(true), o.lat, o.lon)*1000), true, true));
			      
				  v.setTag(o);
				}
				return v;
			}
		}
	  
	  /**
	   * Orders by the stored whole-metre distance, smaller first. For example, 300 against 1200
	   * gives -900.
	   */
	  public class CustomComparator implements Comparator<TagListObject> {
	      @Override
	      public int compare(TagListObject lhs, TagListObject rhs) {
	          return lhs.distance-rhs.distance;
	      }
	  }
	  
	  /**
	   * Holds one row's values copied from a Tag. The distance field is in metres.
	   */
	  private class TagListObject
	  {
			public int id = 0;
			public String url = "";
			public String title = "";
			public String descr = "";
			public String image_url = "";
			public int image_id = 0;
			public String channel_title = "";
			public int channel_color = 0;
			public double lat = 0;
			public double lon = 0;
			public String lname = "";
			public int distance = 0;
	  }
}
