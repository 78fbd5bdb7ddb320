/*
 * Shows a location-sharing panel for one tag, backed by the Foursquare web API and run as a small
 * state machine whose steps all pass through mMainHandler. Phase 0 reads a venue id stored in the
 * tag's services under key "3" and fetches that venue. If the id is absent or the fetch fails,
 * phase 1 searches for venues near the tag's coordinates and lists them, and picking one starts
 * phase 2, which fetches the chosen venue. A loaded venue is shown with its web page, an editable
 * message with a character counter, and buttons that post a check-in or a tip using a token read
 * from stored credentials. The network callbacks write currentID, currentName, currentTip,
 * currentURL and currentAllowedLength, and the display and posting methods read them.
 */
package com.drabetor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drabetor.tagwhat.ActivityConnectFoursquare;
import com.drabetor.tagwhat.ConfigClass;
import com.drabetor.tagwhat.R;
import com.drabetor.tagwhat.TagDetail;
import com.drabetor.ui.CustomWebView.OnARWebViewMessageListener;
import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.HttpRequester;
import com.drabetor.utils.HttpRequester.OnHTTPResultListener;
import com.drabetor.utils.MediaManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the buttons in the venue layout share one onClick, which
 * dispatches on the view id.
 */
public class DetailFoursqaureView extends DetailBaseView implements OnClickListener {
	private TagDetail mTagDetail = null;
	/**
	 * The phase (0, 1 or 2) that onResume and the handler run; network failures reset it to 1,
	 * which sends the user back to the nearby-venue search.
	 */
	private int mCurrentPhase = 0;
	/**
	 * currentName and currentID start null and are first set to empty strings by doPhase0 or
	 * doPhase1; currentTip prefills the message box and currentURL is sent along with a tip.
	 */
	private String currentName, currentID, currentTip = "", currentURL = "";
	private JSONObject currentVenue;
	/**
	 * Maximum message length, used by both the input length filter and the remaining-characters
	 * counter; it is set to 140 whenever a venue loads.
	 */
	private int currentAllowedLength = 0;
	
