/*
 * Builds a swipeable detail screen for one tag, with one page per media item of the TagDetail. The
 * constructor asks MediaManager for a static map, creates an empty container for every media item
 * and fills only the first two. SwipeImageLoader then keeps the neighbours of the current page
 * filled and empties pages left further behind. getDetailView builds a page: title and description
 * fall back from the media item to the tag, the image opens a player or an overlay depending on
 * media type, and contact rows open the dialer, SMS or mail through doActionClick. The map bitmap
 * is kept in mMapImage so that pages built after it arrives show it too.
 */
package com.drabetor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabetor.tagwhat.ActivityAudioPlayer;
import com.drabetor.tagwhat.ActivityVideoPlayer;
import com.drabetor.tagwhat.CommonRoutines;
import com.drabetor.tagwhat.ConfigClass;
import com.drabetor.tagwhat.R;
import com.drabetor.tagwhat.TagDetail;
import com.drabetor.tagwhat.activityWebView;
import com.drabetor.utils.MediaManager;

import java.util.LinkedHashMap;

import uk.co.jasonfry.android.tools.ui.SwipeView;

public class DetailTagwhatView extends DetailBaseView {	
	
	SwipeView mSwipeView;
   	/**
   	 * Holds null until MediaManager delivers the map. getDetailView reads it for pages built
   	 * later, and the image-ready listener pushes it into pages that already exist.
   	 */
   	private Bitmap mMapImage=null;
   	private double mOurLat=0;
	private double mOurLon=0;
	private Boolean mIsFixed=false;
	/**
	 * Becomes true once a page has scrolled near its end and 98 has been sent, so each scroll
	 * event sends 98 or 99 only when this state flips. Every getDetailView call resets it to
	 * false.
	 */
	private Boolean mActionHideState=false;
	private MediaManager mMediaManager=new MediaManager(mContext);
	private Paint mAttributionTextPaint;
	private TagDetail mTagDetail;
	
	public DetailTagwhatView(Context context,LinearLayout mainLayout,LinearLayout notifyView,final TagDetail tagDetail,double lat,double lon,Boolean fixed,Boolean featured) {
		
		super(context,mainLayout,notifyView);
		
		mMediaManager.setImageReadyListener(new MediaManager.OnImageReadyListener() { 
    		@Override 
    		public void OnImageReady(int type, int id,Bitmap image,ImageView imageView,Boolean recycle) { 
   			// Any image the manager delivers is treated as the map and set on the details_map view
   			// of every container; containers that SwipeImageLoader has emptied return null and are
   			// skipped. mSwipeView is assigned before queueMap is called, so it is set by the time
   			// this runs.
   			mMapImage=image;
   			for(int x=0;x < mSwipeView.getChildContainer().getChildCount();x++){
   				ImageView iv= (ImageView)((LinearLayout)mSwipeView.getChildContainer().getChildAt(x)).findViewById(R.id.details_map); 		
   				if(iv!=null){
   					iv.setImageBitmap(mMapImage);
   				}
   			}
    		} 
    		}); 
		
		mAttributionTextPaint = new Paint();
		mAttributionTextPaint.setTextSize((int)(9 * ConfigClass.screenScale));
		mAttributionTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mAttributionTextPaint.setColor(Color.WHITE);
		mAttributionTextPaint.setTextAlign(Align.RIGHT);
		mAttributionTextPaint.setAntiAlias(true);
		mAttributionTextPaint.setShadowLayer(2,2,2,Color.BLACK );
		mTagDetail=tagDetail;
		mOurLat=lat;
		mOurLon=lon;
		mIsFixed=fixed;
		mMainLayout.addView((LinearLayout)mLayoutInflater.inflate(R.layout.detail_tagwhat_view, null));
		
		
		mSwipeView=(SwipeView)mMainLayout.findViewById(R.id.swipe_view);
		
		// A fixed position puts only the tag's marker on the map; otherwise the request carries
		// two markers, our position and the tag's, each appended as a parameter string.
		if(mIsFixed){
			mMediaManager.queueMap("&markers=icon:http://api.tagwhat.com/images/location_o1_v2.png%7Csize:mid%7Ccolor:red%7C"+mTagDetail.lat+","+mTagDetail.lon);
		}  
		else{
			mMediaManager.queueMap("&markers=icon:http://api.tagwhat.com/images/location_mine_v2.png%7Csize:mid%7Ccolor:blue%7C"+mOurLat+","+mOurLon+"&markers=icon:http://api.tagwhat.com/images/location_o1_v2.png%7Csize:mid%7Ccolor:red%7C"+mTagDetail.lat+","+mTagDetail.lon);			
		} 
		
    	// Adding one empty container per media item makes the page count equal media.length, while
    	// content is built only for nearby pages. media must hold at least one item, because the
    	// first container is filled right below without a check.
    	for(int i=0; i<mTagDetail.media.length;i++){
	        LinearLayout llVIEW= new LinearLayout(mContext);
	        mSwipeView.addView(llVIEW);    	
    	}		
	   ((LinearLayout)mSwipeView.getChildContainer().getChildAt(0)).addView(getDetailView(0));
	   if(mTagDetail.media.length>1){
		   ((LinearLayout)mSwipeView.getChildContainer().getChildAt(1)).addView(getDetailView(1));
	   }

	   SwipeImageLoader mSwipeImageLoader=new SwipeImageLoader();
   	   mSwipeView.setOnPageChangedListener(mSwipeImageLoader);
		
	}

	
   	
