/*
 * Robolectric tests for the screen that picks a location and for the screen that shows a tag on
 * the map. PlacesGeocoder replaces Geocoder lookups with one static list that geocoderAnswers
 * sets, so each test sets its places before the screen asks for them. nextLocation reads what
 * LocationMan reports: it registers a listener, asks once, pushes the test position and waits. The
 * location tests pick or tap a point, press set-location, then read the stored result through a
 * new LocationMan, so their steps must run in that order.
 */
package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetor.utils.LocationMan;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs on the maps: set location, the tag map. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * The screens show such an address as "locality, admin", e.g. "Paris, Texas".
	 */
	private static Address place(String locality, String admin, double lat, double lon) {
		Address a = new Address(Locale.US);
		a.setLocality(locality);
		a.setAdminArea(admin);
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	/** The host's geocoder: each new Geocoder answers with the places set last (ShadowGeocoder keeps results per instance). */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		/**
		 * Static, so every Geocoder instance reads the same list; an empty list means a lookup
		 * finds no address.
		 */
		static List<Address> places = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// The result is capped at max: with two places and max 1, only the first comes back,
			// and a larger max returns all of them; subList returns a view of the list, not a
			// copy.
			return places.subList(0, Math.min(max, places.size()));
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return places.subList(0, Math.min(max, places.size()));
		}
	}

	private static void geocoderAnswers(Address... places) {
		// With no arguments this sets an empty list, so later lookups return nothing.
		PlacesGeocoder.places = Arrays.asList(places);
	}

	/** What LocationMan, as the nearby list uses it, reports for the next location request. */
	private double[] nextLocation() {
		// Slot 0 starts at -1 so the wait below can tell whether the listener has run yet; an
		// array is used because the anonymous listener can only write through a final reference.
		final double[] result = { -1, 0, 0 };
		LocationMan lm = new LocationMan(ctx);
		lm.setLocationResultListener(new LocationMan.OnLocationResultListener() {
			public void OnLocationResult(int type, double lat, double lon) {
				result[0] = type;
				result[1] = lat;
				result[2] = lon;
			}
		});
		lm.getLocationOnce();
		// The position is pushed only after the request is made, so the pending request can
		// receive it.
		TestSupport.setLocation(TestSupport.SF_LAT, TestSupport.SF_LON);
		// Fails the test if no result arrives within 5000 ms.
		assertTrue(TestSupport.waitFor(() -> result[0] >= 0, 5000));
		return result;
	}

	private static void touch(View v, int action, float x, float y, long downTime, long time) {
		// A meta state of 0 means no modifier keys; recycle hands the event back to the pool once
		// it has been dispatched.
		MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	@Config(shadows = PlacesGeocoder.class)
	public void searchListsMatchesAndThePickedPlaceBecomesTheFixedLocation() {
		ActivityLocation a = Robolectric.buildActivity(ActivityLocation.class).setup().get();
		// The answers are set after setup but before the search, which is what reads them.
		geocoderAnswers(place("Paris", "Ile-de-France", 48.8584, 2.2945), place("Paris", "Texas", 33.6609, -95.5555));
		TextView search = (TextView) a.findViewById(R.id.text_search);
		search.setText("Paris");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

		ListView list = (ListView) a.findViewById(R.id.AddressList);
		assertEquals(View.VISIBLE, a.findViewById(R.id.AddressSelectView).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Paris, Texas", list.getAdapter().getItem(1));
		// Runs the work posted to the main looper so the list is ready before the click.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).performItemClick(0);
		assertEquals(View.GONE, a.findViewById(R.id.AddressSelectView).getVisibility());
		assertEquals("Paris, Ile-de-France", text(a, R.id.AddressText));

		a.findViewById(R.id.btn_setloc).performClick();
		// Pressing set-location finishes the screen, and the stored choice then shows in the next
		// location report.
		assertTrue(a.isFinishing());
		double[] loc = nextLocation();
		// For this fixed, picked place the report carries type 1.
		assertEquals(1, loc[0], 0);
		assertEquals(48.8584, loc[1], 1e-4);
		assertEquals(2.2945, loc[2], 1e-4);
	}

	@Test
	@Config(shadows = PlacesGeocoder.class)
	public void aTappedPointIsPinnedAndTheDevicePositionClearsIt() {
		// Run first so LocationMan already has a device position when the screen opens.
		nextLocation(); // the device position is known: Union Square
		ActivityLocation a = Robolectric.buildActivity(ActivityLocation.class).setup().get();
		MapView map = (MapView) a.findViewById(R.id.mapview);
		shadowOf(Looper.getMainLooper()).idle();
		// fromPixels needs a map with a real size, and the map only gets one after layout runs on
		// the idle looper.
		assertTrue(map.getWidth() > 0);
		geocoderAnswers(place("San Francisco", "California", 37.79, -122.40));
		// The tap falls 40 px right of and 60 px above the centre; on a 480x800 map that is (280,
		// 340).
		int x = map.getWidth() / 2 + 40, y = map.getHeight() / 2 - 60;
		GeoPoint tapped = map.getProjection().fromPixels(x, y);
		long t = SystemClock.uptimeMillis();
		touch(map, MotionEvent.ACTION_DOWN, x, y, t, t);
		// A down and an up at the same point, 50 ms apart, make a single tap.
		touch(map, MotionEvent.ACTION_UP, x, y, t, t + 50);
		assertEquals("San Francisco, California", text(a, R.id.AddressText));
		// a second point with no address does not keep the first one's name
		geocoderAnswers();
		// The second tap lands 80 px left of the first, 40 px left of the centre; tapped is
		// updated so the checks below refer to this point.
		tapped = map.getProjection().fromPixels(x -= 80, y);
		touch(map, MotionEvent.ACTION_DOWN, x, y, t + 1000, t + 1000);
		touch(map, MotionEvent.ACTION_UP, x, y, t + 1000, t + 1050);

		a.findViewById(R.id.btn_setloc).performClick();
		LocationMan lm = new LocationMan(ctx);
		assertTrue(lm.isFixedLocation());
		// The geocoder found no address for the second point, so the name falls back to "Unknown"
		// rather than keeping the first tap's name.
		assertEquals("Unknown", lm.getLocationName());
		// getLatitudeE6 is in millionths of a degree, so dividing by 1e6 gives degrees, compared
		// to within 1e-4.
		assertEquals(tapped.getLatitudeE6() / 1e6, lm.getLatitude(false), 1e-4);
		assertEquals(tapped.getLongitudeE6() / 1e6, lm.getLongitude(false), 1e-4);

		// back on the screen, the location button returns to the device position
		ActivityLocation b = Robolectric.buildActivity(ActivityLocation.class).setup().get();
		// The location button switches the screen back to the device position, and set-location
		// then stores that choice, which clears the fixed point.
		b.findViewById(R.id.btn_location).performClick();
		b.findViewById(R.id.btn_setloc).performClick();
		assertFalse(new LocationMan(ctx).isFixedLocation());
		double[] loc = nextLocation();
		assertEquals(TestSupport.SF_LAT, loc[1], 1e-4);
		assertEquals(TestSupport.SF_LON, loc[2], 1e-4);

		// following the device, a new fix reaches the map; switching off keeps that point as fixed
		ActivityLocation c = Robolectric.buildActivity(ActivityLocation.class).setup().get();
		// The new position is pushed while the screen follows the device, and idling delivers it
		// to the map before the button is pressed to switch following off.
		TestSupport.setLocation(48.8584, 2.2945);
		shadowOf(Looper.getMainLooper()).idle();
		c.findViewById(R.id.btn_location).performClick();
		c.findViewById(R.id.btn_setloc).performClick();
		lm = new LocationMan(ctx);
		assertTrue(lm.isFixedLocation());
		assertEquals(48.8584, lm.getLatitude(false), 1e-4);
	}

	private ActivityDetailView openFerryBuilding() {
		TestSupport.authorize(ctx);
		return TestSupport.openFerryBuilding();
	}

	@Test
	public void showMapOpensTheTagOnTheMap() {
		ActivityDetailView d = openFerryBuilding();
		d.findViewById(R.id.details_map).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog must be confirmed before the map screen is started.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(ActivityMapView.class.getName(), i.getComponent().getClassName());

		// The map screen is built from the intent the detail screen sent, so it receives the same
		// extras.
		ActivityMapView m = Robolectric.buildActivity(ActivityMapView.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ferry Building Marketplace", text(m, R.id.tag_title));
	}
}
