/*
 * Lets the user choose the location the app uses: the live device position, or a fixed point set
 * by tapping the map, by a text search through the platform Geocoder, or by keeping the stored
 * fixed point. The chosen point lives in mLat/mLon with the mIsFixed flag, and the last real
 * position lives in mRealLat/mRealLon. MyOverlay.onLocationChanged either pins incoming fixes to
 * the fixed point or copies them into mLat/mLon. onResume loads this state from LocationMan, and
 * the set button writes it back before finishing.
 */
package com.drabetor.tagwhat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.drabetor.utils.LocationMan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityLocation extends MapActivity implements OnClickListener {
	private MapView mMapView;

	/**
	 * True while the point follows the device position; a tap or a search pick turns it off, and
	 * the location button toggles it.
	 */
	private boolean mAutoLocation = false;
	
	/**
	 * Drives satellite and street view together; ICONMapToggle flips it.
	 */
	private Boolean mapSatStatus = false;
	
	/**
	 * Chosen point in degrees; while not fixed it tracks each fix passed to
	 * MyOverlay.onLocationChanged.
	 */
	private double mLat = 0.0;
	private double mLon = 0.0;
	/**
	 * Last real device position; it is only updated by locations whose altitude is above zero, so
	 * the altitude -1 locations built in this class never overwrite it.
	 */
	private double mRealLat = 0.0;
	private double mRealLon = 0.0;
	/**
	 * Label saved with a fixed point; onResume resets it to empty and geocoding fills it.
	 */
	private String mName = "";
	/**
	 * When true, MyOverlay pins every fix to mLat/mLon instead of following the device.
	 */
	private Boolean mIsFixed = false;

	/**
	 * Any message delivered to this handler finishes the activity.
	 */
	Handler mMainHandler = new Handler() {
		public void handleMessage(Message msg) {
			finish();
		}
	};

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);

		mLocationMan = new LocationMan(this);
		
		mAddressSelectView = (LinearLayout) findViewById(R.id.AddressSelectView);
		// The match list and the name popup both start hidden; search and geocoding show them.
		mAddressSelectView.setVisibility(View.GONE);
		
		mAddressView = (LinearLayout) findViewById(R.id.AddressView);
		mAddressView.setVisibility(View.GONE);
		
		mAddressText = (TextView)findViewById(R.id.AddressText);
		mAddressText.setText("");
		
		mSearchText = (TextView)findViewById(R.id.text_search);
		// Tapping the search field clears its text before typing.
		mSearchText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchText.setText("");
			}
		});
		mSearchText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
		        // Only the keyboard's search action runs a search; the keyboard is hidden first,
		        // empty text is ignored, and a failed search clears the field.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	mSearchText.clearFocus();
		        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
		            if (mSearchText.getText().toString().length() > 0)
		            {
			            boolean r = getLocationsBySearch(mSearchText.getText().toString());
			            if (r == false)
			            {
			            	mSearchText.setText("");
			            }
		            }
					handled = true;
		        }
		        return handled;
			}
		});
		
		// main top buttons
		findViewById(R.id.btn_setloc).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.ICONMapToggle).setOnClickListener(this);
		// Toggles following the live position. Turning it on drops the fixed point, recenters at
		// zoom 12 on the last real position and feeds that position to the overlay with altitude
		// -1, so mRealLat/mRealLon stay untouched. Turning it off fixes the point at whatever
		// mLat/mLon the overlay last tracked.
		findViewById(R.id.btn_location).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mAutoLocation = !mAutoLocation;
				if (mAutoLocation == true)
				{
					mIsFixed = false;
					mMapViewController.setZoom(12);
					// Degrees become microdegrees for GeoPoint by multiplying by 1e6 and
					// truncating; for example 48.1372 gives 48137200.
					mMapViewController.animateTo(new GeoPoint((int)(mRealLat * 1e6),(int)(mRealLon * 1e6)));
					Location l = new Location("gps");
					l.setLatitude(mRealLat);
					l.setLongitude(mRealLon);
					l.setAltitude(-1);
					myOverlay.onLocationChanged(l);
					hideAddressPopup();
				}
				else
				{
					mIsFixed = true;
					hideAddressPopup();
				}
				mSearchText.setText("");
			}
		});
		
		mMapView = (MapView)findViewById(R.id.mapview);
        mMapView.setSatellite(mapSatStatus);
        mMapView.setStreetView(mapSatStatus);
        mMapViewController = mMapView.getController();
		mMapViewController.setZoom(15);
        // The map's zoom controls are moved into the layout's zoomview container.
        ZoomControls mZoom = (ZoomControls)mMapView.getZoomControls();
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.zoomview);
        linearLayout.addView(mZoom); 
        
		Resources res = getResources();
		BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.default_map_icon));
		// Default marker for MarkersOverlayClass, given bounds centered on its origin.
		bd.setBounds(-10, -10, 10, 10);
	  	
		markersOverlay = new MarkersOverlayClass(bd);
		myOverlay = new MyOverlay(this, mMapView);

        // Overlays draw in list order, so the position dot from myOverlay is drawn above the
        // markers.
        mMapView.getOverlays().add(markersOverlay);
        mMapView.getOverlays().add(myOverlay);
        mMapView.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		// Flips the map between satellite and plain view and swaps the button icon to match.
		case R.id.ICONMapToggle:
			if (mapSatStatus == true)
			{
				mapSatStatus = false;
				v.setBackgroundResource(R.drawable.maptyp_icon_01);
			}
			else
			{
				mapSatStatus = true;					
				v.setBackgroundResource(R.drawable.maptyp_icon_02);
			}
			mMapView.setStreetView(mapSatStatus);
	        mMapView.setSatellite(mapSatStatus);
			break;
		// Saves the result into LocationMan, storing the fixed point with its name when fixed and
		// otherwise clearing the fixed location. It then calls setLocationTimed(true) and closes.
		case R.id.btn_setloc:
			if (mIsFixed == true)
				mLocationMan.setFixedLocation(mLat, mLon, mName);
			else
				mLocationMan.clearFixedLocation();
			mLocationMan.setLocationTimed(true);
			finish();
			break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        // Back first closes an open match list and consumes the key; an open name popup is hidden,
        // but the key still goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (mAddressSelectView.getVisibility() == View.VISIBLE)
    		{
    			mAddressSelectView.setVisibility(View.GONE);
            	return true;
    		}
    		if (mAddressView.getVisibility() == View.VISIBLE)
    		{
    			hideAddressPopup();
    		}
        }
        return super.onKeyDown(keyCode, event);
	}

	/**
	 * Forward-geocodes the search text and asks for at most 10 matches. It returns true when there
	 * is at least one match. It returns false for no match, for any exception, or for a single
	 * match with no locality, admin area or country name, and the editor listener then clears the
	 * field.
	 */
	private boolean getLocationsBySearch(String searchstring)
    {
        try 
        {
            Geocoder coder = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> addresses = coder.getFromLocationName(searchstring, 10);
            if (addresses.size() > 0) 
            {
            	if (addresses.size() == 1)
            	{
                    String text = "";
                    // Label rule shared by all geocoding here: locality and admin area as
                    // "Locality, Area", else admin area alone, else country name.
                    if ((addresses.get(0).getLocality() != null) && (addresses.get(0).getAdminArea() != null))
                    {
                    	text = addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea();
                    }
                    else if (addresses.get(0).getAdminArea() != null)
                    {
                    	text = addresses.get(0).getAdminArea();
                    }
                    else if (addresses.get(0).getCountryName() != null)
                    {
                    	text = addresses.get(0).getCountryName();
                    }
                    else
                    {
                    	return false;
                    }
                    mName = text;
	            	mSearchText.setText(text);
	            	showAddressPopup(text);
	            	// A single match is applied at once: it becomes the fixed point, the overlay
	            	// moves there with altitude -1 so the real position is kept, and the map
	            	// centers on it at zoom 12.
	            	mAutoLocation = false;
        			mLat = addresses.get(0).getLatitude();
        			mLon = addresses.get(0).getLongitude();
					mIsFixed = true;
	    			Location l = new Location("gps");
	    			l.setLatitude(mLat);
	    			l.setLongitude(mLon);
	    			l.setAltitude(-1);
					myOverlay.onLocationChanged(l);
	    			mMapViewController.setZoom(12);
					mMapViewController.setCenter(new GeoPoint((int)(mLat * 1e6),(int)(mLon * 1e6)));
            	}
            	else
            	{
            		// Several matches fill three parallel arrays indexed alike, so a list position
            		// maps to its label, latitude and longitude.
            		search_items = new String[addresses.size()];
            		search_items_lats = new double[addresses.size()];
            		search_items_lons = new double[addresses.size()];
                    for (int x = 0; x < addresses.size(); x++)
                    {
                    	String text = "";
	                    if ((addresses.get(x).getLocality() != null) && (addresses.get(x).getAdminArea() != null))
	                    {
	                    	text = addresses.get(x).getLocality() + ", " + addresses.get(x).getAdminArea();
	                    }
	                    else if (addresses.get(x).getAdminArea() != null)
	                    {
	                    	text = addresses.get(x).getAdminArea();
	                    }
	                    else if (addresses.get(x).getCountryName() != null)
	                    {
	                    	text = addresses.get(x).getCountryName();
	                    }
	                    else
	                    {
	                    	// A match with no usable name still gets a row with a fixed
	                    	// placeholder label, unlike in the single-match path.
	                    	text = "Unkown";
	                    }
	                    search_items[x] = text;
	                    search_items_lats[x] = addresses.get(x).getLatitude();
	                    search_items_lons[x] = addresses.get(x).getLongitude();
                    }
        			ListView lv = (ListView)findViewById(R.id.AddressList);
        			lv.setAdapter(new ArrayAdapter<String>(this, R.layout.locations_row, R.id.LocationsListRow, search_items));
        			mAddressSelectView.setVisibility(View.VISIBLE);
        			lv.setOnItemClickListener(new OnItemClickListener() 
        			{  
        				// Picking a row hides the list and applies that match exactly as the
        				// single-match branch does.
        				public void onItemClick(AdapterView<?> adapter, View v, int position, long id) 
        				{
        					mAddressSelectView.setVisibility(View.GONE);
                        	mName = search_items[position];
                        	mSearchText.setText(mName);
                        	showAddressPopup(mName);
			            	mAutoLocation = false;
		        			mLat = search_items_lats[position];
		        			mLon = search_items_lons[position];
							mIsFixed = true;
			    			Location l = new Location("gps");
			    			l.setLatitude(mLat);
			    			l.setLongitude(mLon);
			    			l.setAltitude(-1);
							myOverlay.onLocationChanged(l);
			    			mMapViewController.setZoom(12);
							mMapViewController.setCenter(new GeoPoint((int)(mLat * 1e6),(int)(mLon * 1e6)));
        				}  
        			});  
        		}
            	return true;
            } 
            else 
            {
            	return false;
            }
        } 
        catch (Exception e) 
        {
        }
        return false;
    }

	/**
	 * Reverse geocodes one point for the popup label. With no address or no usable name the label
	 * is set to "Unknown" but no popup is shown; on an exception the popup is hidden and the
	 * label is "Unknown" too.
	 */
	private void geoLocateAddressPoint(double lat, double lon)
    {
        mName = "Unknown";
        try 
        {
            Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(lat, lon, 1);
            if (addresses.size() > 0) 
            {
            	String text = "";
                if ((addresses.get(0).getLocality() != null) && (addresses.get(0).getAdminArea() != null))
                {
                	text = addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea();
                }
                else if (addresses.get(0).getAdminArea() != null)
                {
                	text = addresses.get(0).getAdminArea();
                }
                else if (addresses.get(0).getCountryName() != null)
                {
                	text = addresses.get(0).getCountryName();
                }
                else
                {
                	mName = "Unknown";
                	return;
                }
                mName = text;
            	showAddressPopup(text);
            }
        } 
        catch (Exception e) 
        {
        	hideAddressPopup();
        }
    }
	
	/**
	 * The popup text is set before the popup is shown; hideAddressPopup clears it again.
	 */
	private void showAddressPopup(String text)
	{
		mAddressText.setText(text);
		mAddressView.setVisibility(View.VISIBLE);
	}

	private void hideAddressPopup()
	{
		mAddressView.setVisibility(View.GONE);
		mAddressText.setText("");
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
        // Location updates stop while paused and restart in onResume.
        myOverlay.disableMyLocation();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		hideAddressPopup();
		// Restores state from LocationMan: the chosen point comes from the false variant of
		// getLatitude/getLongitude and the real position from the true variant. Follow mode is set
		// to the opposite of the stored fixed flag.
		mLat = mLocationMan.getLatitude(false);
		mLon = mLocationMan.getLongitude(false);
		mName = "";
		mIsFixed = mLocationMan.isFixedLocation();

		mRealLat = mLocationMan.getLatitude(true);
		mRealLon = mLocationMan.getLongitude(true);
		
		if (mIsFixed == true)
		{
			mAutoLocation = false;
		}
		else
		{
			mAutoLocation = true;
		}
		
		// Centers the map on the chosen point and seeds the overlay with it before enabling
		// updates; altitude -1 keeps the seed from replacing mRealLat/mRealLon.
		mMapViewController.setZoom(12);
		mMapViewController.setCenter(new GeoPoint((int)(mLat * 1e6),(int)(mLon * 1e6)));
		Location l = new Location("gps");
		l.setLatitude(mLat);
		l.setLongitude(mLon);
		l.setAltitude(-1);
		myOverlay.onLocationChanged(l);
        myOverlay.enableMyLocation();
		// Only a fixed point gets a reverse-geocoded name popup.
		if (mIsFixed == true)
		{
        	geoLocateAddressPoint(mLat, mLon);
		}
	}
	
	/**
	 * Position overlay that either follows device fixes or pins them to the fixed point, and turns
	 * map taps into a fixed point.
	 */
	class MyOverlay extends MyLocationOverlay  
	{
    	public MyOverlay(Context context, MapView mapView) {
			super(context, mapView);
		}

		boolean haveGPSFix = false;
		
		Location curLocation;
		
		@Override
		protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) 
		{
			// bugged starts true, so this hand-drawn path runs. The superclass drawing is used
			// only while bugged is false, and any exception from it switches to this path for
			// good.
			if (bugged)
			{
		        // Paint, icon and points are created on the first draw and reused; the icon size
		        // is 20 pixels times ConfigClass.screenScale.
		        if (drawable == null)
	            {
		        	accuracyPaint = new Paint();
		        	accuracyPaint.setAntiAlias(true);
		        	accuracyPaint.setStrokeWidth(2.0f);
		        	drawable = mapView.getContext().getResources().getDrawable(R.drawable.icon_map_dot);
		        	size = (int)(20.0 * ConfigClass.screenScale);
		        	center = new Point();
		        	left = new Point();
	            }
		        
		        Projection projection = mapView.getProjection();
		        double latitude = lastFix.getLatitude();
		        double longitude = lastFix.getLongitude();
		        float accuracy = lastFix.getAccuracy();
		        
		        float[] result = new float[1];
		        
		        // The radius in pixels comes from the accuracy in meters. The meters per degree of
		        // longitude at this latitude turn the accuracy into a longitude offset, and both
		        // points are then projected to pixels. For example, 64 m at the equator's roughly
		        // 111,000 m per degree gives an offset of about 0.00058 degrees.
		        Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
		        float longitudeLineDistance = result[0];

		        GeoPoint leftGeo = new GeoPoint((int)(latitude * 1e6), (int)((longitude - accuracy / longitudeLineDistance) * 1e6));
		        projection.toPixels(leftGeo, left);
		        projection.toPixels(myLocation, center);
		        int radius = center.x - left.x;

		        // Draws an opaque outline, then a mostly transparent fill of the same circle, then
		        // the icon centered on the position.
		        accuracyPaint.setColor(0xff6666ff);
		        accuracyPaint.setStyle(Style.STROKE);
		        canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

		        accuracyPaint.setColor(0x186666ff);
		        accuracyPaint.setStyle(Style.FILL);
		        canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

		        drawable.setBounds(center.x - size / 2, center.y - size / 2, 
		        		center.x + size / 2, center.y + size / 2);
		        drawable.draw(canvas);
			}
			else
			{
				try
				{
					super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
				}
				catch (Exception e)
				{
					bugged = true;
				}
			}
		}

		private Point center;
		private Point left;
		private int size;
		private Drawable drawable = null;	
		private Paint accuracyPaint;
		private boolean bugged = true;

		@Override
		public void onAccuracyChanged(int sensor, int accuracy) {
			super.onAccuracyChanged(sensor, accuracy);
		}

		@Override
		public synchronized void onLocationChanged(Location location) 
		{
			// Only locations with altitude above zero count as real fixes; the -1 locations made
			// in this activity and the 0 set below are excluded.
			if (location.getAltitude() > 0)
			{
				mRealLat = location.getLatitude();
				mRealLon = location.getLongitude();
			}
			
			// When fixed, the incoming location is rewritten in place to the fixed point with
			// accuracy 64, so the dot and circle stay there. Otherwise the fix becomes the chosen
			// point.
			if (mIsFixed == true)
			{
				location.setLatitude(mLat);
				location.setLongitude(mLon);
				location.setAltitude(0);
				location.setAccuracy(64);
			}
			else
			{
				mLat = location.getLatitude();
				mLon = location.getLongitude();
			}
			
			super.onLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			super.onStatusChanged(provider, status, extras);
		}

		@Override
		public synchronized boolean runOnFirstFix(Runnable runnable) {
			return super.runOnFirstFix(runnable);
		}
		
		/**
		 * Any tap fixes the point at the tapped spot, converting microdegrees back to degrees. It
		 * calls the superclass onLocationChanged directly, skipping the override above, then
		 * reverse-geocodes a name and clears the search field.
		 */
		public boolean onTap(GeoPoint p, MapView map)
		{
        	if (mAutoLocation == true)
        	{
        		mAutoLocation = false;
        	}
			mLat = p.getLatitudeE6() / 1e6;
			mLon = p.getLongitudeE6() / 1e6;
			mIsFixed = true;
			Location l = new Location("gps");
			l.setLatitude(mLat);
			l.setLongitude(mLon);
			l.setAltitude(-1);
			super.onLocationChanged(l);
        	geoLocateAddressPoint(mLat, mLon);
        	mSearchText.setText("");
        	return true;
		}
	}
	
	/**
	 * Item overlay backed by overLayList; populate() must run after the list changes so the base
	 * class rereads size() and createItem().
	 */
	class MarkersOverlayClass extends ItemizedOverlay<OverlayItem> {
		
		private ArrayList<OverlayItem> overLayList = new ArrayList<OverlayItem>();

		public MarkersOverlayClass(Drawable defaultMarker) {
			// populate() runs once on the empty list so the overlay is valid before any item is
			// added.
			super(boundCenterBottom(defaultMarker));
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return overLayList.get(i);
		}

		@Override
		public int size() {
			return overLayList.size();
		}

		public void addOverlayItem(OverlayItem overlayItem, BitmapDrawable overlayMarker) {
			
			// Marker bounds anchor the marker's bottom center at the point, 40 by 40 pixels times
			// the screen scale; for example, scale 1.5 gives (-30, -60, 30, 0).
			overlayMarker.setBounds(-(int)(20 * ConfigClass.screenScale), -(int)(40 * ConfigClass.screenScale), (int)(20 * ConfigClass.screenScale), 0);
			overlayItem.setMarker(overlayMarker);
			// An item already in the list is not added twice, though its marker is still replaced.
			if (!overLayList.contains(overlayItem)) {
				overLayList.add(overlayItem);
			}
			
			// Focus is reset before repopulating so no stale index points into the changed list.
			setLastFocusedIndex(-1);
			populate();
		}
		
		public void clear() {
			overLayList.clear();
			setLastFocusedIndex(-1);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			return super.onTouchEvent(event, mapView);
		}
	}

	private MarkersOverlayClass markersOverlay;
	private MyOverlay myOverlay;
	private LocationMan mLocationMan;
	
	private MapController mMapViewController;
	
	private LinearLayout mAddressSelectView;
	
	private LinearLayout mAddressView;
	private TextView mAddressText;
	private TextView mSearchText;
	
	/**
	 * Labels and coordinates of the last multi-match search, kept in step by index for the list
	 * click handler.
	 */
	String[] search_items = null;
	double[] search_items_lats;
	double[] search_items_lons;
}
