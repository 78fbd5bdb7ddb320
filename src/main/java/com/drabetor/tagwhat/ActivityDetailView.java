/*
 * Shows one tag's details on a screen whose content area switches between slots picked from a
 * horizontal icon bar. onCreate sends the user to the splash screen when ConfigClass is not
 * loaded. Otherwise it reads the tag id, the fixed and featured flags and our position from the
 * intent extras, shows a progress notice, and asks TagManager for the details on its own thread.
 * The details callback fills in a place name by reverse geocoding when needed, builds
 * mIconBarIcons with the matching icons, restores the want-to-go or been-there state from the
 * travel log, and opens slot 0. loadView then creates one DetailBaseView per slot and routes that
 * view's action codes back into this activity's travel-log, share, flag, map and notice methods.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabetor.ui.DetailBaseView;
import com.drabetor.ui.DetailFacebookView;
import com.drabetor.ui.DetailFoursqaureView;
import com.drabetor.ui.DetailTagwhatView;
import com.drabetor.ui.DetailTagwhatWebView;
import com.drabetor.ui.DetailTwitterView;
import com.drabetor.ui.DirectionView;
import com.drabetor.ui.HorizontalScrollStops;
import com.drabetor.utils.GeoUtils;
import com.drabetor.utils.LocationMan;
import com.drabetor.utils.PushHistoryDataSource;
import com.drabetor.utils.TravelLogDataSource;
import com.drabetor.utils.TravelTrackerDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ActivityDetailView extends Activity implements View.OnClickListener
{
	private Context mContext;
	private HorizontalScrollStops mHorizStops;
	private LinearLayout mBottomView;
	/**
	 * True while the bottom bar is expanded. IconToggleBar flips it and message 90 forces it
	 * false; updateBottomBar and loadView read it to decide whether the direction row is visible.
	 */
	private Boolean mBottomViewStatus;
	private SensorManager mSensorManager;
	private TagDetail mTagDetail;
	/**
	 * Both flags come from the intent extras and default to false. They are passed unchanged to
	 * every detail view, and isFixed is also passed to the map screen.
	 */
	private Boolean isFixed = false;
	private Boolean isFeatured = false;
	/**
	 * Our position from the intent. It feeds the distance text and every detail view;
	 * Bundle.getDouble returns 0.0 when an extra is absent.
	 */
	private double ourLat = 0.0;
	private double ourLon = 0.0;
	/**
	 * Set in onCreate. The time spent on screen is reported as TAG_DETAIL_TIME from both the back
	 * button and the back key.
	 */
	private long mStartTime = 0;
	/**
	 * The slot view now on screen. It stays null until the first loadView, and loadView closes it
	 * before creating the next one.
	 */
	private DetailBaseView mViewObject = null;
	private LinearLayout mMainLayout = null;
	private LayoutInflater mLayoutInflater;
	/**
	 * Holds the progress and notice overlays. Each show method clears it first, so it holds at
	 * most one overlay at a time.
	 */
	private LinearLayout mNotifyView;
	/**
	 * Records the direction of the last DetailActionHover fade so that a repeated fade in the same
	 * direction is skipped. It starts false, so the first fade-in animates.
	 */
	private Boolean mWantToBarVisible = false;
	private int mTagID;
	/**
	 * True while slot action 2, 3, 4 or 5 is shown. It blocks want-to-go and been-there, the 98
	 * and 99 fade codes, and the return of the direction row in updateBottomBar.
	 */
	private Boolean hideWantToGo = false;
	
	// Map to hold the clicked types of actions
	private HashMap<Integer,IconBarAction> mIconBarIcons = new HashMap<Integer,IconBarAction>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		
    	System.gc();

		// On this path the activity hands off to the splash screen and finishes, and none of the
		// fields set in the else branch are assigned.
		if(!ConfigClass.isLoaded())
		{
	        Intent appIntent = new Intent(this,ActivitySplashView.class);
	        startActivity(appIntent);
	        finish(); 
		}
		else
		{			
	    	mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    	mStartTime = System.currentTimeMillis();
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_detail);
		
			mHorizStops = (HorizontalScrollStops) findViewById(R.id.IconBar);
			mMainLayout = (LinearLayout) findViewById(R.id.DetailParentView);
			mBottomView = (LinearLayout) findViewById(R.id.BottomBarView);
			
			mBottomViewStatus = true;
			
			// This will center the scroll
			ViewTreeObserver viewTreeObserver = mHorizStops.getViewTreeObserver();
		    // The listener is never removed, so the icon bar recenters on every layout pass, not
		    // only on the first one.
		    if (viewTreeObserver.isAlive())
		    {
		        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		        {
		            @Override
					public void onGlobalLayout()
		            {
		            	mHorizStops.doScrollCenter();
		            }
		        });
		    }
			
			// The bar reports a position. loadView uses that position as the key into
			// mIconBarIcons and ignores any position without an entry.
			mHorizStops.setSelectListener(new HorizontalScrollStops.OnSelectListener()
			{
				@Override
				public void OnSelect(int selection)
				{
					loadView(selection);
				}
			});
			
			// A missing tagid gives 0 and missing booleans give false. The extras bundle itself is
			// used directly.
			Bundle b = getIntent().getExtras();
			mTagID = b.getInt("tagid");
	    	isFixed = b.getBoolean("isfixed",false);
	    	isFeatured = b.getBoolean("isfeatured",false);
			ourLat = b.getDouble("lat");
			ourLon = b.getDouble("lon");
			
			mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mNotifyView = (LinearLayout) findViewById(R.id.ARNotifyerView);

			Button bv = (Button) findViewById(R.id.btn_back);
			bv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Elapsed milliseconds divided by 1000.0f give seconds as a float string; for
					// example, 12500 ms becomes "12.5".
					CommonRoutines.reportEvent("TAG_DETAIL_TIME",mTagID,String.valueOf((System.currentTimeMillis()-mStartTime)/1000.0f),"");
					finish();
				}
			});
			
			// The activity's own onClick dispatches these four ids.
			findViewById(R.id.btn_action).setOnClickListener(this);
			findViewById(R.id.inline_wanttogo).setOnClickListener(this);
			findViewById(R.id.inline_beenthere).setOnClickListener(this);
			findViewById(R.id.IconToggleBar).setOnClickListener(this);
			
			TagManager tm = new TagManager();
			tm.setDetailsResultListener(new TagManager.OnDetailsResultListener()
			{
				@Override
				public void OnDetailsResult(TagDetail detail)
				{
					// The progress notice shown before the request is cleared on both outcomes.
					// Null details close the screen.
					hideNotifyView();
					if(detail == null)
					{
						finish();
					}
					else
					{
						mTagDetail = detail;
						
						// When lname_google is false, the place name is rebuilt from the device
						// geocoder's first result and sent to the server through updateTag.
						if(!mTagDetail.lname_google)
						{
							Geocoder geocoder = new Geocoder(mContext, Locale.ENGLISH);
							try
							{
								List<Address> addresses = geocoder.getFromLocation(mTagDetail.lat, mTagDetail.lon, 1);
								if(addresses != null && !addresses.isEmpty())
								{
									// Locality and admin area each get ", " appended, and the
									// country code ends the string. Without a country code the
									// trailing two characters are cut, so "Paris, Ile-de-France, "
									// becomes "Paris, Ile-de-France". An empty result leaves lname
									// unchanged and sends nothing.
									String tname = "";
									
									if(addresses.get(0).getLocality() != null && addresses.get(0).getLocality().length() > 0)
										tname = addresses.get(0).getLocality()+", ";
									
									if(addresses.get(0).getAdminArea() != null && addresses.get(0).getAdminArea().length() > 0)
										tname = tname+addresses.get(0).getAdminArea()+", ";
									
									if(addresses.get(0).getCountryCode() != null && addresses.get(0).getCountryCode().length() > 0)
									{
										tname = tname+addresses.get(0).getCountryCode();
										// The country is also kept on the detail, because
										// doBeenThereAction passes it to the travel tracker.
										mTagDetail.country = addresses.get(0).getCountryCode();
									}
									else if(tname.length() > 0)
										tname = tname.substring(0, tname.length()-2);
									
									if(tname.length() > 0)
									{
										mTagDetail.lname = tname;
										CommonRoutines.updateTag(mTagDetail.ID,"update_location",mTagDetail.lname);
									}
								}
							}
							catch (IOException e)
							{
								// A geocoder IOException is only logged, and the tag keeps the
								// lname it arrived with.
								e.printStackTrace();
							}	
						}
						
						DirectionView view = (DirectionView) findViewById(R.id.details_direction);
						view.setLoc(mTagDetail.lat,mTagDetail.lon);
						TextView tv = (TextView)findViewById(R.id.details_distance);
						// Kilometres times 1000, cast to int, give whole metres; for example,
						// 1.2345 km becomes 1234 m. getDistanceConverted then formats that number.
						tv.setText(CommonRoutines.getDistanceConverted((int)(1000*GeoUtils.distanceKm(ourLat,ourLon,mTagDetail.lat,mTagDetail.lon)),true,false));
						
						TextView tv1 = (TextView)findViewById(R.id.channel_title);
						tv1.setText(mTagDetail.channel_title);
						
						// Map keys are bar positions, and IconBarAction's first argument is the
						// code loadView switches on. Slot 0 uses code 0 (own text) when tag_url is
						// empty and code 1 (web page at tag_url) otherwise. Keys 1 to 3 hold
						// Facebook (2), Foursquare (4) and Twitter (3).
						mIconBarIcons.clear();
						if(mTagDetail.tag_url.length()==0)
						{
							mIconBarIcons.put(0,new IconBarAction(0,"",mTagDetail.channel_title));
							mHorizStops.insertIcon("Tagwhat",R.drawable.icon_tagwhat);
						}
						else
						{
							mIconBarIcons.put(0,new IconBarAction(1,mTagDetail.tag_url,mTagDetail.channel_title));
							mHorizStops.insertIcon("Wikipedia",R.drawable.icon_wikipedia);
						}
						
						mIconBarIcons.put(1,new IconBarAction(2,"","Facebook"));
						mHorizStops.addIcon("Facebook",R.drawable.icon_facebook);
						
						mIconBarIcons.put(2,new IconBarAction(4,"","Foursquare"));
						mHorizStops.addIcon("Foursquare",R.drawable.icon_foursquare);

						mIconBarIcons.put(3,new IconBarAction(3,"http://www.twitter.com","Twitter"));
						mHorizStops.addIcon("Twitter",R.drawable.icon_twitter);
						
						// The next free bar position. Only actions of type "WEB" get a slot, with
						// their own label and the www icon, so two WEB actions take keys 4 and 5
						// whatever other actions sit between them.
						int current = 4;
						if(mTagDetail.actions != null)
						{
							for(int x=0;x<mTagDetail.actions.length;x++)
							{
								if(mTagDetail.actions[x].type.equals("WEB"))
								{
									mIconBarIcons.put(current,new IconBarAction(5,mTagDetail.actions[x].value,mTagDetail.channel_title));
									mHorizStops.addIcon(mTagDetail.actions[x].label,R.drawable.icon_www);
									current++;
								}
							}
						}

				    	// Any type other than 0 or 1 leaves both inline icons as they were
				    	// inflated.
				    	TravelLogDataSource tld = new TravelLogDataSource(getApplicationContext());
				    	tld.open();
				    	int tagType = tld.getTagLogType(mTagDetail.ID);
				    	tld.close();
						
						if(tagType == 0)
						{
							((ImageView)findViewById(R.id.inline_wanttogo_icon)).setImageResource(R.drawable.inline_wantto_sel);
							((ImageView)findViewById(R.id.inline_beenthere_icon)).setImageResource(R.drawable.inline_beenthere);
						}
						else if(tagType == 1)
						{
							((ImageView)findViewById(R.id.inline_wanttogo_icon)).setImageResource(R.drawable.inline_wantto);
							((ImageView)findViewById(R.id.inline_beenthere_icon)).setImageResource(R.drawable.inline_beenthere_sel);
						}
						
						// Any non-zero type, not only 1, marks this tag in push history with state
						// 2.
						if(tagType != 0)
						{
					    	PushHistoryDataSource phd = new PushHistoryDataSource(getApplicationContext());
					    	phd.open();
					    	phd.saveTag(mTagDetail.ID,2);
					    	phd.close();
						}
						
						// Slot 0 opens first. Message 90 collapses the bottom bar three seconds
						// later.
						loadView(0);
						mMainHandler.sendEmptyMessageDelayed(90, 3000);
					}
				}
			});
			// The progress overlay is shown before the request starts, so it is on screen until
			// the callback clears it.
			showProgressView("Loading details...");
			tm.requestDetailsThreaded(mTagID);			
		}
	}
	
	/**
	 * Switches the content area to the slot at view_index and closes the previous view, so only
	 * one DetailBaseView is open. Codes 0 and 1 fade in the want-to bar and show the direction row
	 * if the bottom bar is expanded. Codes 2 to 5 fade the bar out, hide the row and set
	 * hideWantToGo. Each new view gets a listener that maps its action codes to methods here.
	 */
	private void loadView(int view_index)
	{
		if(mIconBarIcons.containsKey(view_index))
		{
			if(mViewObject != null)
				mViewObject.close();
			mViewObject = null;
			
			IconBarAction action = mIconBarIcons.get(view_index);
			TextView tv = (TextView)findViewById(R.id.channel_title);
			// The title shows channel_title for codes 0, 1 and 5, and the network name for
			// Facebook, Foursquare and Twitter.
			tv.setText(action.action_title);
			
			switch(action.action)
			{
				case 0:
					fadeInWantToBar();
					if(mBottomViewStatus)
						findViewById(R.id.direction_layout).setVisibility(View.VISIBLE);
					hideWantToGo = false;
					mViewObject = new DetailTagwhatView(mContext,mMainLayout,mNotifyView,mTagDetail,ourLat,ourLon,isFixed,isFeatured);
					break;
				case 1:
					fadeInWantToBar();
					if(mBottomViewStatus)
						findViewById(R.id.direction_layout).setVisibility(View.VISIBLE);
					hideWantToGo = false;
					mViewObject = new DetailTagwhatWebView(mContext,mMainLayout,mNotifyView,action.action_string,mTagDetail,ourLat,ourLon,isFixed,isFeatured);
					break;
				case 2:
					fadeOutWantToBar();
					findViewById(R.id.direction_layout).setVisibility(View.GONE);
					hideWantToGo = true;
					mViewObject = new DetailFacebookView(mContext,mMainLayout,mNotifyView,action.action_string,mTagDetail,ourLat,ourLon,isFixed,isFeatured);
					break;
				case 3:
					fadeOutWantToBar();
					findViewById(R.id.direction_layout).setVisibility(View.GONE);
					hideWantToGo = true;
					mViewObject = new DetailTwitterView(mContext,mMainLayout,mNotifyView,action.action_string,mTagDetail,ourLat,ourLon,isFixed,isFeatured);
					break;
				case 4:
					fadeOutWantToBar();
					findViewById(R.id.direction_layout).setVisibility(View.GONE);
					hideWantToGo = true;
					mViewObject = new DetailFoursqaureView(mContext,mMainLayout,mNotifyView,action.action_string,mTagDetail,ourLat,ourLon,isFixed,isFeatured);
					break;
				case 5:
					fadeOutWantToBar();
					findViewById(R.id.direction_layout).setVisibility(View.GONE);
					hideWantToGo = true;
					mViewObject = new DetailTagwhatWebView(mContext,mMainLayout,mNotifyView,action.action_string,mTagDetail,ourLat,ourLon,isFixed,isFeatured);
					break;
			}
			
			// Codes 1 and 4 both open sharing. Code 95 shows a two-second notice with value1 as
			// the title and value2 as the text. Codes 96 and 97 show or clear the progress
			// overlay. Codes 98 and 99 fade the want-to bar only while an own-content slot is
			// shown.
			mViewObject.setActionListener(new DetailBaseView.OnActionListener()
			{
				@Override
				public void OnAction(int actionCode, String value1, String value2)
				{
					switch(actionCode)
					{
						case 0:
							doThankAction();
							break;
						case 1:
							doShareAction();
							break;
						case 2:
							doWanttoGoAction();
							break;	
						case 3:
							doBeenThereAction();
							break;
						case 4:
							doShareAction();
							break;
						case 5:
							doFlagAction();
							break;
						case 10:
							showMapDialog();
							break;
						case 95:
							showNoticeView(value1,value2,2);
							break;
						case 96:
							showProgressView("Loading...");
							break;
						case 97:
							hideNotifyView();
							break;
						case 98:
							if(!hideWantToGo)
								fadeOutWantToBar();
							break;
						case 99:
							if(!hideWantToGo)
								fadeInWantToBar();
							break;
					}
				}
			});
		}
	}
	
	/**
	 * Expanded, the bar sits at margin 0 and the content has a bottom margin of 111 scaled units.
	 * Collapsed, the bar is pushed 87 units below the bottom, the content margin drops by those
	 * same 87 units to 24, and the direction row is hidden. With screenScale 1.5 the margins are
	 * 166 and 36, and the bar offset is -130.
	 */
	private void updateBottomBar()
	{
    	android.widget.FrameLayout.LayoutParams lwp = (FrameLayout.LayoutParams)mBottomView.getLayoutParams();
    	ImageView iv = (ImageView) findViewById(R.id.IconToggleBar);
    	android.widget.FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mMainLayout.getLayoutParams();
    	if(mBottomViewStatus)
    	{
    		// The direction row comes back only while an own-content slot is shown.
    		if(!hideWantToGo)
    			findViewById(R.id.direction_layout).setVisibility(View.VISIBLE);
			lwp.setMargins(0,0,0,0);
			iv.setBackgroundResource(R.drawable.detail_bottom_bar_02);
	    	lp.setMargins(0, (int)(45.0f*ConfigClass.screenScale), 0, (int)(111.0f*ConfigClass.screenScale));
    	}
    	else
    	{
    		findViewById(R.id.direction_layout).setVisibility(View.GONE);
    		lwp.setMargins(0,0,0,-(int)(87.0f*ConfigClass.screenScale));
			iv.setBackgroundResource(R.drawable.detail_bottom_bar_03);
	    	lp.setMargins(0, (int)(45.0f*ConfigClass.screenScale), 0, (int)(24.0f*ConfigClass.screenScale));
    	}
    	// The LayoutParams objects were changed in place, so they are set back on the views to
    	// apply the new margins.
    	mMainLayout.setLayoutParams(lp);
    	mBottomView.setLayoutParams(lwp);
	}
	
	/**
	 * Runs a 500 ms alpha animation from 0 to 1. fillAfter keeps the final alpha afterwards. The
	 * flag flips at once, so a fade-out called during the animation replaces it.
	 */
	private void fadeInWantToBar()
	{
		if(!mWantToBarVisible)
		{
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(new AccelerateInterpolator());
			fadeIn.setDuration(500);
			fadeIn.setFillAfter(true);
			findViewById(R.id.DetailActionHover).setAnimation(fadeIn);
			mWantToBarVisible = true;
		}
	}
	
	/**
	 * Mirror of fadeInWantToBar, fading from alpha 1 to 0.
	 */
	private void fadeOutWantToBar()
	{
		if(mWantToBarVisible)
		{
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setInterpolator(new AccelerateInterpolator());
			fadeOut.setDuration(500);
			fadeOut.setFillAfter(true);
			findViewById(R.id.DetailActionHover).setAnimation(fadeOut);
			mWantToBarVisible = false;
		}
	}

	private void doWanttoGoAction()
	{
		// Does nothing while a social or extra web slot is showing, or before the details have
		// arrived. Travel-log type 0 means want to go. The tag's entry is removed from push
		// history, while been-there writes state 2 instead.
		if(!hideWantToGo && mTagDetail != null)
		{
	    	TravelLogDataSource tl = new TravelLogDataSource(this); 
	    	tl.open();
	    	// The whole tag record is copied into the log. The last two arguments are log type 0
	    	// followed by 0.
	    	tl.saveTag(mTagDetail.ID,mTagDetail.tag_url,mTagDetail.channel_title,mTagDetail.channel_color,mTagDetail.title,mTagDetail.descr,
		    		   	mTagDetail.tag_image,mTagDetail.tag_image_url,mTagDetail.lat,mTagDetail.lon,mTagDetail.lname,0,0);
	    	tl.close();
	    	
	    	PushHistoryDataSource phd = new PushHistoryDataSource(this);
	    	phd.open();
	    	phd.deleteTag(mTagDetail.ID);
	    	phd.close();
			
			((ImageView)findViewById(R.id.inline_wanttogo_icon)).setImageResource(R.drawable.inline_wantto_sel);
			((ImageView)findViewById(R.id.inline_beenthere_icon)).setImageResource(R.drawable.inline_beenthere);
			
			// The server copy gets type 0 and the current time in whole seconds (milliseconds
			// divided by 1000).
			CommonRoutines.updateTravelLog(mTagDetail.ID,"tl_update",0,"",System.currentTimeMillis()/1000);
			showNoticeView("Want to Go!","Saved to Travel Log.", 2);
		}

	}
	
	/**
	 * Logs the tag as type 1, which means been there. It adds the place to the travel tracker with
	 * lname and country, and marks push history with state 2. The inline icons are switched to
	 * match what is shown on load. Like want to go, it waits for the details.
	 */
	public void doBeenThereAction()
	{
		if(!hideWantToGo && mTagDetail != null)
		{
	    	TravelLogDataSource tl = new TravelLogDataSource(this); 
	    	tl.open();
	    	tl.saveTag(mTagDetail.ID,mTagDetail.tag_url,mTagDetail.channel_title,mTagDetail.channel_color,mTagDetail.title,mTagDetail.descr,
		    		   mTagDetail.tag_image,mTagDetail.tag_image_url,mTagDetail.lat,mTagDetail.lon,mTagDetail.lname,1,0);
	    	tl.close();
	    	
	    	// Only been-there adds a travel tracker entry. The country may come from the geocoder
	    	// step in onCreate.
	    	TravelTrackerDataSource ttds = new TravelTrackerDataSource(this);
	    	ttds.open();
	    	ttds.addPlace(mTagDetail.ID, mTagDetail.lname, mTagDetail.country);
	    	ttds.close();
	    	
	    	PushHistoryDataSource phd = new PushHistoryDataSource(getApplicationContext());
	    	phd.open();
	    	phd.saveTag(mTagDetail.ID,2);
	    	phd.close();
			
			((ImageView)findViewById(R.id.inline_wanttogo_icon)).setImageResource(R.drawable.inline_wantto);
			((ImageView)findViewById(R.id.inline_beenthere_icon)).setImageResource(R.drawable.inline_beenthere_sel);
			
			// Same server update as want to go, but with type 1.
			CommonRoutines.updateTravelLog(mTagDetail.ID,"tl_update",1,"",System.currentTimeMillis()/1000);
			showNoticeView("Been There!","We updated your Travel Log Counter.",2);
		}

	}
	
	/**
	 * Reached from view action code 0. It reports ACTION_THANK with the tag id and shows a
	 * two-second notice.
	 */
	public void doThankAction()
	{
		CommonRoutines.reportEvent("ACTION_THANK",mTagDetail.ID,"","");
		showNoticeView("Thanked!","Tag Thanked.",2);
	}
	
	/**
	 * Reached from view action codes 1 and 4. It opens the share screen with the tag's id, title
	 * and description.
	 */
	public void doShareAction()
	{
        Intent sendIntent = new Intent(mContext,ActivityShareView.class);
    	sendIntent.putExtra("tagid", mTagDetail.ID);
    	sendIntent.putExtra("tagtitle", mTagDetail.title);
    	sendIntent.putExtra("tagdescr", mTagDetail.descr);
        startActivity(sendIntent);
	}
	
	/**
	 * Reached from view action code 5. It opens the flag screen with the tag's id and title.
	 */
	public void doFlagAction()
	{
        Intent sendIntent = new Intent(mContext,ActivityFlagView.class);
    	sendIntent.putExtra("tagid", mTagDetail.ID);
    	sendIntent.putExtra("tagtitle", mTagDetail.title);
        startActivity(sendIntent);
	}
	
    /**
     * The first back press only closes an open overlay. Back with no overlay open reports the time
     * on screen and finishes. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean processed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	if(mNotifyView.getChildCount() > 0)
        		hideNotifyView();
        	else
        	{
				CommonRoutines.reportEvent("TAG_DETAIL_TIME",mTagID,String.valueOf((System.currentTimeMillis()-mStartTime)/1000.0f),"");
	        	finish();
        	}
            processed = true;
        }
        else
        {
            processed = super.onKeyDown(keyCode, event);
        }
     
        return processed;
    }

	/**
	 * Reached from view action code 10. "Show Map" opens ActivityMapView with action 1 and the
	 * tag's coordinates. "Get Directions" builds a Google Maps directions URL and targets a
	 * navigation activity by class name.
	 */
	private void showMapDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Show map or get directions?");
		builder.setMessage("Would you like to see a live Google map or get directions to the location?")
		       .setCancelable(true)
		       .setPositiveButton("Show Map", new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	    CommonRoutines.reportEvent("ACTION_MAP",mTagID,"","");
			            Intent sendIntent = new Intent(mContext,ActivityMapView.class);
			        	sendIntent.putExtra("action", 1);
			        	sendIntent.putExtra("lat", mTagDetail.lat);
			        	sendIntent.putExtra("lon", mTagDetail.lon);
			        	sendIntent.putExtra("title", mTagDetail.title);
			        	sendIntent.putExtra("isfixed", isFixed);
			            startActivity(sendIntent);

		           }
		       })
		       .setNegativeButton("Get Directions", new DialogInterface.OnClickListener()
		       {
				public void onClick(DialogInterface dialog, int id)
		           {
		        	   LocationMan lm = new LocationMan(mContext);
			            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			            
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						// saddr is the position LocationMan reports now, and daddr is the tag's
						// position.
						intent.setData(Uri.parse("http://maps.google.com/maps?f=d&hl=en&saddr="+lm.getLatitude(false)+","+lm.getLongitude(false)+"&daddr="+mTagDetail.lat+","+mTagDetail.lon+"&dirflg=d&nav=1"));
						
						// Intent flags
						int flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK;
						intent.addFlags(flags);
						// Try the navigation app first
						intent.setClassName("com.google.android.apps.m4ps", "com.google.android.maps.driveabout.app.NavigationActivity");
						
						// If neither package is installed, the second ActivityNotFoundException is
						// swallowed and nothing opens.
						try
						{
							startActivity(intent);
						}
						catch (ActivityNotFoundException ex)
						{
							// Fall back to the navigation activity inside Google Maps
							intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
							try
							{							
								startActivity(intent);
							}
							catch(ActivityNotFoundException e2)
							{
							}
						}
		           }
		       });

		AlertDialog alert = builder.create();
		alert.show();
	}	

	/**
	 * LayoutInflater.inflate with a non-null root attaches the layout to mNotifyView and returns
	 * that root, so the text lookup searches the overlay container.
	 */
	public void showProgressView(String text)
	{
		hideNotifyView();
		LinearLayout thisSwitchViewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_progress, mNotifyView);
		TextView progress_text = (TextView) thisSwitchViewLayout.findViewById(R.id.progress_text);
		progress_text.setText(text);
	}
	
	public void hideNotifyView()
	{
		mNotifyView.removeAllViews();
	}

	/**
	 * time is in seconds. A positive value schedules hideNotifyView after time*1000 ms, which is
	 * 2000 ms for every call here, and that delayed call clears whatever overlay is present when
	 * it runs.
	 */
	public void showNoticeView(String title, String text, int time)
	{
		hideNotifyView();
		LinearLayout thisSwitchViewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_notice, mNotifyView);
		TextView tv = (TextView) thisSwitchViewLayout.findViewById(R.id.notice_title);
		tv.setText(title);
		TextView tv1 = (TextView) thisSwitchViewLayout.findViewById(R.id.notice_text);
		tv1.setText(text);
	
		if(time > 0)
		{
			Runnable t = new Runnable() 
			{
				public void run()
				{  
					hideNotifyView();
				}
			};
			mMainHandler.postDelayed(t, time*1000);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_action:
				// mViewObject is only set after the details arrive; until then the tap does
				// nothing.
				if(mViewObject != null)
					mViewObject.openActions();
				break;
			case R.id.inline_wanttogo:
				doWanttoGoAction();
				break;
			case R.id.inline_beenthere:
				doBeenThereAction();
				break;
			// Each tap flips the bar between expanded and collapsed and relayouts it at once.
			case R.id.IconToggleBar:
				mBottomViewStatus = !mBottomViewStatus;
				updateBottomBar();
				break;
		}
	}
	
	//Main thread handler
	private Handler mMainHandler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg)
		{
			// Only message 90 is handled. The details callback sends it once to collapse the
			// bottom bar.
			switch(msg.what)
			{
				case 90:
					mBottomViewStatus = false;
					updateBottomBar();
					break;
			}
		}
	};
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The orientation listener runs only while the screen is in the foreground, because
		// onResume registers it again.
		mSensorManager.unregisterListener(mListener);

		System.gc();
		System.runFinalization();
		System.gc();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The orientation sensor is sampled at UI rate. The current slot view also gets its own
		// onResume.
		mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
		if(mViewObject != null)
			mViewObject.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		System.gc();
		System.runFinalization();
		System.gc();
	}
	
	/**
	 * Copies the orientation azimuth, values[0] in degrees, into the shared static
	 * ConfigClass.mHeading on each sensor event.
	 */
	private SensorEventListener mListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent evt)
		{
			try
			{
				if (evt.sensor.getType() == Sensor.TYPE_ORIENTATION)
				{
					ConfigClass.mHeading = evt.values[0];
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};
}