	/**
	 * Inflates and fills the page for media item id and returns it unattached; the caller adds it
	 * to the matching container. Each call also sends 99 and resets mActionHideState, so building
	 * a neighbour page resets the hide state even while the user stays on the current page.
	 */
	private LinearLayout getDetailView(int id){
		LinearLayout thisSwitchViewLayout=(LinearLayout) mLayoutInflater.inflate(R.layout.detail_tagwhat_view_main, null);
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	thisSwitchViewLayout.setLayoutParams(lp);
    	
		TextView tv= (TextView)thisSwitchViewLayout.findViewById(R.id.details_title);
    	// An empty media title falls back to the tag title, and an empty media description falls
    	// back to the tag description. Both media fields must be non-null, or length() throws.
    	tv.setText((mTagDetail.media[id].title.length()!=0)?mTagDetail.media[id].title:mTagDetail.title);
    	tv = (TextView)thisSwitchViewLayout.findViewById(R.id.details_descr);
    	tv.setText((mTagDetail.media[id].descr.length()>0)?mTagDetail.media[id].descr:mTagDetail.descr);
    	tv = (TextView)thisSwitchViewLayout.findViewById(R.id.details_attrib);
    	tv.setText(mTagDetail.attrib);
    	tv = (TextView)thisSwitchViewLayout.findViewById(R.id.details_media_attrib);
    	tv.setText(mTagDetail.media[id].attrib);
    	tv = (TextView)thisSwitchViewLayout.findViewById(R.id.details_thanks);
    	tv.setText(String.valueOf(mTagDetail.thanks));     	
    	// The thanks row is the page's thank button: action 0 tells the detail screen to thank the tag.
    	((View)tv.getParent()).setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			OnActionTrigger(0,"","");
    		}
    	});
    	tv = (TextView)thisSwitchViewLayout.findViewById(R.id.details_readmore);
        // The read-more link is shown only when the media item has a URL; the URL is stored in the
        // view's tag and read back on click.
        if(mTagDetail.media[id].lb_url.length()>0){
	        tv.setVisibility(View.VISIBLE);
	        tv.setTag(mTagDetail.media[id].lb_url);
	        tv.setOnClickListener(new OnClickListener(){
	            public void onClick(View v) {            	
	           	 Intent sendIntent = new Intent(mContext,activityWebView.class);        	 
	           	 sendIntent.putExtra("action",1);
	           	 sendIntent.putExtra("field_01",v.getTag().toString());
	           	 // The tag's place and id, which the web page's map button needs.
	           	 sendIntent.putExtra("lat",mTagDetail.lat);
	           	 sendIntent.putExtra("lon",mTagDetail.lon);
	           	 sendIntent.putExtra("tagid",mTagDetail.ID);
	           	 // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an
	           	 // Activity.
	           	 sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           	 mContext.startActivity(sendIntent);	
	            }
	        });
    	}
        else{
        	tv.setVisibility(View.GONE);	
        }	
    	
	    ImageView iv=(ImageView)thisSwitchViewLayout.findViewById(R.id.details_image);
	    // Storing the media index in the image's tag lets the click handler know which item the
	    // tapped image belongs to.
	    iv.setTag(id);
	    iv.setOnClickListener(new OnClickListener(){
        public void onClick(View v) { 
        	// The index is parsed back from the tag, and mtype picks the viewer: "v" opens the
        	// video player with the raw URL, "a" opens the audio player with the URL prefixed by a
        	// fixed host, and "i" shows a full image overlay; any other type does nothing.
        	int mediaID=new Integer(v.getTag().toString());  

			if(mTagDetail.media[mediaID].mtype.equals("v")){
	           	 Intent sendIntent = new Intent(mContext,ActivityVideoPlayer.class);        	 
	           	 sendIntent.putExtra("media",mTagDetail.media[mediaID].rurl);
	           	 sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           	 mContext.startActivity(sendIntent);
	       }
			else if(mTagDetail.media[mediaID].mtype.equals("a")){
	           	 Intent sendIntent = new Intent(mContext,ActivityAudioPlayer.class);        	 
	           	 sendIntent.putExtra("media","http://api.tagwhat.com"+mTagDetail.media[mediaID].rurl);
	           	 sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           	 mContext.startActivity(sendIntent);        	   
	       }
	       else if(mTagDetail.media[mediaID].mtype.equals("i")){
	      			// The overlay replaces whatever mNotifyView held, and its close button empties
	      			// mNotifyView again.
	      			mNotifyView.removeAllViews();
	  			LinearLayout thisSwitchViewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_image,mNotifyView);
	  			ImageView iv=(ImageView)thisSwitchViewLayout.findViewById(R.id.image); 	
	  			mMediaManager.loadImage(mTagDetail.media[mediaID].ID,3,iv);
	  			thisSwitchViewLayout.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
  					public void onClick(View v) {  						
  						mNotifyView.removeAllViews();
   					}	  							    		
  		       	});			
	       }
      }
	    });
	    
	    mMediaManager.loadImage(mTagDetail.media[id].ID,3,iv);
	      
	    iv=(ImageView)thisSwitchViewLayout.findViewById(R.id.details_map); 		
		// If the map has already arrived it is set now; otherwise the image-ready listener fills
		// it in later. Tapping the map sends code 10, the same code as the View Map menu entry.
		if(mMapImage!=null)iv.setImageBitmap(mMapImage);
	    iv.setOnClickListener(new OnClickListener() { 
   	        public void onClick(View v) { 
   	        	OnActionTrigger(10,"","");
   	        }
   	    });


	    LinearLayout ll=(LinearLayout)thisSwitchViewLayout.findViewById(R.id.pager_layout); 		
	    // Draws one dot per media item as a page indicator, using dot_02 for this page's index and
	    // dot_01 for the rest. Example: with 3 items and id 1 the row reads dot_01, dot_02,
	    // dot_01.
	    for(int x=0;x<mTagDetail.media.length;x++){
	    	ImageView nav_iv=new ImageView(mContext);
	    	LinearLayout.LayoutParams nav_lp = new LinearLayout.LayoutParams((int) (10 * ConfigClass.screenScale),(int) (20 * ConfigClass.screenScale)); 
	    	nav_lp.setMargins(2, 0, 2, 0);
	    	nav_iv.setLayoutParams(nav_lp);
	    	if(id==x){
	    		nav_iv.setBackgroundResource(R.drawable.dot_02);	    		
	    	}
	    	else{	    		
	    		nav_iv.setBackgroundResource(R.drawable.dot_01);
	    	}
	    	ll.addView(nav_iv);		    		       	
	     }
	    
		LinearLayout actionsLayout;		
		actionsLayout=(LinearLayout)thisSwitchViewLayout.findViewById(R.id.details_actions);		
   	    actionsLayout.removeAllViews();
		
		LinearLayout.LayoutParams actionsRowLP= new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		actionsRowLP.setMargins(5,5,5,5);
		 
		LinearLayout.LayoutParams actionsLVLP= new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);		
		
		// WEB actions are skipped, and so is any type other than TELEPHONE, SMS or EMAIL, through
		// the continue below. The array index x goes into the row's tag so doActionClick can look
		// the action up again.
		if(mTagDetail.actions!=null){
			for(int x=0;x < mTagDetail.actions.length;x++){
				
				if(!mTagDetail.actions[x].type.equals("WEB")){
					LinearLayout actionRow = new LinearLayout(mContext);
					actionRow.setOrientation(LinearLayout.HORIZONTAL);	
					actionRow.setLayoutParams(actionsRowLP);
					actionRow.setGravity(Gravity.LEFT);
					actionRow.setTag(x);
					actionRow.setOnClickListener(new OnClickListener() { 
		            	public void onClick(View v) { 
							   doActionClick((Integer)v.getTag());
		                }				
							});

			        ImageView action_icon = new ImageView(mContext); 
			        action_icon.setLayoutParams(new LinearLayout.LayoutParams((int) (56 * ConfigClass.screenScale),(int) (56 * ConfigClass.screenScale)));			       
			        	        
			       	TextView action_label = new TextView(mContext);
			        action_label.setTextSize(8*ConfigClass.screenScale);
					action_label.setTextColor(Color.BLACK);
					action_label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));			       	
					action_label.setGravity(Gravity.LEFT);
					action_label.setTextSize(12*ConfigClass.screenScale);
					action_label.setTypeface(Typeface.DEFAULT_BOLD);			
					action_label.setTextColor(Color.GRAY); 
			        
			       	TextView action_value = new TextView(mContext);
			        action_value.setTextSize(8*ConfigClass.screenScale);
					action_value.setTextColor(Color.BLACK);
					action_value.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));			       	
					action_value.setGravity(Gravity.LEFT);
					action_value.setTextSize(12*ConfigClass.screenScale);
					action_value.setTypeface(Typeface.DEFAULT_BOLD);			
					action_value.setTextColor(Color.GRAY); 

					if(mTagDetail.actions[x].type.equals("TELEPHONE")){
						action_icon.setBackgroundResource(R.drawable.icon_phone);
						action_label.setText(mTagDetail.actions[x].label);
						action_value.setText(mTagDetail.actions[x].value);                               		
					}
					else if(mTagDetail.actions[x].type.equals("SMS")){
						action_icon.setBackgroundResource(R.drawable.icon_sms); 	
						action_label.setText(mTagDetail.actions[x].label);
						action_value.setText(mTagDetail.actions[x].value);                               		
					}
					else if(mTagDetail.actions[x].type.equals("EMAIL")){
						action_icon.setBackgroundResource(R.drawable.icon_email);
						action_label.setText(mTagDetail.actions[x].label);
						action_value.setText(mTagDetail.actions[x].value);                              		
					}	
					else
						continue;
					actionRow.addView(action_icon);
			        
					LinearLayout actionLVRow = new LinearLayout(mContext);
					actionLVRow.setOrientation(LinearLayout.VERTICAL);	
					actionLVRow.setLayoutParams(actionsLVLP);
					actionLVRow.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
					actionLVRow.addView(action_label);        
					actionLVRow.addView(action_value);        
					
					actionRow.addView(actionLVRow);
					
					actionsLayout.addView(actionRow);				
				}
			}
		}
		
		mActionHideState=false;
		OnActionTrigger(99,"","");
		
		CustomScrollView sv=(CustomScrollView)thisSwitchViewLayout.findViewById(R.id.details_scroll);		
    	sv.setScrollViewListener(new CustomScrollView.OnScrollViewListener(){
			@Override
			public void OnScrollChanged(CustomScrollView v,int scrollX, int scrollY,int oldScrollX, int oldScrollY) {
				// scrollPos is the bottom edge of the visible area in content coordinates.
				// Example: height 800 and scrollY 1200 give 2000; with details_main 2030 tall and
				// scale 1, 2000 > 1980 sends 98 once, and scrolling back to scrollY 1100 (1900)
				// sends 99 once.
				int scrollPos = v.getHeight()+ scrollY;				
				if(scrollPos > (v.findViewById(R.id.details_main).getHeight()-(50.0f*ConfigClass.screenScale))){
					
					if(!mActionHideState){
						mActionHideState=!mActionHideState;
						OnActionTrigger(98,"","");
					}
					
				}
				else{
					
					if(mActionHideState){
						mActionHideState=!mActionHideState;
						OnActionTrigger(99,"","");
					}					
				} 	
			}
	    });
		return thisSwitchViewLayout;
	}
	
	/**
	 * Reports an event for the tag, then opens the system handler through ACTION_VIEW with a tel:,
	 * sms: or mailto: URI built from the action's value. Unknown types return without reporting or
	 * starting anything.
	 */
	private void doActionClick(int id){
		Intent sendIntent;
		 if(mTagDetail.actions[id].type.equals("TELEPHONE")){
			  	CommonRoutines.reportEvent("ACTION_TELE",mTagDetail.ID,"","");
			  	sendIntent = new Intent(Intent.ACTION_VIEW);
			  	sendIntent.setData(Uri.parse("tel:"+mTagDetail.actions[id].value)); 
			}
			else if(mTagDetail.actions[id].type.equals("SMS")){
		  	    CommonRoutines.reportEvent("ACTION_SMS",mTagDetail.ID,"","");
				sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse("sms:"+mTagDetail.actions[id].value)); 
			}
			else if(mTagDetail.actions[id].type.equals("EMAIL")){
		  	    CommonRoutines.reportEvent("ACTION_EMAIL",mTagDetail.ID,"","");
				sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse("mailto:"+mTagDetail.actions[id].value)); 
			}
			else
				return;
  	    
		 sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         mContext.startActivity(sendIntent);		
	}

	@Override
	public void openActions() {
		// Entries are keyed 1 to 3 in insertion order; handleAction below maps the same keys.
		LinkedHashMap<Integer, actionDef> actions = new LinkedHashMap<Integer, actionDef>();
		actions.put(1, new actionDef(R.drawable.action_share,"Share"));
		actions.put(2, new actionDef(R.drawable.action_flag,"Flag"));
		actions.put(3, new actionDef(R.drawable.action_map,"View Map"));
		super.buildActions("Tagwhat Actions",actions);
	}
	
	@Override
	protected void handleAction(int action) {
		// Maps menu keys to trigger codes: Share sends 4, Flag sends 5 and View Map sends 10;
		// other keys are ignored.
		switch (action) {
		case 1:
			OnActionTrigger(4,"","");
			break;
		case 2:
			OnActionTrigger(5,"","");
			break;
		case 3:
			OnActionTrigger(10,"","");
			break;
		}
	}


	// Keeps only the pages next to the current one filled with content
	private class SwipeImageLoader implements SwipeView.OnPageChangedListener{
		 @Override
		public void onPageChanged(int oldPage, int newPage) {
			    // Moving forward rebuilds the page after newPage unless newPage is the last one,
			    // and empties the page before oldPage unless oldPage is the first; moving back
			    // mirrors this. Example: with 5 pages, a swipe from 1 to 2 refills page 3 and
			    // empties page 0, leaving pages 1, 2 and 3 with content. The target container is
			    // emptied before it is refilled so it never holds two page views.
			    if(newPage>oldPage){
			    	if(newPage!=mSwipeView.getPageCount()-1){
			    		((LinearLayout)mSwipeView.getChildContainer().getChildAt(newPage+1)).removeAllViews();
			    		((LinearLayout)mSwipeView.getChildContainer().getChildAt(newPage+1)).addView(getDetailView(newPage+1));
			    	}
			    	if(oldPage!=0){			    	
			    		((LinearLayout)mSwipeView.getChildContainer().getChildAt(oldPage-1)).removeAllViews();
			    	}
			    	
			    }
			    else{
			    	if(newPage!=0){
			    		((LinearLayout)mSwipeView.getChildContainer().getChildAt(newPage-1)).removeAllViews();
			    		((LinearLayout)mSwipeView.getChildContainer().getChildAt(newPage-1)).addView(getDetailView(newPage-1));
			    	}
			    	if(oldPage!=mSwipeView.getPageCount()-1){			    	
			    	((LinearLayout)mSwipeView.getChildContainer().getChildAt(oldPage+1)).removeAllViews();
			    	}
			    }
		 }			 
	}
}