	ListView mPlaceListView = null;
	/**
	 * Rows for the nearby-venue list; PlaceAdapter holds this same list, so processPlaces refills
	 * it in place.
	 */
	private ArrayList<PlaceListObject> mPlaceListItems = null;
	private MediaManager mMediaManager;
	/**
	 * Every phase step and UI change goes through this handler, so it runs on the thread that
	 * created the view, including work started from HTTP result callbacks. Codes 0 to 2 run a
	 * phase, 80 and 81 adjust the venue panel, 90 to 92 choose which layout to show, and 95 to 97
	 * are forwarded to OnActionTrigger.
	 */
	Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // Initial start
				doPhase0();
				break;
			case 1: // Venue Search
				doPhase1();
				break;
			case 2: // Venue Select
				doPhase2();
				break;
			case 80: // Close Action Panel
				mMainLayout.findViewById(R.id.checkin_layout).setVisibility(View.GONE);
				mMainLayout.findViewById(R.id.doaction_layout).setVisibility(View.VISIBLE);
				break;
			case 81: // Refresh Web View
				CustomWebView cwv = (CustomWebView) mMainLayout.findViewById(R.id.WebViewControl);
				// Reloads the venue page so that a tip just added can appear; doLeaveTip sends
				// this after a successful post.
				cwv.loadUrl("https://foursquare.com/v/" + currentID);
				break;
			case 90:
				displayVenue();											
				break;
			case 91:
				displayVenues();
				break;
			case 92:
				noPlaces();
				break;
			case 95:
				// The notice title and body travel in msg.obj as value1 and value2.
				messageDef md = (messageDef) msg.obj;
				OnActionTrigger(95, md.value1, md.value2);
				break;
			case 96:
				OnActionTrigger(96, "", "");
				break;
			case 97:
				OnActionTrigger(97, "", "");
				break;
			}
		}
	};
	
	/**
	 * The constructor ends by calling onResume, which posts phase 0 and so starts the venue lookup
	 * once the handler runs.
	 */
	public DetailFoursqaureView(Context context, LinearLayout mainLayout,
			LinearLayout notifyView, String tag_url, TagDetail tagDetail, double lat,
			double lon, Boolean fixed, Boolean featured) {
		super(context, mainLayout, notifyView);
		mTagDetail = tagDetail;		
		mPlaceListItems = new ArrayList<PlaceListObject>();
		mCurrentPhase = 0;
		mMediaManager = new MediaManager(context);
		this.onResume();
	}

	/**
	 * The integer keys here are the values later passed to handleAction, and the LinkedHashMap
	 * keeps them in insertion order for the menu.
	 */
	public void openActions() {
		java.util.LinkedHashMap<Integer, actionDef> actions = new java.util.LinkedHashMap<Integer, actionDef>();
		actions.put(1, new actionDef(R.drawable.action_loc, "View Nearby Places"));
		actions.put(2, new actionDef(R.drawable.action_app, "Launch Foursquare App"));
		actions.put(3, new actionDef(R.drawable.action_flag, "Flag"));
		super.buildActions("Foursquare Actions", actions);
	}
	
	@Override
	protected void handleAction(int action) {
		switch (action) {
		case 1:
			mCurrentPhase = 1;
			// 96 is queued before the phase message, and the handler processes messages in order,
			// so OnActionTrigger sees it before the search starts.
			mMainHandler.sendEmptyMessage(96);
			mMainHandler.sendEmptyMessage(mCurrentPhase);
			break;
		case 2:
			// An empty id means no venue has been loaded or picked yet, so a notice is posted
			// instead of launching anything.
			if (currentID.length() == 0) {
				Message msg = new Message();
				msg.what = 95;
				messageDef md = new messageDef();
				md.value1 = "Select Venue";
				md.value2 = "Please select a venue first.";
				msg.obj = md;
				mMainHandler.sendMessage(msg);				
				return;
			} 
	    	Intent intentFourSquare = new Intent(Intent.ACTION_VIEW, Uri
	    			.parse("http://m.foursquare.com/venue/" + currentID));
	    	// Lists every activity that can view the venue URL and uses only one whose class name
	    	// contains ".foursquared", so a browser that could also open the link is not chosen.
	    	List<ResolveInfo> listResolver = mContext.getPackageManager()
	    			.queryIntentActivities(intentFourSquare,
	    					PackageManager.MATCH_DEFAULT_ONLY);
	    	for (ResolveInfo ri : listResolver) {
	    		if (ri.activityInfo.name.contains(".foursquared")) {
	    			intentFourSquare.setClassName(
	    					ri.activityInfo.packageName,
	    					ri.activityInfo.name);
	    			intentFourSquare
	    					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			mContext.startActivity(intentFourSquare);
	    			return;
	    		}
	    	}
	    	// Didn't find an app
			Message msg = new Message();
			msg.what = 95;
			messageDef md = new messageDef();
			md.value1 = "App Not Found";
			md.value2 = "The Foursquare App does not appear to be installed.";
			msg.obj = md;
			mMainHandler.sendMessage(msg);				
			break;
		case 3:
			OnActionTrigger(5, "", "");
			break;
		}
	}

	// Initial start
	private void doPhase0() {
		// Lookup the correct venue based on stored foursquare_id
		mMainHandler.sendEmptyMessage(96);
		// Both values are reset first, so a tag with no stored service leaves an empty id and goes
		// straight to phase 1.
		currentName = "";
		currentID = "";
		try
		{
			if ((mTagDetail.services != null) && mTagDetail.services.has("3")) { // 3=Foursquare
				JSONObject service = mTagDetail.services.getJSONObject("3");
				// The stored id and name sit under value_1 of nested objects. A missing or
				// malformed entry throws JSONException, which is swallowed and keeps whatever
				// values were read before it.
				if (service.has("id")) {currentID = service.getJSONObject("id").getString("value_1");}
				if (service.has("name")) {currentName = service.getJSONObject("name").getString("value_1");}
			}
		}
		catch (JSONException e) { }
		if (currentID.length() > 0) {
			System.out.println("Fetching ID: "+currentID);
			HttpRequester h = new HttpRequester();
			h.setHTTPResultListener(new OnHTTPResultListener() {
				public void OnHTTPResult(int resultCode, String resultString) {
					// Success needs both HTTP 200 and meta.code 200 in the body. Any other
					// outcome, including a parse error or an empty venue name, falls through to
					// phase 1.
					if (resultCode == 200) {
						try {
							JSONObject json = new JSONObject(resultString);
							int code = json.getJSONObject("meta").getInt("code");
							if (code != 200)
							{
								// Some sort of error
								mCurrentPhase = 1;
								mMainHandler.sendEmptyMessage(mCurrentPhase);																
								return;
							}
							JSONObject response = json.getJSONObject("response");
							currentVenue = response.getJSONObject("venue");
							currentName = currentVenue.getString("name");
							if (currentName.length() > 0) {
								// For a stored venue, the default message links to the tag itself,
								// and the same tag link is kept in currentURL for the tip post.
								currentTip = "Check out the story of '"+mTagDetail.title+"' in Storyscape. http://storyscape.example/t/"+mTagDetail.ID;
								currentURL = "http://storyscape.example/t/"+mTagDetail.ID;
								currentAllowedLength = 140;
								
								// 90 shows the venue panel; returning here skips the fallback to
								// phase 1 below.
								mMainHandler.sendEmptyMessage(90); 
								return;
							}
						} catch (JSONException e) { }
					}
					// phase 1
					mCurrentPhase = 1;
					mMainHandler.sendEmptyMessage(mCurrentPhase);
				}
			});
			String q = "v=20120801&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
			h.tHttpGetRequestSSL("https://api.foursquare.com/v2/venues/"+currentID, q);
		}
		else {
			// phase 1
			mCurrentPhase = 1;
			mMainHandler.sendEmptyMessage(mCurrentPhase);
		}
	}

	//Phase 1 - Locate Nearby Places
	private void doPhase1() {
		// Clearing the id makes handleAction key 2 refuse to launch until a venue is picked again.
		currentName = "";
		currentID = "";
		System.out.println("Tag: "+mTagDetail.ID+" "+mTagDetail.title);
		System.out.println("Searching for: "+mTagDetail.lat + "," + mTagDetail.lon);
		HttpRequester h = new HttpRequester();
		h.setHTTPResultListener(new OnHTTPResultListener() {
			public void OnHTTPResult(int resultCode, String resultString) {
				if (resultCode == 200) {
					try {
						JSONObject json = new JSONObject(resultString);
						
						int code = json.getJSONObject("meta").getInt("code");
						if (code != 200)
						{
							// Some sort of error
							mMainHandler.sendEmptyMessage(92); // NO Venues
							return;
						}
						// An empty venues array is handled like an error and leads to the
						// no-places layout.
						JSONArray items = json.getJSONObject("response").getJSONArray("venues");
						System.out.println("Results: "+items.length());
						if (items.length() > 0) {
							// processPlaces fills mPlaceListItems before 91 is queued, so
							// displayVenues builds its adapter over the new rows.
							processPlaces(items);
							mMainHandler.sendEmptyMessage(91); // choose venue
							return;
						}						
					} catch (JSONException e) { }
				}
				mMainHandler.sendEmptyMessage(92); // NO Venues
			}
		});
		// Searches a 2000-metre radius around the tag's coordinates, for example
		// ll=51.5,-0.12&radius=2000.
		String q = "ll="+mTagDetail.lat + "," + mTagDetail.lon+"&radius=2000&v=20120801&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
		h.tHttpGetRequestSSL("https://api.foursquare.com/v2/venues/search", q);
	}

	//Phase 2 - Selected a Venue
	private void doPhase2() {
		// Share the story from the selected foursquare place
		mMainHandler.sendEmptyMessage(96);
		
		// currentID was set from the tapped row by the list click listener in displayVenues before
		// this runs.
		HttpRequester h = new HttpRequester();
		h.setHTTPResultListener(new OnHTTPResultListener() {
			public void OnHTTPResult(int resultCode, String resultString) {
				// 97 is sent as soon as any result arrives, pairing with the 96 sent when this
				// phase started.
				mMainHandler.sendEmptyMessage(97);
				if (resultCode == 200) {
					try {
						JSONObject json = new JSONObject(resultString);
						int code = json.getJSONObject("meta").getInt("code");
						if (code != 200)
						{
							// Some sort of error
							mCurrentPhase = 1;
							mMainHandler.sendEmptyMessage(mCurrentPhase);							
							return;
						}
						JSONObject response = json.getJSONObject("response");
						currentVenue = response.getJSONObject("venue");
						currentName = currentVenue.getString("name");
						if (currentName.length() > 0) {
							// For a picked venue, the message names the venue rather than the tag,
							// and the tip link is a fixed redirect address.
							currentTip = "Exploring stories around '"+currentName+"' in Storyscape!";
							currentURL = "http://www.storyscape.example/service/qr/redir1";
							currentAllowedLength = 140;
							mMainHandler.sendEmptyMessage(90); 
							return;
						}
					} catch (JSONException e) { }
				}
				// Any failure reruns phase 1, which repeats the search and returns the user to the
				// list.
				mCurrentPhase = 1;
				mMainHandler.sendEmptyMessage(mCurrentPhase);							
			}
		});
		String q = "v=20120801&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
		h.tHttpGetRequestSSL("https://api.foursquare.com/v2/venues/"+currentID, q);
	}
	
	/**
	 * Shown when the search fails or finds nothing; it replaces the panel with the empty-result
	 * layout and blanks its title.
	 */
	private void noPlaces() {
		mMainHandler.sendEmptyMessage(97);
		// When mMainLayout is null, only the 97 trigger is sent.
		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			mLayoutInflater.inflate(R.layout.activity_detail_foursquare_02, mMainLayout);
			TextView tv = (TextView) mMainLayout.findViewById(R.id.main_title);
			tv.setText("");
		}
	}
	
	/**
	 * Rebuilds the panel from the venue layout using the current name, tip and id, wires its
	 * buttons, and loads the venue's web page with a progress indicator.
	 */
	private void displayVenue() {
		mMainHandler.sendEmptyMessage(97);
		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			mLayoutInflater.inflate(R.layout.activity_detail_foursquare_01, mMainLayout);
			TextView tv = (TextView) mMainLayout.findViewById(R.id.main_title);
			tv.setText(currentName);
			CustomEditText et = (CustomEditText) mMainLayout.findViewById(R.id.post_text);
			et.setText(currentTip);
	        // The watcher is attached after setText, so the prefilled tip does not fire it; that
	        // is why the counter is set by hand a few lines below.
	        et.addTextChangedListener(mTextEditorWatcher);
			InputFilter[] FilterArray = new InputFilter[1];
	        // The length filter stops further typing once the text reaches currentAllowedLength
	        // characters.
	        FilterArray[0] = new InputFilter.LengthFilter(currentAllowedLength);
	        et.setFilters(FilterArray);
			TextView tv1 = (TextView) mMainLayout.findViewById(R.id.post_count);
			// Remaining characters: for a 60-character tip, 140 - 60 shows 80.
			tv1.setText(String.valueOf(currentAllowedLength - et.getText().toString().length()));
			ImageView iv = (ImageView) mMainLayout.findViewById(R.id.btn_nearbyplaces);
			// The nearby-places button leaves this venue and reruns the search, queuing 96 before
			// phase 1 just as handleAction key 1 does.
			iv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mCurrentPhase = 1; 
					mMainHandler.sendEmptyMessage(96); // searching  
					mMainHandler.sendEmptyMessage(mCurrentPhase);
				}
			});
			mMainLayout.findViewById(R.id.btn_doaction).setOnClickListener(this);
			mMainLayout.findViewById(R.id.btn_doaction2).setOnClickListener(this);
			mMainLayout.findViewById(R.id.btn_post_close).setOnClickListener(this);
			mMainLayout.findViewById(R.id.btn_checkin).setOnClickListener(this);
			mMainLayout.findViewById(R.id.btn_leavetip).setOnClickListener(this);
				
			CustomWebView cwv = (CustomWebView) mMainLayout.findViewById(R.id.WebViewControl);
			// Message id 100 reports load progress, with extra read as a percentage.
			cwv.setARWebViewMessageListener(new OnARWebViewMessageListener() {
				public void OnARWebViewMessage(int messageId, int extra) {
					switch (messageId) {
					case 100:
						try {
							// At 100 the progress view is hidden; any lower value shows it again
							// and updates both the text and the bar.
							if (extra == 100) {
								mMainLayout.findViewById(R.id.WVProgressView).setVisibility(View.GONE);								
							}
							else {
								if (mMainLayout.findViewById(R.id.WVProgressView).getVisibility() == View.GONE) {
									mMainLayout.findViewById(R.id.WVProgressView).setVisibility(View.VISIBLE);
								}
								TextView tv = (TextView) mMainLayout.findViewById(R.id.WVProgressText);
								tv.setText("Loading: " + String.valueOf(extra) + "%");								
								// The bar width scales a full width of 294 by the percentage:
								// extra 50 gives (int)(294 * 0.5) = 147. RadioGroup.LayoutParams
								// is a subclass of LinearLayout.LayoutParams.
								mMainLayout.findViewById(R.id.WVProgressBar).setLayoutParams(
									new RadioGroup.LayoutParams((int)(294.0 * (extra / 100.0)), LinearLayout.LayoutParams.MATCH_PARENT));
							}
						} catch (Exception e) {
						}
						break;
					}
				}
			});
			cwv.loadUrl("https://foursquare.com/v/"+currentID);
		}
	}
	
	/**
	 * Replaces the panel with the list layout, hides its default panel, and binds a new
	 * PlaceAdapter over mPlaceListItems.
	 */
	private void displayVenues() {
		mMainHandler.sendEmptyMessage(97);
		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			mLayoutInflater.inflate(R.layout.activity_detail_foursquare_03, mMainLayout);
			mPlaceListView = (ListView) mMainLayout.findViewById(R.id.main_list);
			mMainLayout.findViewById(R.id.default_panel).setVisibility(View.GONE);
			mMainLayout.findViewById(R.id.main_list).setVisibility(View.VISIBLE);
			TextView tv = (TextView) mMainLayout.findViewById(R.id.main_title);
			tv.setText("Nearby Foursquare Places");
			
			PlaceAdapter mPlaceAdapter = new PlaceAdapter(mContext, R.layout.activity_detail_foursquare_03_row, mPlaceListItems);
			mPlaceListView.setAdapter(mPlaceAdapter);
			mPlaceAdapter.notifyDataSetChanged();
			
			mPlaceListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The venue id is read back from the ViewHolder that getView stored as the
					// row's tag; phase 2 then fetches that venue.
					ViewHolder vh = (ViewHolder) v.getTag();
					currentID = vh.id;
					mCurrentPhase = 2;
					mMainHandler.sendEmptyMessage(mCurrentPhase);
				}
			});
		}
	}
	
	/**
	 * optString yields an empty string for a missing id, name or address. getJSONObject throws for
	 * a missing location object or an empty categories array, and because add comes last, the
	 * catch drops only that one entry.
	 */
	private void processPlaces(JSONArray places) {
		mPlaceListItems.clear();
		for (int x = 0; x < places.length(); x++){
			try {
				JSONObject response = places.getJSONObject(x);
				PlaceListObject place = new PlaceListObject();
				place.id = response.optString("id");
				place.name = response.optString("name");
				place.address = response.getJSONObject("location").optString("address");
				JSONArray categories = response.optJSONArray("categories");
				if (categories != null) {
					JSONObject icon = categories.getJSONObject(0).getJSONObject("icon");
					// The icon URL joins the prefix, a size segment and the suffix: prefix "a/"
					// and suffix ".png" give "a/bg_44.png".
					place.image = icon.getString("prefix") + "bg_44" + icon.getString("suffix");
				}
				mPlaceListItems.add(place);
			} catch (JSONException e) { }
		}
	}
	
	/**
	 * Returns true when the stored credentials contain field1, the token that doCheckin and
	 * doLeaveTip send. Otherwise it replaces the whole panel with a connect prompt built in code
	 * and returns false, so the caller skips the post.
	 */
	private Boolean foursquareCheck() {
		CredentialsDataSource cds = new CredentialsDataSource(mContext);
		cds.open();
		HashMap<String, String> hm = cds.getService("foursquare");
		cds.close();
		
		if (!hm.containsKey("field1")) {
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// This one LayoutParams object, with top and bottom margins of 20, is shared by all
			// three children.
			lp.setMargins(0, 20, 0, 20);
	
			mMainLayout.removeAllViews();
			LinearLayout ll = new LinearLayout(mContext);
			ll.setGravity(Gravity.CENTER_VERTICAL);
			ll.setLayoutParams(
					new RadioGroup.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			ll.setBackgroundColor(0xFF262626);
			ll.setOrientation(LinearLayout.VERTICAL);
			
			TextView tv = new TextView(mContext);
			tv.setText("Connect to check out nearby Foursquare content, check in and leave tips.");
			// Text size scales with ConfigClass.screenScale and is truncated to an int: 16 * 1.5 =
			// 24.
			tv.setTextSize((int) (16 * ConfigClass.screenScale));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setLayoutParams(lp);
			ll.addView(tv);
	
			ImageView iv = new ImageView(mContext);
			iv.setLayoutParams(lp);
			iv.setImageResource(R.drawable.connect_foursquare);
			// Tapping the image opens ActivityConnectFoursquare with action "connect"; NEW_TASK is
			// required when mContext is not an Activity.
			iv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent sendIntent = new Intent(mContext, ActivityConnectFoursquare.class);
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendIntent.putExtra("action", "connect");
					mContext.startActivity(sendIntent);
				}
			});
			ll.addView(iv);
	
			TextView tv1 = new TextView(mContext);
			tv1.setText("(We'll never post without your permission)");
			tv1.setTextSize((int) (12 * ConfigClass.screenScale));
			tv1.setTypeface(null, Typeface.NORMAL);
			tv1.setGravity(Gravity.CENTER_HORIZONTAL);
			tv1.setLayoutParams(lp);
			ll.addView(tv1);
			mMainLayout.addView(ll);
			return false;
		}
		return true;
	}
	
	  
	 /**
	  * Carries the venue id on each row view so the list click listener can recover it.
	  */
	 private class ViewHolder
	 {
	 public String id;
	 }

	 /**
	  * Binds PlaceListObject rows to the row layout; items is the same list the adapter was built
	  * with.
	  */
	 private class PlaceAdapter extends ArrayAdapter<PlaceListObject> {
	
		 private ArrayList<PlaceListObject> items;
	
		 public PlaceAdapter(Context context, int textViewResourceId, ArrayList<PlaceListObject> items) {
			 super(context, textViewResourceId, items);
			 this.items = items;
		 }
	
		 public View getView(int position, View convertView, ViewGroup parent) {
			 View v = convertView;
			 // A recycled row view is reused; a new row is inflated only when convertView is null.
			 if (v == null) {
				 v = mLayoutInflater.inflate(R.layout.activity_detail_foursquare_03_row, null);
			 }
			 PlaceListObject o = items.get(position);
			 if (o != null) {
				 TextView tv = (TextView) v.findViewById(R.id.listrow_name);
				 tv.setText(o.name);
				 TextView tv1 = (TextView) v.findViewById(R.id.listrow_addr);
				 tv1.setText(o.address);
	        	 if (o.image.length() > 0) {
		        	 ImageView iv = (ImageView) v.findViewById(R.id.listrow_image);
		        	 // The image is cleared before loading so a recycled row does not keep another
		        	 // venue's icon; an empty image string simply leaves the row blank.
		        	 iv.setImageBitmap(null);
		        	 System.gc();
		        	 iv.setImageBitmap(mMediaManager.loadImageURLNoID(o.image, iv));
	        	 } else {
		        	 ((ImageView) v.findViewById(R.id.listrow_image)).setImageBitmap(null);
	        	 }
	        	 // When the item is non-null, a fresh holder is set on each bind, so a recycled
	        	 // row reports the id of the venue it now shows.
	        	 ViewHolder vh = new ViewHolder();
	        	 vh.id = o.id;
	        	 v.setTag(vh);
			 }
			 return v;
		 }
	 }
	  
	 /**
	  * One search result. The fields default to empty strings, and image stays empty when the
	  * venue has no categories.
	  */
	 private class PlaceListObject
	 {
		 public String id = "";
		 public String name = "";
		 public String address = "";
		 public String image = "";
	 }

	 @Override
	 public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_post_close:
			mMainLayout.findViewById(R.id.doaction_layout).setVisibility(View.VISIBLE);
			mMainLayout.findViewById(R.id.checkin_layout).setVisibility(View.GONE);
			break;
		case R.id.btn_checkin:
			doCheckin();
			break;
		case R.id.btn_leavetip:
			doLeaveTip();
			break;
		case R.id.btn_doaction:
		case R.id.btn_doaction2:
			mMainLayout.findViewById(R.id.doaction_layout).setVisibility(View.GONE);
			mMainLayout.findViewById(R.id.checkin_layout).setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Posts a check-in at currentID, using the edited text as the shout. Credentials are read here
	 * for the token, and foursquareCheck reads them again to decide whether to continue.
	 */
	private void doCheckin() {
		CredentialsDataSource ds = new CredentialsDataSource(mContext);
		ds.open();
		HashMap<String, String> hm = ds.getService("foursquare");
		ds.close();		
		if (foursquareCheck()) {
			// 80 closes the check-in panel before the request is sent.
			mMainHandler.sendEmptyMessage(80);
			String token = hm.get("field1");
	
			HttpRequester hr = new HttpRequester();
			hr.setHTTPResultListener(new OnHTTPResultListener() {
				public void OnHTTPResult(int resultCode, String resultString) {
					Message msg = new Message();
					msg.what = 95;
					messageDef md = new messageDef();
					// 97 is sent for every result, matching the 96 sent just before the request.
					mMainHandler.sendEmptyMessage(97);
					if (resultCode == 200 ) {
						try {
							JSONObject json = new JSONObject(resultString);
							JSONObject meta = json.getJSONObject("meta");
							int code = meta.getInt("code");
							if (code == 200) {
								md.value1 = "Check In";
								md.value2 = "Nice! You're checked in at "+currentName+".";
								msg.obj = md;
								mMainHandler.sendMessage(msg);
								return;
							}
						} catch (JSONException e) { }
					}
					md.value1 = "Check In";
					md.value2 = "An unknown error has occured. Please try again shortly.";
					msg.obj = md;
					mMainHandler.sendMessage(msg);
				}
			});
			mMainHandler.sendEmptyMessage(96);
			CustomEditText et = (CustomEditText) mMainLayout.findViewById(R.id.post_text);
			// The shout is URL-encoded so that spaces and ampersands in the user's text do not
			// break the form body.
			String q = "v=20120801&oauth_token="+token + "&venueId=" + currentID+"&shout="+URLEncoder.encode(et.getText().toString())+"&broadcast=public";
			hr.tHttpPostRequestSSL("https://api.foursquare.com/v2/checkins/add", q);
	    }
	}

	/**
	 * Works like doCheckin but posts a tip, with currentURL attached.
	 */
	private void doLeaveTip() {
		CredentialsDataSource ds = new CredentialsDataSource(mContext);
		ds.open();
		HashMap<String, String> hm = ds.getService("foursquare");
		ds.close();		
		if (foursquareCheck()) {
			mMainHandler.sendEmptyMessage(80);
			String token = hm.get("field1");
	
			HttpRequester hr = new HttpRequester();
			hr.setHTTPResultListener(new OnHTTPResultListener() {
				public void OnHTTPResult(int resultCode, String resultString) {
					Message msg = new Message();
					msg.what = 95;
					messageDef md = new messageDef();
					mMainHandler.sendEmptyMessage(97);
					// A 400 response is parsed as well, because its body can carry meta.errorType
					// and errorDetail; errorDetail is shown as it stands when errorType is
					// "other".
					if (resultCode == 200 || resultCode == 400) {
						try {
							JSONObject json = new JSONObject(resultString);
							JSONObject meta = json.getJSONObject("meta");
							int code = meta.getInt("code");
							if (code == 200) {
								// 81 reloads the venue page so the new tip can appear.
								mMainHandler.sendEmptyMessage(81);
								md.value1 = "Left Tip";
								md.value2 = "Nice! You left a great tip at "+currentName+".";
								msg.obj = md;
								mMainHandler.sendMessage(msg);
								return;
							}
							if (meta.optString("errorType").length() > 0 && meta.optString("errorType").equals("other")) {
								md.value1 = "Tip Error";
								md.value2 = meta.optString("errorDetail");
								msg.obj = md;
								mMainHandler.sendMessage(msg);
								return;
							}
						} catch (JSONException e) { }
					}
					md.value1 = "Tip Error";
					md.value2 = "An unknown error has occured submitting your tip. Please try again shortly.";
					msg.obj = md;
					mMainHandler.sendMessage(msg);
				}				
			});

			mMainHandler.sendEmptyMessage(96);
			CustomEditText et = (CustomEditText) mMainLayout.findViewById(R.id.post_text);
			String q = "v=20120801&oauth_token="+token + "&venueId=" + currentID+"&text="+URLEncoder.encode(et.getText().toString())+"&url="+URLEncoder.encode(currentURL);
			hr.tHttpPostRequestSSL("https://api.foursquare.com/v2/tips/add", q);
		}
	}

	/**
	 * Keeps the remaining-character counter in step with each edit, using the same formula as
	 * displayVenue: with the limit at 140, a 100-character message shows 40. It re-reads the text
	 * field rather than using s.
	 */
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
			TextView tv = (TextView) mMainLayout.findViewById(R.id.post_count);
			CustomEditText et = (CustomEditText) mMainLayout.findViewById(R.id.post_text);
			tv.setText(String.valueOf(currentAllowedLength - et.getText().toString().length()));
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /////////////////////////////////////////////////////////////////////
    // onResume()
    /////////////////////////////////////////////////////////////////////
	public void onResume() {
		// Re-posts the current phase, so resuming reruns that step from the start; phase 2, for
		// example, fetches the selected venue again, and the constructor relies on this to start
		// phase 0.
		mMainHandler.sendEmptyMessage(mCurrentPhase);
	}
}
