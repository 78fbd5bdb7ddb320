package com.drabetor.tagwhat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.drabetor.utils.TagwhatAuth;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Shared test set-up: the web-service stand-in, an authorized device, a location fix, and looper idling. */
public final class TestSupport {
	public static final double SF_LAT = 37.7880, SF_LON = -122.4075;

	public static void startServer() {
		StubServer.start();
	}

	/** Starts the stand-in and authorizes this device through the app's own start-up call. */
	public static void authorize(Context context) {
		startServer();
		ConfigClass.initSystem(context);
		if (new TagwhatAuth().authApp() != 0)
			throw new AssertionError("device not authorized");
	}

	/** Enables GPS and network and feeds the same fix to both providers. */
	public static void setLocation(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location loc = new Location(provider);
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			loc.setAccuracy(10);
			loc.setTime(System.currentTimeMillis());
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(loc);
		}
	}

	/** Idles the main looper (and lets background requests finish) until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
