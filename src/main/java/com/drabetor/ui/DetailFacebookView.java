/*
 * Shows Facebook content for a tag inside the detail panel: either the tag's own Facebook page in
 * a web view, or a list of places near the tag fetched from the Graph search endpoint. Control
 * runs through mMainHandler: onResume checks the stored session and then posts the current phase
 * number. Phase 0 shows the tag's page if one is configured and otherwise falls into phase 1,
 * whose search posts 92 for the list or 90 for an empty screen. Picking a place stores its URL and
 * name and posts 91 to open it. Codes 95 to 97 are handed on to the base view through
 * OnActionTrigger.
 */
package com.drabetor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.drabetor.tagwhat.ActivityConnectFacebook;
import com.drabetor.tagwhat.ConfigClass;
import com.drabetor.tagwhat.R;
import com.drabetor.tagwhat.TagDetail;
import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.GeoUtils;
import com.drabetor.utils.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailFacebookView extends DetailBaseView {
	/**
	 * Session object used only by facehookCheck to hold the stored token and expiry and to test
	 * whether the session is valid.
	 */
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private TagDetail mTagDetail = null;
	/**
	 * Phase posted by onResume: 0 tries the tag's own page first, 1 goes straight to the nearby
	 * search. Action 1 and the nearby button set it to 1, so a later resume repeats the search; an
	 * invalid session resets it to 0.
	 */
	private int mCurrentPhase = 0;
	/**
	 * currentURL and currentName are set by doPhase0 or a list click and read by displayPage; both
	 * phases empty them first.
	 */
	private String currentURL = "";
	private String currentID = "";
	private String currentName = "";
	/**
	 * Viewer position, used only for each place's dist; the search itself is centred on the tag's
	 * coordinates.
	 */
	private double mOurLat = 0;
	private double mOurLon = 0;
	ListView mPlaceListView = null;
	/**
	 * Backing list shared with PlaceAdapter; the search callback clears and refills it before
	 * posting 92.
	 */
	private ArrayList<PlaceListObject> mPlaceListItems = null;
	
	private class PlaceListObject {
        public String id = "";
        public String name = "";
        public String address = "";
        public double lat = 0.0;
        public double lon = 0.0;
        public int dist = 0;
	}

	/**
	 * Adapter that renders each place as a name row and an address row.
	 */
	private class PlaceAdapter extends ArrayAdapter<PlaceListObject> {
		private ArrayList<PlaceListObject> items;

		public PlaceAdapter(Context context, int textViewResourceId,
				ArrayList<PlaceListObject> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates a new one otherwise.
			View v = convertView;
			if (v == null) {
				v = mLayoutInflater.inflate(R.layout.activity_detail_facebook_01_row,
						null);
			}
			PlaceListObject o = items.get(position);
			if (o != null) {
				TextView tv = (TextView) v.findViewById(R.id.listrow_name);
				tv.setText(o.name);
				TextView tv1 = (TextView) v.findViewById(R.id.listrow_addr);
				tv1.setText(o.address);
				// The row carries its place so the click listener in displayNearby can read it
				// straight from the clicked view.
				v.setTag(o);
			}
			return v;
		}
	}

	public DetailFacebookView(Context context, LinearLayout mainLayout,LinearLayout notifyView, 
			String tag_url, TagDetail tagDetail, double lat,
			double lon, Boolean fixed, Boolean featured) {
		// The list is created before onResume runs, because a phase 1 result clears and fills it.
		super(context, mainLayout, notifyView);
		mTagDetail = tagDetail;
		mOurLat = lat;
		mOurLon = lon;
		mCurrentPhase = 0;
		mPlaceListItems = new ArrayList<PlaceListObject>();
		onResume();
	}

	public void openActions(){
		// Keys 1 to 3 are the codes handleAction switches on; the LinkedHashMap keeps the menu in
		// insertion order.
		LinkedHashMap<Integer,actionDef> actions = new LinkedHashMap<Integer, actionDef>();
		actions.put(1, new actionDef(R.drawable.action_loc, "View Nearby Places"));
		actions.put(2,new actionDef(R.drawable.action_app, "Launch Facebook App"));
		actions.put(3,new actionDef(R.drawable.action_flag, "Flag"));
		buildActions("Facebook Actions", actions);
	}
	
	protected void handleAction(int action) {
		switch(action){
			case 1:
				mCurrentPhase = 1;
				// 96 is queued before the phase message, so the base view's notification is
				// handled before the search starts.
				mMainHandler.sendEmptyMessage(96);
				mMainHandler.sendEmptyMessage(mCurrentPhase);
				break;
			case 2: 
				try {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Opens the Facebook app's login screen by explicit class name; if that
					// activity cannot be started, the exception becomes a 95 message with a title
					// and body.
					intent.setClassName("com.facebook.katana", "com.facebook.katana.LoginActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 95;
					messageDef md = new messageDef();
					md.value1 = "App Not Found";
					md.value2 = "The Facebook App does not appear to be installed.";
					msg.obj = md;
					mMainHandler.sendMessage(msg);
				}					
				break;
			case 3: 
				OnActionTrigger(5, "", "");
				break;	
		}
	}	
	
	// 0/1: load phases, 90-92: screens, 95-97: notifications to the base view
	Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every step and screen change is a message on this handler, so the steps run one
			// after another in the order they were sent.
			switch (msg.what) {
				case 95:
					// Only code 95 carries a payload: a messageDef whose two strings go on to the
					// base view.
					messageDef md = (messageDef)msg.obj;
					OnActionTrigger(95, md.value1, md.value2);
					break;
				case 96:
					OnActionTrigger(96, "", "");
					break;
				case 97:
					OnActionTrigger(97, "", "");
					break;	
				case 0: doPhase0(); break;
				case 1: doPhase1(); break;
				case 90: noPages(); break;
				case 91: displayPage(); break;
				case 92: displayNearby(); break;
			}
		}
	};
	private void doPhase0(){
		mMainHandler.sendEmptyMessage(96);
		currentURL = "";
		currentName = "";
		currentID = "";
		try {
			// The page URL and name come from service "1", each stored as an object holding
			// value_1. A JSONException leaves the fields empty, which sends control on to the
			// nearby search.
			if ((mTagDetail.services != null) && (mTagDetail.services.has("1"))) {
				JSONObject service = mTagDetail.services.getJSONObject("1");
				if (service.has("pageurl")) {
					currentURL = service.getJSONObject("pageurl").getString("value_1");
				}
				if (service.has("name")) {
					currentName = service.getJSONObject("name").getString("value_1");
				}
			}
		} catch (JSONException e) {}
		if (currentURL.length() > 0) {
			// Any non-empty URL shows the page at once; with no URL the phase becomes 1 and the
			// search runs instead.
			mMainHandler.sendEmptyMessage(91);
		} else {
			mCurrentPhase = 1;
			mMainHandler.sendEmptyMessage(mCurrentPhase);
		}
	}
	private void doPhase1(){
		currentURL = "";
		currentName = "";
		currentID = "";
		CredentialsDataSource cds = new CredentialsDataSource(mContext);
		cds.open();
		// The access token is the "facebook" credential's field1.
		HashMap<String, String>credentials = cds.getService("facebook");
		cds.close();
		String accessToken = null;
		if (credentials.containsKey("field1")) {
			accessToken = credentials.get("field1");
		}
		// Searches for places within 6400 metres of the tag and asks for at most 20 results.
		String query = "type=place&center="+String.valueOf(mTagDetail.lat)+","+String.valueOf(mTagDetail.lon)+"&distance=6400&limit=20&access_token="+accessToken;
		
		HttpRequester requester = new HttpRequester();
		requester.setHTTPResultListener(new HttpRequester.OnHTTPResultListener() {
			@Override
			public void OnHTTPResult(int resultCode, String resultString) {
				// A non-200 result, an empty data array or any parse error ends at message 90.
				// Only a non-empty list returns early after posting 92. An entry missing id, name
				// or location throws, which stops the loop and also ends at 90.
				if (resultCode == 200) {
					mPlaceListItems.clear();
					try {
						JSONObject result = new JSONObject(resultString);
						JSONArray data = result.getJSONArray("data");
						if (data.length() > 0) {
							for (int x=0; x<data.length(); x++) {
								PlaceListObject plo = new PlaceListObject();
								JSONObject response = data.getJSONObject(x);
								plo.id = response.getString("id");
								plo.name = response.getString("name");
								JSONObject loc = response.getJSONObject("location");
								plo.lat = loc.getDouble("latitude");
								plo.lon = loc.getDouble("longitude");
								// Distance from the viewer in whole metres, truncated: 1.2345 km
								// gives 1234.
								plo.dist = (int)(GeoUtils.distanceKm(mOurLat, mOurLon, plo.lat, plo.lon) * 1000.0);
								String street = loc.optString("street");
								String city = loc.optString("city");
								String state = loc.optString("state");
								String zip = loc.optString("zip");
								// Joins the non-empty parts with ", " so missing parts leave no
								// stray commas; optString gives "" for absent keys. With no
								// street, city "Springfield" and zip "12345", the address is
								// "Springfield, 12345".
								plo.address = street;
								if (city.length()>0) {
									if (plo.address.length()>0) {
										plo.address += ", "+city;
									} else {
										plo.address = city;
									}
								}
								if (state.length()>0) {
									if (plo.address.length()>0) {
										plo.address += ", "+state;
									} else {
										plo.address = state;
									}
								}
								if (zip.length()>0) {
									if (plo.address.length()>0) {
										plo.address += ", "+zip;
									} else {
										plo.address = zip;
									}
								}
								mPlaceListItems.add(plo);
							}
							mMainHandler.sendEmptyMessage(92);
							return;
						}
					} catch (Exception e) {e.printStackTrace();}
				}
				mMainHandler.sendEmptyMessage(90);
			}			
		});
		requester.tHttpGetRequestSSL("https://graph.facebook.com/v2.2/search", query);
	}	
	private void displayNearby() {
		// Each screen sends 97 to the base view before it replaces the layout.
		mMainHandler.sendEmptyMessage(97);
		// With no main layout nothing is drawn, but the message has still been sent.
		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			mLayoutInflater.inflate(R.layout.activity_detail_facebook_01, mMainLayout);
			mPlaceListView = (ListView) mMainLayout.findViewById(R.id.main_list);
			mMainLayout.findViewById(R.id.default_panel).setVisibility(View.GONE);
			mMainLayout.findViewById(R.id.main_list).setVisibility(View.VISIBLE);
			TextView tv = (TextView) mMainLayout.findViewById(R.id.main_title);
			tv.setText("Nearby Facebook Places");
			// A fresh adapter is built over the shared list each time the list screen is shown.
			PlaceAdapter mPlaceAdapter = new PlaceAdapter(mContext, R.layout.activity_detail_facebook_01_row, mPlaceListItems);
			mPlaceListView.setAdapter(mPlaceAdapter);
			mPlaceAdapter.notifyDataSetChanged();						
			mPlaceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
					// The place is read from the row's tag, set in getView. Its id forms the page
					// URL, and 91 then loads that page in displayPage.
					PlaceListObject o = (PlaceListObject)v.getTag();
					currentID = o.id;
					currentURL = "http://www.facebook.com/"+o.id;
					currentName = o.name;
					mMainHandler.sendEmptyMessage(91);
				}
			});
		}		
	}
	private void displayPage() {
		mMainHandler.sendEmptyMessage(97);
		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			mLayoutInflater.inflate(R.layout.activity_detail_facebook_02, mMainLayout);
			TextView tv = (TextView) mMainLayout.findViewById(R.id.main_title);
			tv.setText(currentName);
			
			ImageView iv = (ImageView)mMainLayout.findViewById(R.id.btn_nearbyplaces);
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Same path as action 1: notify the base view, then rerun the nearby search.
					mCurrentPhase = 1;
					mMainHandler.sendEmptyMessage(96);
					mMainHandler.sendEmptyMessage(mCurrentPhase);
				}
			});
			
			CustomWebView cwv = (CustomWebView)mMainLayout.findViewById(R.id.WebViewControl);
            cwv.setARWebViewMessageListener(new CustomWebView.OnARWebViewMessageListener() {
			    public void OnARWebViewMessage(int messageId, int extra) {
			        // Message 100 reports load progress, with extra as a percentage. At 100 the
			        // progress view is hidden; below that it is shown with text, and the bar width
			        // scales to 294 px, so 50 gives 147.
			        switch (messageId) {
			          case 100:
			        	  try {
			        		  if (extra == 100) {
			        			  mMainLayout.findViewById(R.id.WVProgressView).setVisibility(View.GONE);
			        		  } else {
			        			  if (mMainLayout.findViewById(R.id.WVProgressView).getVisibility() == View.GONE) {
			        				  mMainLayout.findViewById(R.id.WVProgressView).setVisibility(View.VISIBLE);
			        			  }
			        			  TextView tv = (TextView)mMainLayout.findViewById(R.id.WVProgressText);
			        			  tv.setText("Loading: " + String.valueOf(extra)+"%");
			        			  mMainLayout.findViewById(R.id.WVProgressBar).setLayoutParams(
				                        new RadioGroup.LayoutParams((int)(294f * (extra / 100.0)), RadioGroup.LayoutParams.MATCH_PARENT));
			        		  }
			        	  } catch (Exception e) {}
			        	  break;
			        }
			    }
            });			
			cwv.loadUrl(currentURL);			
		}
	}
	private void noPages() {
		// The empty result reuses the list layout with a blank title and attaches no adapter.
		mMainHandler.sendEmptyMessage(97);
		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			mLayoutInflater.inflate(R.layout.activity_detail_facebook_01, mMainLayout);
			TextView tv = (TextView) mMainLayout.findViewById(R.id.main_title);
			tv.setText("");
		}		
	}
	
	public Boolean checkForFacebookError(String response) {
		return true;
	}
	/**
	 * Returns true when the stored session is valid. Field1 holds the token and field2 the expiry,
	 * parsed as a long; a non-numeric field2 throws NumberFormatException.
	 */
	private Boolean facehookCheck() {
		Boolean result = true;
		CredentialsDataSource cds = new CredentialsDataSource(mContext);
		cds.open();
		HashMap<String, String> credentials = cds.getService("facebook");
		cds.close();
		String accessToken = null;
		long expireTime = 0;
		if (credentials.containsKey("field1")) {
			accessToken = credentials.get("field1");
		}
		if (credentials.containsKey("field2")) {
			expireTime = Long.parseLong(credentials.get("field2"));
		}		
		Log.i("TagwhatInfo","FBAToken: "+(accessToken != null ? "present" : "null"));
		if (accessToken != null) {
			facebook.setAccessToken(accessToken);
		}
		if (expireTime != 0) {
			facebook.setAccessExpires(expireTime);
		}
		// An extension is only attempted when both a token and an expiry are stored.
		if ((accessToken != null)&&(expireTime != 0)) {
			facebook.extendAccessTokenIfNeeded(mContext, null);
		}		
		if (!facebook.isSessionValid()) {
			// Resetting to phase 0 makes the next successful resume start from the tag's own page.
			mCurrentPhase = 0;
			result = false;
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 20, 0, 20);
			mMainLayout.removeAllViews();
			LinearLayout ll = new LinearLayout(mContext);
			ll.setGravity(Gravity.CENTER_VERTICAL);
			ll.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));
			ll.setBackgroundColor(0xFF262626);
			ll.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(mContext);
			tv.setText("Connect to check out nearby Facebook content.");
			// Text size scales with the screen factor: 16 at a scale of 1.5 becomes 24.
			tv.setTextSize((int) (16f * ConfigClass.screenScale));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setLayoutParams(lp);
			ll.addView(tv);
			ImageView iv = new ImageView(mContext);
			iv.setLayoutParams(lp);
			iv.setImageResource(R.drawable.connect_facebook);
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent sendIntent = new Intent(mContext, ActivityConnectFacebook.class);
					// NEW_TASK lets startActivity work when mContext is not an Activity.
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendIntent.putExtra("action", "connect");
					mContext.startActivity(sendIntent);
				}
			});
			ll.addView(iv);
			TextView tv1 = new TextView(mContext);
			tv1.setText("(We'll never post without your permission)");
			tv1.setTextSize((int) (12f * ConfigClass.screenScale));
			tv1.setTypeface(null, Typeface.NORMAL);
			tv1.setGravity(Gravity.CENTER_HORIZONTAL);
			tv1.setLayoutParams(lp);
			ll.addView(tv1);
			mMainLayout.addView(ll);
		}
		return result;
	}
	
	@Override
	public void onResume() {
		if (facehookCheck()) {
			mMainHandler.sendEmptyMessage(mCurrentPhase);
		}
	}
}
