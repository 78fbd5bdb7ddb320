/*
 * onCreate reads the extras and sets up the map at zoom 15 in plain map mode. For action 1 it adds
 * a one-item PointOverlay. The optional location overlay is switched on in onResume and off in
 * onPause, so location updates run only while the screen is in front. onClick goes back to the
 * marked point or flips the map type.
 */
package com.drabetor.tagwhat;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

/**
 * Map of one point. "action" 1 centres the map on the "lat"/"lon" extras and marks the point with
 * a marker titled "title". When "isfixed" is false our real position is shown as well, since the
 * distances were measured from it.
 */
public class ActivityMapView extends MapActivity implements OnClickListener {
	private MapView mMapView;
	private MapController mMapViewController;
	private MyLocationOverlay myOverlay = null;
	/**
	 * False means the plain map; the toggle flips it and sets satellite and street view together
	 * to the same value.
	 */
	private Boolean mapSatStatus = false;
	/**
	 * Stays null unless action is 1, and then the home button does nothing.
	 */
	private GeoPoint mPoint = null;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapview);

		Bundle b = getIntent().getExtras();
		// Action defaults to 0, which shows the map without a marker or a centre.
		int action = b.getInt("action", 0);
		String title = b.getString("title");
		Boolean isFixed = b.getBoolean("isfixed", false);

		((TextView)findViewById(R.id.tag_title)).setText(title);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.ICONMapHome).setOnClickListener(this);
		findViewById(R.id.ICONMapToggle).setOnClickListener(this);

		mMapView = (MapView)findViewById(R.id.mapview);
		mMapView.setSatellite(mapSatStatus);
		mMapView.setStreetView(mapSatStatus);
		mMapViewController = mMapView.getController();
		mMapViewController.setZoom(15);
		ZoomControls mZoom = (ZoomControls)mMapView.getZoomControls();
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.zoomview);
		linearLayout.addView(mZoom);

		switch (action) {
		case 1:	// centre on the point passed in
			// GeoPoint takes microdegrees, and the cast truncates: a lat of 52.3702161 gives
			// 52370216.
			mPoint = new GeoPoint((int)(b.getDouble("lat") * 1e6), (int)(b.getDouble("lon") * 1e6));
			BitmapDrawable bd = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.default_map_icon));
			mMapView.getOverlays().add(new PointOverlay(bd, new OverlayItem(mPoint, title, "")));
			mMapViewController.setCenter(mPoint);
			break;
		}

		// The location overlay exists only here, which is why onResume and onPause check it for
		// null.
		if (isFixed == false)
		{
			myOverlay = new MyLocationOverlay(this, mMapView);
			mMapView.getOverlays().add(myOverlay);
		}
		mMapView.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.ICONMapHome:
			if (mPoint != null)
				mMapViewController.animateTo(mPoint);
			break;
		case R.id.ICONMapToggle:
			mapSatStatus = !mapSatStatus;
			// The background shows the current type: icon 02 in satellite mode, icon 01 on the
			// plain map.
			v.setBackgroundResource(mapSatStatus ? R.drawable.maptyp_icon_02 : R.drawable.maptyp_icon_01);
			mMapView.setStreetView(mapSatStatus);
			mMapView.setSatellite(mapSatStatus);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (myOverlay != null)
			myOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myOverlay != null)
			myOverlay.disableMyLocation();
	}

	/**
	 * The one marked point.
	 */
	class PointOverlay extends ItemizedOverlay<OverlayItem> {
		private OverlayItem mItem;

		public PointOverlay(Drawable marker, OverlayItem item) {
			// boundCenterBottom sets the marker's bottom centre on the point, so the pin's tip
			// marks the spot.
			super(boundCenterBottom(marker));
			mItem = item;
			// populate calls createItem for each of size() items, so it must run after mItem is
			// set or the item would be null.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mItem;
		}

		@Override
		public int size() {
			// Always one item, which is why createItem ignores its index.
			return 1;
		}
	}
}
