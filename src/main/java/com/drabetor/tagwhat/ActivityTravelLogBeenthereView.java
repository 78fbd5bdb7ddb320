/*
 * Lists the travel log tags returned by getTags(1) and lets the user open one or, through a
 * long-press panel, delete it or move it to the 'Want to Go' list. loadTags refills mTagListItems,
 * which TagAdapter holds by reference, and then notifies the adapter. Every edit reloads the whole
 * list from the database. Each bound row view carries its TagListObject as its view tag, and the
 * click handlers read it back from there. The long-press panel and the progress panel share
 * mNotifyView, so showing one replaces the other.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.drabetor.utils.LocationMan;
import com.drabetor.utils.MediaManager;
import com.drabetor.utils.PushHistoryDataSource;
import com.drabetor.utils.TravelLogDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ActivityTravelLogBeenthereView extends Activity {
	protected static final String Button = null;
	private LocationMan mLocationMan;
	private TagAdapter mTagAdapter;			// master adapter for tag rows
	/**
	 * The same list object is handed to TagAdapter. After onCreate it is cleared and refilled in
	 * place, never reassigned, or the adapter would keep showing the old list.
	 */
	private ArrayList<TagListObject> mTagListItems = null;
	private MediaManager mMediaManager;
	/**
	 * Holds whichever overlay panel is showing; removeAllViews on it hides that panel.
	 */
	private LinearLayout mNotifyView;
	private LayoutInflater mLayoutInflater;
	private ListView mTagListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	
		setContentView(R.layout.activity_travellog_beenthere);
		
		mLocationMan = new LocationMan(this);
		mMediaManager = new MediaManager(this);
		mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNotifyView = (LinearLayout)findViewById(R.id.ARNotifyerView);
		
		mTagListView =  (ListView)findViewById(R.id.main_list);
		
		mTagListItems = new ArrayList<TagListObject>();
		// getView inflates the row layout itself, so the resource given here only reaches
		// ArrayAdapter's constructor.
		mTagAdapter = new TagAdapter(this, R.layout.activity_beenthere_row,mTagListItems);
		mTagListView.setAdapter(mTagAdapter);
		mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long arg3) {
				// Takes the row's data from the view tag set in getView instead of indexing the
				// list by position. A null tag means the row was never bound, and the click is
				// ignored.
				TagListObject tlo = (TagListObject)v.getTag();
				if (tlo != null){	
					// launch detail view activity
					Intent sendIntent = new Intent(getApplicationContext(),ActivityDetailView.class);
					sendIntent.putExtra("tagid", tlo.id);
					sendIntent.putExtra("isfixed", mLocationMan.isFixedLocation());
					sendIntent.putExtra("lat", mLocationMan.getLatitude(false));
					sendIntent.putExtra("lon", mLocationMan.getLongitude(false));
					startActivity(sendIntent);
				}
			}
		});
		mTagListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View v,
											int arg2, long arg3) {
				// Captured as final so the panel's click handlers, which run later, act on the row
				// that was long-pressed.
				final TagListObject tag = (TagListObject)v.getTag();
				// The panel is inflated into mNotifyView, in place of any panel still open, and the
				// cancel and action handlers remove it with removeAllViews().
				mNotifyView.removeAllViews();
				// Passing mNotifyView as the root attaches the layout and returns the root itself,
				// so the buttons are looked up inside mNotifyView.
				LinearLayout thisSwitchViewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_tl_dm, mNotifyView);
				
				Button b = (Button) thisSwitchViewLayout.findViewById(R.id.dialog_cancel); 
				b.setOnClickListener(new Button.OnClickListener(){ 
					@Override
					public void onClick(View v) {
						mNotifyView.removeAllViews();
					}});
				LinearLayout ll = (LinearLayout) thisSwitchViewLayout.findViewById(R.id.action_delete_click); 
				ll.setOnClickListener(new View.OnClickListener(){ 
					@Override
					public void onClick(View v) {
						// delete from travellog
						TravelLogDataSource tds = new TravelLogDataSource(getApplicationContext());
						tds.open();
						// The tag is deleted locally, the list is reloaded and the panel is closed
						// before the tl_delete change is passed to CommonRoutines.updateTravelLog.
						tds.deleteTag(tag.id);
						tds.close();
						loadTags();	
						mNotifyView.removeAllViews();
						CommonRoutines.updateTravelLog(tag.id, "tl_delete", 0,"",0);
					}});
				
				TextView tv = (TextView)thisSwitchViewLayout.findViewById(R.id.action_move);
				tv.setText("Move this tag to 'Want to Go'");
				LinearLayout ll1 = (LinearLayout) thisSwitchViewLayout.findViewById(R.id.action_move_click); 
				ll1.setOnClickListener(new View.OnClickListener(){ 
					@Override
					public void onClick(View v) {
						// move back to the 'Want to Go' list
						TravelLogDataSource tds = new TravelLogDataSource(getApplicationContext());
						tds.open();
						// Setting 0 takes the tag out of this list, which loadTags fetches with 1.
						// The tag's push history entry is also removed before tl_update is
						// reported.
						tds.updateTag(tag.id,0);
						tds.close();
						loadTags();	
						mNotifyView.removeAllViews();
						PushHistoryDataSource phd = new PushHistoryDataSource(getApplicationContext());
						phd.open();
						phd.deleteTag(tag.id);
						phd.close();
						CommonRoutines.updateTravelLog(tag.id, "tl_update", 0,"",0);
					}});
				
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}});
		
		
		// click handling
		Button bv = (Button) findViewById(R.id.btn_done);
		bv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							finish();
					}});
	    loadTags();
	}
	
	
	/**
	 * Only rows currently attached to the ListView lose their bitmaps, and then the backing list
	 * is emptied. The caller must notify the adapter afterwards, as loadTags does. Each child is
	 * cast to LinearLayout, so rows must keep that root type.
	 */
	private void clearListViews(){
		// remove image bitmaps to free up memory
		for (int x=0; x<mTagListView.getChildCount(); x++){
			LinearLayout ll = (LinearLayout)mTagListView.getChildAt(x);
			ImageView iv = (ImageView)ll.findViewById(R.id.listrow_image);
			if (iv!=null){
				iv.setImageBitmap(null);
			}
		}
		mTagListItems.clear();
		System.gc();
	}
	
	public void loadTags(){
		// load tag data from TravelLog
		TravelLogDataSource tl = new TravelLogDataSource(this);
		tl.open();
		// Rows follow the map's iteration order, which is the order in which getTags inserted the
		// tags.
		LinkedHashMap<Integer,Tag> mTags = tl.getTags(1);
		tl.close();
		
		// Rows are cleared before the empty check. With no tags the adapter is told the list is
		// empty and the placeholder panel comes back.
		clearListViews();
		
		if (mTags.size()>0){

			// do the list of all Tags
    		Collection<Tag> t = mTags.values();
    		Iterator<Tag> itr = t.iterator();
    		// On a ConcurrentModificationException the method returns early and skips the
    		// visibility changes and the adapter notification below. The rows added so far stay in
    		// mTagListItems.
    		try{
	    		while (itr.hasNext()){
	    			Tag currentTag = itr.next();
	    			
	    			// Null map values are skipped, so the row count can be lower than
	    			// mTags.size().
	    			if (currentTag != null){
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
	  					tlo.created = currentTag.created;
	  					
	    				mTagListItems.add(tlo);
	    			}
	    			
	    		}
    		} catch (ConcurrentModificationException e){
        		// stop loading
        		return;
        	}
    		// With rows present, the list and the long-press hint are shown and the empty
    		// placeholder is hidden. The else branch does the reverse.
    		findViewById(R.id.default_panel).setVisibility(View.GONE);
    		findViewById(R.id.main_list).setVisibility(View.VISIBLE);
    		findViewById(R.id.long_press_text).setVisibility(View.VISIBLE);
    			
			mTagAdapter.notifyDataSetChanged();
		} else {
			findViewById(R.id.default_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.main_list).setVisibility(View.GONE);
			findViewById(R.id.long_press_text).setVisibility(View.GONE);
			mTagAdapter.notifyDataSetChanged();
		}
	}
	
	public void showProgressDialog(String text){
	 	// Replaces any open panel, including the long-press action panel, with the progress panel.
	 	hideProgressDialog();
	 	LinearLayout thisSwitchViewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_progress, mNotifyView);
	 	TextView progress_text = (TextView)thisSwitchViewLayout.findViewById(R.id.progress_text);
	 	progress_text.setText(text);
	}
	public void hideProgressDialog(){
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
		
		// Releases the bitmaps of the attached rows when the screen is destroyed.
		clearListViews();
	}
	
	/*
	 * 
	 * Row adapter for the list view of tag data
	 * 
	 */
	private class TagAdapter extends ArrayAdapter<TagListObject> {

        /**
         * The same list as mTagListItems, read by position in getView.
         */
        private ArrayList<TagListObject> items;
        
        public TagAdapter(Context context, int textViewResourceId, ArrayList<TagListObject> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row still shows the previous tag's bitmap and texts. Each field is
                // overwritten below when the item is not null.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.activity_beenthere_row, null);
                }
                TagListObject o = items.get(position);
                if (o != null) {
               			// set image back to default
                  		ImageView iv = (ImageView)v.findViewById(R.id.listrow_image);
                  		iv.setImageBitmap(null);
                  		System.gc();
	 					// A positive image_id loads the image by id. Zero or a negative value
	 					// falls back to loading from image_url, with the tag id passed along.
	 					if (o.image_id > 0){
		 					iv.setImageBitmap(mMediaManager.loadImage(o.image_id,
		 											2, iv));
		 				} else {
		 					iv.setImageBitmap(mMediaManager.loadImageURL(o.id, o.image_url, iv));
		 				}
	 					
	 					EllipsizingTextView ev = (EllipsizingTextView)v.findViewById(R.id.listrow_title);
	 					ev.setText(o.title);
	 					ev.setEllipsize(TextUtils.TruncateAt.END);
	 					ev.setMaxLines(2);
	 					// The title's line count sets the description's limit. For example, a
	 					// one-line title leaves three description lines, while a title that wraps
	 					// to two lines leaves two.
	 					int titleline = ev.getLineCount();
	 					
	 					TextView tv = (TextView)v.findViewById(R.id.listrow_lname);
	 					tv.setText(o.lname);
	 					
	 					ev = (EllipsizingTextView)v.findViewById(R.id.listrow_descr);
	 					ev.setText(o.descr);
	 					ev.setEllipsize(TextUtils.TruncateAt.END);
	 					ev.setMaxLines((titleline==1)?3:2);
	 					
	 					tv = (TextView)v.findViewById(R.id.listrow_time);
	 					tv.setText(o.created);
	 					
	 					LinearLayout ll = (LinearLayout)v.findViewById(R.id.listrow_channel_bar);
	 					ll.setBackgroundColor(o.channel_color);
	 					
	 					tv = (TextView)v.findViewById(R.id.listrow_channel_text);
	 					tv.setText(o.channel_title);
	 					
	 					// Lets the click and long-click handlers recover this row's data from the
	 					// view.
	 					v.setTag(o);
                }
                return v;
        }
	}
	
	/**
	 * A flat copy of the Tag fields a row uses, filled only in loadTags.
	 */
	private class TagListObject {
		public int id=0;														// tag id
		public String url="";
		public String title="";
        public String descr="";
        public String image_url="";
        public int image_id=0;
        public String channel_title="";
        /**
         * Applied directly as the background color of the row's channel bar.
         */
        public int channel_color=0;
        public double lat=0;
        public double lon=0;
        public String lname="";
        public String created="";
		
        public TagListObject() {}
	}
}
