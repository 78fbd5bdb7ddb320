/*
 * Lists the travel-log tags returned by getTags(2) as rows showing an image, title, description,
 * place name, time and a channel colour bar. loadTags copies each Tag into a TagListObject in the
 * list that TagAdapter renders. Tapping a row opens the detail view with the tag id and current
 * location. Long-pressing a row inflates a dialog into the mNotifyView overlay that can delete one
 * tag or all of them; each deletion is also reported through CommonRoutines.updateTravelLog and
 * followed by a reload. The progress dialog uses the same overlay, so removeAllViews there closes
 * whichever dialog is open.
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
import com.drabetor.utils.LocationMan;
import com.drabetor.utils.MediaManager;
import com.drabetor.utils.TravelLogDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ActivityTravelLogNotificationsView extends Activity {
	protected static final String Button = null;
	/**
	 * This list instance is shared with the adapter. loadTags and clearListViews change it in
	 * place and then rely on notifyDataSetChanged instead of setting a new adapter.
	 */
	private ArrayList<TagListObject> mTagListItems = null;
    private TagAdapter mTagAdapter;
    private ListView mTagListView;
    private LinearLayout mNotifyView;
    private LocationMan mLocationMan;
    private MediaManager mMediaManager;
    private LayoutInflater mLayoutInflater;
    /**
     * Set from the "notification" extra. When true, back also brings up ActivityTravelLogView
     * before finishing.
     */
    private Boolean mDoNotExitOnBack = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travellog_notifications);

        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		Intent sendIntent = new Intent(getApplicationContext(), ActivityNotificationsSettingsView.class);
	    		startActivity(sendIntent);
			}
        });

		mLocationMan = new LocationMan(this);
        mMediaManager = new MediaManager(this);
        mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        mNotifyView = (LinearLayout) findViewById(R.id.ARNotifyerView);

    	mTagListView = (ListView) findViewById(R.id.main_list);
    	mTagListItems = new ArrayList<TagListObject>();
        mTagAdapter = new TagAdapter(this, R.layout.activity_notification_row, mTagListItems);
	    mTagListView.setAdapter(mTagAdapter);
	    mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		   @Override
		   public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			   // The item is read from the row view's tag, which getView sets, rather than from
			   // the position. A null tag means the row was never bound, and the tap is then
			   // ignored.
			   TagListObject tlo = (TagListObject) v.getTag();
			   if (tlo!=null) {
				   Intent sendIntent = new Intent(getApplicationContext(), ActivityDetailView.class);
				   sendIntent.putExtra("tagid", tlo.id );
				   sendIntent.putExtra("isfixed", mLocationMan.isFixedLocation() );
				   sendIntent.putExtra("lat", mLocationMan.getLatitude(false) );
				   sendIntent.putExtra("lon", mLocationMan.getLongitude(false) );
				   startActivity(sendIntent);
			   }
		  }
	    });
	    mTagListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
	        	// Captured as final so the delete handler below acts on the row that was
	        	// long-pressed.
	        	final TagListObject tag = (TagListObject) v.getTag();
	        	// The dialog is inflated straight into the overlay, in place of any dialog still
	        	// open, and every way out clears it with removeAllViews.
	        	mNotifyView.removeAllViews();
	        	LinearLayout thisSwitchViewLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.dialog_tl_not, mNotifyView );
	        	Button b = (Button)thisSwitchViewLayout.findViewById(R.id.dialog_cancel);
	        	b.setOnClickListener(new Button.OnClickListener() {
	        		public void onClick(View v) {
	    	        	mNotifyView.removeAllViews();
	        		}
	        	});
	        	LinearLayout ll = (LinearLayout)thisSwitchViewLayout.findViewById(R.id.action_delete_click);
	        	ll.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			TravelLogDataSource tds = new TravelLogDataSource(getApplicationContext());
	        	        tds.open();
	        			// Opens its own data source and closes it before loadTags opens another
	        			// one.
	        			tds.deleteTag(tag.id);
	        			tds.close();
	        			loadTags();
	        			mNotifyView.removeAllViews();
	        			// The deletion is reported with "tl_delete" only after the local delete
	        			// and the reload.
	        			CommonRoutines.updateTravelLog(tag.id, "tl_delete", 0, "", 0 );
	        		}
	        	});
	        	ll = (LinearLayout)thisSwitchViewLayout.findViewById(R.id.action_delete_all_click);
	        	ll.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			TravelLogDataSource tds = new TravelLogDataSource(getApplicationContext());
	        	        tds.open();
	        			// Runs the same getTags(2) query that loadTags uses, so it deletes the set
	        			// of tags the list was built from.
	        			LinkedHashMap<Integer, Tag> mTags = tds.getTags(2);
	        			if (mTags.size()>0) {
	        				Tag currentTag;
	        				Collection<Tag> t = mTags.values();
	        				Iterator<Tag> itr = t.iterator();
	        				// A ConcurrentModificationException stops the loop silently. Tags
	        				// already deleted stay deleted, and the data source is still closed
	        				// and the list reloaded.
	        				try {
	        					while (itr.hasNext()) {
	        						currentTag = itr.next();
	        						if (currentTag!=null) {
	        							tds.deleteTag(currentTag.ID);
	        							CommonRoutines.updateTravelLog(currentTag.ID, "tl_delete", 0, "", 0 );
	        						}
	        					}
	        				} catch(ConcurrentModificationException e){
	        				}
	        				// The panels are set here from the count before the delete; loadTags
	        				// runs afterwards and, the list being empty, shows the placeholder panel.
	        				findViewById(R.id.default_panel).setVisibility(View.VISIBLE);
	        				findViewById(R.id.main_list).setVisibility(View.GONE);
	        			} else {
	        				findViewById(R.id.default_panel).setVisibility(View.GONE);
	        				findViewById(R.id.main_list).setVisibility(View.VISIBLE);
	        			}
	        			tds.close();
	        			loadTags();
	        			mNotifyView.removeAllViews();
	        		}
	        	});
	        	
	        	return true;
	        }
	    });
	    Button bv = (Button)findViewById(R.id.btn_done);
        bv.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
 		// The "notification" extra is read only when present; otherwise mDoNotExitOnBack stays
 		// false.
 		Bundle b = getIntent().getExtras();
 		if (b!= null) {
 			if (b.containsKey("notification"))
 				mDoNotExitOnBack = b.getBoolean("notification");
 		}

        loadTags();
	}

    /**
     * Drops the bitmaps of the row views currently attached to the list, since getChildCount
     * counts only those. It then empties the backing list. Callers must notify the adapter
     * afterwards, which loadTags does in both branches.
     */
    private void clearListViews() {
    	for(int x=0;x<mTagListView.getChildCount();x++) {
	    	ImageView iv = (ImageView) ((LinearLayout)mTagListView.getChildAt(x)).findViewById(R.id.listrow_image);
	    	if (iv!=null) {
	    		iv.setImageBitmap(null);
	    	}
	    }
        mTagListItems.clear();
        System.gc();
    }
    
    /**
     * Reads the tags, closes the data source, clears the old rows and copies each non-null Tag in
     * the map's iteration order. Null entries are skipped.
     */
    public void loadTags() {
        TravelLogDataSource tl = new TravelLogDataSource(this);
        tl.open();
        LinkedHashMap<Integer, Tag> mTags = tl.getTags(2);
        tl.close();

        clearListViews();
        if (mTags.size()>0) {
            Tag currentTag;
            Collection<Tag> t = mTags.values();
            Iterator<Tag> itr = t.iterator();
            try {
                while (itr.hasNext()) {
                    currentTag = itr.next();
                    if (currentTag!=null) {
                        TagListObject o = new TagListObject();
                        o.id = currentTag.ID;
                        o.url = currentTag.tag_url;
                        o.title = currentTag.title;
                        o.descr = currentTag.descr;
                        o.image_url = currentTag.tag_image_url;
                        o.image_id = currentTag.tag_image;
                        o.channel_title = currentTag.channel_title;
                        o.channel_color = currentTag.channel_color;
                        o.lat = currentTag.lat;
                        o.lon = currentTag.lon;
                        o.lname = currentTag.lname;
                        o.created = currentTag.created;
                        mTagListItems.add(o);
                    }
                }
            } catch(ConcurrentModificationException e){
            	// An exception here returns with only some items copied, without notifying the
            	// adapter or switching panels.
            	return;
            }

            findViewById(R.id.default_panel).setVisibility(View.GONE);
            findViewById(R.id.main_list).setVisibility(View.VISIBLE);
            mTagAdapter.notifyDataSetChanged();
        } else {
            // the backing list was cleared, so the list view must be told, and the placeholder
            // panel shows in its place
            findViewById(R.id.default_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.main_list).setVisibility(View.GONE);
            mTagAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Keeps its own reference to the list it was built with, which is mTagListItems.
     */
    private class TagAdapter extends ArrayAdapter<TagListObject> {
        private ArrayList<TagListObject> items;
        public TagAdapter(Context context, int textViewResourceId, ArrayList<TagListObject> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled row views are reused; only a fresh row is inflated, with no parent.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_notification_row, null);
            }
            TagListObject o = items.get(position);
            if (o != null) {
                ImageView iv = (ImageView)v.findViewById(R.id.listrow_image);
                // Cleared first so a recycled row never shows the previous tag's image. A positive
                // image_id loads the stored image; otherwise the image is loaded from the URL,
                // keyed by the tag id.
                iv.setImageBitmap(null);
			    System.gc();
                if (o.image_id>0) {
                    iv.setImageBitmap(mMediaManager.loadImage(o.image_id, 2, iv));
                } else {
                	iv.setImageBitmap(mMediaManager.loadImageURL(o.id, o.image_url, iv));
                }
                
                EllipsizingTextView ev = (EllipsizingTextView)v.findViewById(R.id.listrow_title);
                ev.setText(o.title);
                ev.setEllipsize(TextUtils.TruncateAt.END);
                ev.setMaxLines(2);
                int titleline = ev.getLineCount();
                TextView tv = (TextView)v.findViewById(R.id.listrow_lname);
                tv.setText(o.lname);
                ev = (EllipsizingTextView)v.findViewById(R.id.listrow_descr);
                ev.setText(o.descr);
                ev.setEllipsize(TextUtils.TruncateAt.END);
                // The total lines are kept at four: a one-line title gives the description 3
                // lines, and a two-line title gives it 2. If the title has no layout yet,
                // getLineCount reports 0 and the description also gets 2 lines.
                ev.setMaxLines( titleline==1 ? 3 : 2 );

                tv = (TextView)v.findViewById(R.id.listrow_time);
                tv.setText(o.created);

                LinearLayout ll = (LinearLayout)v.findViewById(R.id.listrow_channel_bar);
            	ll.setBackgroundColor(o.channel_color);
                tv = (TextView)v.findViewById(R.id.listrow_channel_text);
            	tv.setText(o.channel_title);
                
                // Both click listeners read this tag back to find the item.
                v.setTag(o);
            }
            return v;
        }
    }
    
    /**
     * Fields default to empty strings and zeros, so any field the Tag does not fill shows as
     * blank. A channel_color of 0 is transparent.
     */
    private class TagListObject {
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
       public String created = "";
   } 

    /**
     * Clears the overlay first so only one dialog shows at a time. Because this also removes an
     * open delete dialog, the progress dialog replaces it.
     */
    public void showProgressDialog(String text) {
    	hideProgressDialog();
        LinearLayout thisSwitchViewLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.dialog_progress, mNotifyView );
		TextView progress_text = (TextView)thisSwitchViewLayout.findViewById(R.id.progress_text);
		progress_text.setText(text);
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDoNotExitOnBack) {
			    Intent appIntent = new Intent(getApplicationContext(), ActivityTravelLogView.class);
			    // With CLEAR_TOP, an existing ActivityTravelLogView in the task is brought forward
			    // and the activities above it are finished.
			    appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(appIntent);
			}
			finish();
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
    
    public void hideProgressDialog() {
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

	    // Releases the row bitmaps and the item list when the activity is destroyed.
	    clearListViews();
	}
}
