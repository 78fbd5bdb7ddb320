/*
 * Gets a single location fix from the GPS and network providers, or reports a user-set fixed
 * location, and keeps both in the settings store. getLocationOnce registers the listener and
 * queues Handler messages. The listener keeps the most accurate fix and sends message 1 once the
 * lock window has passed or accuracy beats a threshold. Message 2 polls every 500 ms, and message
 * 1 also fires after 15 s at the latest. Handling message 1 stops updates, copies coordinates into
 * ConfigClass, saves, and notifies the listener. Location state is static and shared by all
 * instances; thresholds and start time are per instance.
 */
package com.drabetor.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.drabetor.tagwhat.ConfigClass;

public class LocationMan {
	/**
	 * Compared against both fix timestamps and wall-clock time since the request started.
	 */
	private final static int _INITIAL_TIME=8000;					// 8 seconds for locking
	/**
	 * Default accuracy thresholds in meters, as returned by Location.getAccuracy.
	 */
	private final static int _DEFAULT_GPS_MIN=512;
	private final static int _DEFAULT_NETWORK_MIN=512;
												
	private LocationManager mLocationManager;
	private Context mContext;
	/**
	 * Static fields are shared by every instance, and each constructor overwrites them from the
	 * settings store.
	 */
	private static Boolean mIsLocationTimed=false;
	
	public interface OnLocationResultListener {
		public void OnLocationResult( int type, double lat, double lon);
		//type 0 error
		//type 1 fixed or gps location
		//type 2 network location
	}
	
	private static Location mOurLocation = null;
	private static Location mOurFixedLocation = null;
	private static String mOurFixedLocationName = "";
	private static int mOurLocationType = 0;
	private static long mLocationTime=0;
	
	private static boolean mDoFixedLocation=false;
		
	private static Location mLastGoodLocation=null;
	
	private long mStartTime=0;
	private int mLocationGPSMin=0;
	private int mLocationNETWORKMin=0;
	
	OnLocationResultListener onLocationResultListener = null;

	public void setLocationResultListener(OnLocationResultListener listener) {
		onLocationResultListener=listener;
	}
	
	private void OnLocationResultAvailable( int locType, double lat, double lon) {
		if (onLocationResultListener!=null ) 
			onLocationResultListener.OnLocationResult(locType, lat, lon);
	}
	
	/**
	 * Clears in-memory state without saving it; the fixed location name is kept.
	 */
	public void resetLocation() {
		stopUpdates();
		mIsLocationTimed=false;
		mLastGoodLocation=null;
		mOurLocationType=0;
		mOurLocation=null;
		mOurFixedLocation=null;
		mDoFixedLocation=false;
		mLocationTime=0;
	}
	/**
	 * Removes both pending message kinds, so no late report arrives after a stop.
	 */
	public void stopUpdates() {
		mLocationHandler.removeMessages(1);
		mLocationHandler.removeMessages(2);
		mLocationManager.removeUpdates(mLocationListener);
	}

	LocationListener mLocationListener=new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			
			// Example: a fix stamped 9000 ms after the start gives 9000 > 8000, so the result is
			// reported.
			long lastTime=location.getTime()-mStartTime;
			
