// Stand-in for the Maps add-on (com.google.android.maps, a device library): the device position on a MapView.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * While enabled, listens to the GPS and network providers that are on; every fix becomes the
 * position drawn on the map.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private Location mLastFix = null;
	private GeoPoint mMyLocation = null;
	private final ArrayList<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();

	public MyLocationOverlay(Context context, MapView mapView) {
		mMapView = mapView;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** False when no provider is on. */
	public synchronized boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.isProviderEnabled(provider)) {
				mLocationManager.requestLocationUpdates(provider, 0, 0, this);
				enabled = true;
			}
		}
		return enabled;
	}

	public synchronized void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	public synchronized void onLocationChanged(Location location) {
		mLastFix = location;
		mMyLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
		for (Runnable runnable : mFirstFixRunnables)
			runnable.run();
		mFirstFixRunnables.clear();
		mMapView.postInvalidate();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/** The compass is not part of the stand-in. */
	public void onAccuracyChanged(int sensor, int accuracy) {
	}

	/** Runs the runnable now when there is a fix (returns true), else at the first fix. */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (mMyLocation != null) {
			runnable.run();
			return true;
		}
		mFirstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && mLastFix != null)
			drawMyLocation(canvas, mapView, mLastFix, mMyLocation, mLastFix.getTime());
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point point = mapView.getProjection().toPixels(myLocation, null);
		// This stub draws a fixed 8-pixel dot; the add-on also shows the fix's accuracy around it.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff3366ff);
		canvas.drawCircle(point.x, point.y, 8, paint);
	}
}
