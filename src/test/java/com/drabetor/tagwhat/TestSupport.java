package com.drabetor.tagwhat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabetor.utils.TagwhatAuth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.jasonfry.android.tools.ui.SwipeView;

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
			// Enabled before the fix is sent, since MyLocationOverlay.enableMyLocation listens
			// only to providers reported as enabled.
			shadowOf(lm).setProviderEnabled(provider, true);
			Location loc = new Location(provider);
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			loc.setAccuracy(10);
			// Accuracy, wall time and elapsed realtime are all set, as Location.isComplete()
			// requires of a fix.
			loc.setTime(System.currentTimeMillis());
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(loc);
		}
	}

	/** Idles the main looper (and lets background requests finish) until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// The looper is idled first so results posted by background threads run before the
			// condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			// This is checked after the condition, so a condition met on the last pass still wins;
			// a timeoutMs of 0 still gives one check.
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait like a timeout, and Thread.sleep has already cleared
				// the thread's interrupt flag.
				return false;
			}
		}
	}

	/** Waits for the running threads of the class to end, then runs what they posted to the main looper. */
	public static void joinThreads(String className) throws InterruptedException {
		// Only the exact runtime class matches, so subclasses, and threads started after this
		// snapshot, are not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals(className))
				t.join();
		// Idled after the joins so what those threads posted runs now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Loads channels, then the tags of the switched-on ones, at Union Square, as the nearby list does. */
	public static void loadNearby(TagManager tm) {
		Location here = new Location("gps");
		here.setLatitude(SF_LAT);
		here.setLongitude(SF_LON);
		boolean[] done = { false };
		// Both listeners are set before the request starts, and tags are requested only from the
		// channels listener, once channels have come.
		tm.setChannelsResultListener(() -> tm.requestTagsThreaded(here, 0, 0));
		tm.setTagsResultListener(() -> done[0] = true);
		tm.requetChannelsThreaded(here);
		if (!waitFor(() -> done[0], 15000))
			throw new AssertionError("no tags came");
	}

	/** The intent that opens a tag's detail screen, seen from Union Square. */
	public static Intent detailIntent(int tagId) {
		return new Intent(RuntimeEnvironment.getApplication(), ActivityDetailView.class).putExtra("tagid", tagId)
				.putExtra("lat", SF_LAT).putExtra("lon", SF_LON);
	}

	/** Opens tag 101 and waits for its three media pages. */
	public static ActivityDetailView openFerryBuilding() {
		ActivityDetailView a = Robolectric.buildActivity(ActivityDetailView.class, detailIntent(101)).setup().get();
		if (!waitFor(() -> a.findViewById(R.id.swipe_view) != null
				&& ((SwipeView) a.findViewById(R.id.swipe_view)).getPageCount() == 3, 10000))
			throw new AssertionError("tag 101 has not loaded");
		return a;
	}

	/**
	 * Does what a web view would on a connect screen: loads the server's connect page, which
	 * redirects (302) back to the /1 URL with the new token, and feeds both to the screen's
	 * WebViewClient. Returns that URL.
	 */
	public static String followConnectPage(Activity connect) throws IOException {
		WebView web = (WebView) connect.findViewById(R.id.WebViewControl);
		String page = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection con = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the 302 and its Location header stay visible.
		con.setInstanceFollowRedirects(false);
		if (con.getResponseCode() != 302)
			throw new AssertionError("connect page answered " + con.getResponseCode());
		String back = con.getHeaderField("Location");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Both URLs are fed in a web view's order: the connect page starts first, then the
		// redirect target.
		client.onPageStarted(web, page, null);
		client.onPageStarted(web, back, null);
		return back;
	}
}