			if( location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				// A smaller accuracy value is better. The threshold below is checked against the
				// kept fix, which may come from the other provider: a kept 30 m GPS fix still ends
				// the request when a worse network fix arrives.
				if ( ( mOurLocation == null) || ( mOurLocation.getAccuracy() > location.getAccuracy()) ) {
					mOurLocationType=1;
					mOurLocation=location;
				}
				
				// With the default 512 m threshold, nearly any first fix queues message 1 at once.
				if ( ( lastTime > _INITIAL_TIME) || (mOurLocation.getAccuracy() < mLocationGPSMin) ) {
					mLocationHandler.sendEmptyMessage(1);
				}
			} else if( location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				if ( ( mOurLocation == null) || ( mOurLocation.getAccuracy() > location.getAccuracy()) ) {
					mOurLocationType=2;
					mOurLocation=location;
				}
	
				if ( ( lastTime > _INITIAL_TIME) || (mOurLocation.getAccuracy() < mLocationNETWORKMin) ) {
					mLocationHandler.sendEmptyMessage(1);
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

	};

	// what 1: finish and report the result, what 2: poll until the initial lock time has passed
	private Handler mLocationHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mLocationHandler.removeMessages(2);
				stopUpdates();
	            if (mDoFixedLocation) {
	                OnLocationResultAvailable(1, mOurFixedLocation.getLatitude(), mOurFixedLocation.getLongitude());
	            } else if (mOurLocation == null) {
					OnLocationResultAvailable(0, 0, 0);
				} else {
					
					// Stamps when the fix was accepted; isLocationTimed measures staleness from
					// this.
					mLocationTime=System.currentTimeMillis();
					
					if (mLastGoodLocation!=null && mLastGoodLocation.distanceTo(mOurLocation) > 50.0);

					// The fixed flag is false in this branch, so both calls return the live fix.
					ConfigClass.mLatitude=getLatitude(false);
					ConfigClass.mLongitude=getLongitude(false);
					saveLocation();
					
					OnLocationResultAvailable(mOurLocationType, mOurLocation.getLatitude(), mOurLocation.getLongitude());
					
					mLastGoodLocation=mOurLocation;
				}
				break;
			case 2:
				// Finishes after 8 s only if a fix exists; otherwise it keeps polling until the 15
				// s message 1 or stopUpdates removes it.
				if ((System.currentTimeMillis()-mStartTime)>_INITIAL_TIME&&mOurLocation!=null) {
					mLocationHandler.sendEmptyMessage(1);
				} else
					mLocationHandler.sendEmptyMessageDelayed(2, 500);
				break;
			}
		}
	};

	/**
	 * The LocationManager and the saved state are loaded before any request.
	 */
	public LocationMan( Context ctx) {
		mContext=ctx;
		
		mLocationManager=(LocationManager) mContext.getSystemService(ctx.LOCATION_SERVICE);	

		loadLocation();
	}

	public boolean getLocationOnce() {
		return getLocationOnce(_DEFAULT_GPS_MIN, _DEFAULT_NETWORK_MIN);
	}
	

	/**
	 * With a fixed location, message 1 reports it at once. Otherwise the start time is set before
	 * the messages are queued. If the 15 s timeout cannot be queued, for example on a quitting
	 * Looper, no updates are requested and false is returned.
	 */
	public boolean getLocationOnce( int min_gps, int min_network) {
		stopUpdates();

		boolean result=false;
		
		if (mDoFixedLocation) {
			mLocationHandler.sendEmptyMessage(1);
			result=true;
		} else { 
			resetLocation();
			mStartTime=System.currentTimeMillis();
	
			mLocationHandler.sendEmptyMessageDelayed(2, 500);

			mLocationGPSMin=min_gps;
			mLocationNETWORKMin=min_network;
	
			if (mLocationHandler.sendEmptyMessageDelayed(1, 15000)) {
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400, 0, mLocationListener);
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 0, mLocationListener);
				result=true;
			}			
		}

		return result;
	}

	public boolean hasLocation() {
		return mOurLocation!=null;
	}
	
	/**
	 * True means stale: no fix, or a fix older than timesec. Example: a fix 90 000 ms old gives 90
	 * > 60 for timesec 60; division truncates, so 59 999 ms counts as 59 s.
	 */
	public boolean isLocationTimed( int timesec) {
		if (mDoFixedLocation) 
			return mIsLocationTimed;
		else
			return mOurLocation==null||(System.currentTimeMillis()-mLocationTime)/1000>timesec;
	}
	
	/**
	 * Zeroing the time makes a live fix count as stale for any realistic timesec.
	 */
	public void setLocationTimed( Boolean timed) {
		mIsLocationTimed=timed;
		if (timed) {
			if (!isFixedLocation())
				mLocationTime=0;
		}
		saveLocation();
		
	}
	
	/**
	 * mOurFixedLocation is non-null whenever the fixed flag is true, since every setter of the
	 * flag also sets it.
	 */
	public Location getLocation(boolean getReal) {
		return (mDoFixedLocation&&!getReal)?mOurFixedLocation:mOurLocation;
	}

	public double getLatitude(boolean getReal) {
		return (mDoFixedLocation&&!getReal)?mOurFixedLocation.getLatitude():(mOurLocation==null)?0.0:mOurLocation.getLatitude();
	}
	public double getLongitude(boolean getReal) {
		return (mDoFixedLocation&&!getReal)?mOurFixedLocation.getLongitude():(mOurLocation==null)?0.0:mOurLocation.getLongitude();
	}

	public String getLocationName() {
		return mOurFixedLocationName;
	}
	
	public Boolean isFixedLocation() {
		return mDoFixedLocation;
	}
	
	/**
	 * Pins the current fix object, or a new Location at 0,0 if there is none; the stored name is
	 * unchanged.
	 */
	public void setFixed() {
		mDoFixedLocation=true;
		mOurFixedLocation=(mOurLocation==null)?new Location(LocationManager.GPS_PROVIDER):mOurLocation;
		mIsLocationTimed=true;

		saveLocation();
	}

	
	/**
	 * Neither saved nor given a new type.
	 */
	public void setLocation(Location loc) {
		mOurLocation=loc;
		mLocationTime=System.currentTimeMillis();
	}
	
	public void setFixedLocation(double lat, double lon, String locname) {
		mDoFixedLocation=true;
		mOurFixedLocation=new Location(LocationManager.GPS_PROVIDER);
		mOurFixedLocation.setLatitude(lat);
		mOurFixedLocation.setLongitude(lon);
		mOurFixedLocation.setAltitude(0);
		mOurFixedLocationName=locname;
		mIsLocationTimed=true;
	
		saveLocation();
	}
	
	public void clearFixedLocation() {
		mDoFixedLocation=false;
		saveLocation();
			
	}
	
	public void onPause() {
		stopUpdates();
	}

	/**
	 * Coordinates are stored as floats, so precision drops to about seven significant digits; a
	 * null location is saved as 0.
	 */
	public void saveLocation() {
		SettingsDataSource sds=new SettingsDataSource(mContext);
		sds.open();
		sds.saveF("setLocLat", (float) (mOurLocation==null?0:mOurLocation.getLatitude()));
		sds.saveF("setLocLon", (float) (mOurLocation==null?0:mOurLocation.getLongitude()));
		sds.saveL("setLocTime", mLocationTime);
		sds.saveI("setLocType", mOurLocationType);
		sds.saveI("setLocFixed", mDoFixedLocation ? 1:0);
		sds.saveS("setLocFixedName", mOurFixedLocationName);
		sds.saveF("setLocFixedLat", (float) (mOurFixedLocation==null?0:mOurFixedLocation.getLatitude()));
		sds.saveF("setLocFixedLon", (float) (mOurFixedLocation==null?0:mOurFixedLocation.getLongitude()));
		sds.saveI("setLocationTimed", mIsLocationTimed?1:0);
		sds.close();		
	}
	
	/**
	 * A saved live fix is restored only when both coordinates are non-zero, so a point exactly on
	 * the equator or the prime meridian reads as absent. The fixed location is restored from its
	 * flag alone, even at 0,0.
	 */
	public void loadLocation() {
		SettingsDataSource sds=new SettingsDataSource(mContext);
		sds.open();
		Float lat=sds.getF("setLocLat");
		Float lon=sds.getF("setLocLon");
		long lTime=sds.getL("setLocTime");
		int  lType=sds.getI("setLocType");
		if (lat!=0 && lon!=0) {
			mOurLocation=new Location(LocationManager.GPS_PROVIDER);
			mOurLocation.setLatitude(lat);
			mOurLocation.setLongitude(lon);
			mOurLocation.setAltitude(0);
			mLocationTime=lTime;
			mOurLocationType=lType;
			ConfigClass.mLatitude=mOurLocation.getLatitude();
			ConfigClass.mLongitude=mOurLocation.getLongitude();
		}	else {
			mOurLocation=null;
			mLocationTime=0;
			mOurLocationType=0;
		}

		String locname=sds.getS("setLocFixedName");
		lat=sds.getF("setLocFixedLat");
		lon=sds.getF("setLocFixedLon");
		if (sds.getI("setLocFixed")>0) {
			mOurFixedLocationName=locname;
			mOurFixedLocation=new Location(LocationManager.GPS_PROVIDER);
			mOurFixedLocation.setLatitude(lat);
			mOurFixedLocation.setLongitude(lon);
			mOurFixedLocation.setAltitude(0);
			mDoFixedLocation=true;
		} else {
			mOurFixedLocation=null;
			mDoFixedLocation=false;
		}
		
		mIsLocationTimed=sds.getI("setLocationTimed")==1;
		
		sds.close();
	}
}
