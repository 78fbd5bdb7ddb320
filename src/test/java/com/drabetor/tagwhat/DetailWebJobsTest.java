/*
 * Exercises the tag detail screen and the web screen against the stub server, with the platform
 * geocoder replaced by PlaceGeocoder through @Config. open builds the screen for a tag as the
 * nearby list does and waits until its details arrive or it finishes. The other helpers read
 * labels, count server requests by substring, take started intents, and drive the icon bar, swipe
 * view, actions menu and dialogs the way touches would. Server side effects are checked by
 * comparing request counts before and after an action, with a wait, because the requests go out in
 * the background.
 */
package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drabetor.ui.CustomWebView;
import com.drabetor.utils.LocationMan;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;
import uk.co.jasonfry.android.tools.ui.SwipeView;

/** Jobs 6 and 7: the tag detail screen (actions, players, thank, menu, directions, bottom bar) and its web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DetailWebJobsTest.PlaceGeocoder.class)
public class DetailWebJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** The host's geocoder: answers the places set last, or fails when they are null. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * Static, so it outlasts a single test; a test that changes it puts an empty list back, as
		 * the place-name test does.
		 */
		static List<Address> places = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
			// null makes every lookup throw IOException, which stands for an unavailable geocoder.
			if (places == null)
				throw new IOException("no service");
			return places;
		}
	}

	/** Opens a tag's detail screen as the nearby list does and waits for its details. */
	private ActivityDetailView open(int tagId) {
		TestSupport.authorize(ctx);
		Intent i = TestSupport.detailIntent(tagId).putExtra("isfixed", false);
		ActivityDetailView d = Robolectric.buildActivity(ActivityDetailView.class, i).setup().get();
		// Accepts either outcome within 10 s: the screen finishing, as it does for an unknown tag,
		// or a non-empty channel title.
		assertTrue(TestSupport.waitFor(() -> d.isFinishing() || text(d, R.id.channel_title).length() > 0, 10000));
		return d;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static long sent(String part) {
		// Counts every recorded request containing the part, across earlier tests too, so callers
		// compare a count taken before and after rather than an absolute number.
		return StubServer.get().requests().stream().filter(r -> r.contains(part)).count();
	}

	private static Intent next(Activity a) {
		// Takes the next started intent off the shadow's queue; it returns null when nothing was
		// started, which the image-page check relies on.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Media page k of the tag panel. */
	private static View page(Activity a, int k) {
		return ((SwipeView) a.findViewById(R.id.swipe_view)).getChildContainer().getChildAt(k);
	}

	/** The icon bar's labels, in bar order. */
	private static String icons(Activity a) {
		// Cells without a text view, such as the blanks around the icons, are skipped, and each
		// label ends with ';'.
		ViewGroup cells = (ViewGroup) ((ViewGroup) a.findViewById(R.id.IconBar)).getChildAt(0);
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < cells.getChildCount(); k++) {
			TextView t = (TextView) cells.getChildAt(k).findViewById(R.id.text);
			if (t != null)
				s.append(t.getText()).append(';');
		}
		return s.toString();
	}

	private static void touch(View v, int action, float x, long downTime, long time) {
		// Touches at the vertical middle of the view, with metaState 0.
		MotionEvent e = MotionEvent.obtain(downTime, time, action, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Releases the icon bar with icon k under its centre, as a finger drag ending there does. */
	private static void pick(Activity a, int k) {
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.IconBar);
		View icon = ((ViewGroup) bar.getChildAt(0)).getChildAt(3 + k);
		// Centres icon 3 + k under the bar, e.g. an icon at left 300 and width 100 on a 480-wide
		// bar gives a scroll of 110.
		release(a, icon.getLeft() + icon.getWidth() / 2 - bar.getWidth() / 2);
	}

	/** Releases the icon bar scrolled to x. */
	private static void release(Activity a, int x) {
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.IconBar);
		bar.scrollTo(x, 0);
		long t = SystemClock.uptimeMillis();
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, t, t);
		// Idling the main looper runs the work the release posted, so the panel has changed before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the actions menu and taps the row with that title. */
	private static void menu(Activity a, String title) {
		a.findViewById(R.id.btn_action).performClick();
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.actions);
		for (int k = 0; k < rows.getChildCount(); k++)
			if (((TextView) ((ViewGroup) rows.getChildAt(k)).getChildAt(1)).getText().equals(title))
				rows.getChildAt(k).performClick();
	}

	private static void dialogButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		// Idled so that the button's handler has run and started its intent before next() is
		// called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tagDetailJob() {
		ActivityDetailView d = open(101);
		assertEquals("Food & Drink", text(d, R.id.channel_title));
		// Distance from the test location to tag 101 in miles.
		assertEquals("0.9 mi", text(d, R.id.details_distance));
		// the arrow beside it turns from here towards the tag: 55 degrees, north-east
		ConfigClass.mLatitude = TestSupport.SF_LAT;
		ConfigClass.mLongitude = TestSupport.SF_LON;
		// With heading 0, the arrow's rotation equals the bearing to the tag.
		ConfigClass.mHeading = 0;
		float[] turned = { 0 };
		// A 32x32 canvas whose rotate keeps the last angle, so drawing the arrow reveals the turn
		// it asked for.
		d.findViewById(R.id.details_direction).draw(new Canvas(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)) {
			@Override
			public void rotate(float degrees) {
				turned[0] = degrees;
			}
		});
		// Delta 0: the bearing must come out as exactly 55.
		assertEquals(55, turned[0], 0);
		assertEquals("Tagwhat;Facebook;Foursquare;Twitter;Market hours;", icons(d));
		View first = page(d, 0);
		assertEquals("The clock tower", ((TextView) first.findViewById(R.id.details_title)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.details_readmore).getVisibility());

		// the bottom bar folds away 3 s after loading; its toggle opens and folds it
		View bar = d.findViewById(R.id.BottomBarView);
		// The bar's height of 87 dp scaled to pixels; folding moves its bottom margin to minus
		// this value.
		int px87 = (int) (87 * ConfigClass.screenScale);
		assertEquals(0, ((FrameLayout.LayoutParams) bar.getLayoutParams()).bottomMargin);
		// Advancing the looper clock by 3000 ms runs the delayed fold.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(-px87, ((FrameLayout.LayoutParams) bar.getLayoutParams()).bottomMargin);
		assertEquals(View.GONE, d.findViewById(R.id.direction_layout).getVisibility());
		d.findViewById(R.id.IconToggleBar).performClick();
		assertEquals(0, ((FrameLayout.LayoutParams) bar.getLayoutParams()).bottomMargin);
		assertEquals(View.VISIBLE, d.findViewById(R.id.direction_layout).getVisibility());

		// thank reaches the server; Back first clears the notice, then closes and reports the time
		long thanks = sent("e=ACTION_THANK&id=101&");
		((View) first.findViewById(R.id.details_thanks).getParent()).performClick();
		// The thank click shows its notice at once, before the request has reached the server.
		assertEquals("Thanked!", text(d, R.id.notice_title));
		assertTrue(TestSupport.waitFor(() -> sent("e=ACTION_THANK&id=101&") == thanks + 1, 5000));
		// With the notice showing, the first Back only removes it and the screen stays open.
		d.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, ((ViewGroup) d.findViewById(R.id.ARNotifyerView)).getChildCount());
		assertFalse(d.isFinishing());
		// Counted after the first Back, so only the report from the closing Back is measured.
		long times = sent("e=TAG_DETAIL_TIME&id=101&");
		d.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(d.isFinishing());
		assertTrue(TestSupport.waitFor(() -> sent("e=TAG_DETAIL_TIME&id=101&") == times + 1, 5000));
	}

	@Test
	public void phoneSmsEmailRowsAndMediaPagesStartTheirIntents() {
		ActivityDetailView d = open(101);
		ViewGroup rows = (ViewGroup) page(d, 0).findViewById(R.id.details_actions);
		// the WEB action has no row: it is an icon of the bar
		assertEquals(3, rows.getChildCount());
		String[] uris = { "tel:+14159830030", "sms:+14159830031", "mailto:info@ferrybuilding.example" };
		String[] events = { "ACTION_TELE", "ACTION_SMS", "ACTION_EMAIL" };
		for (int k = 0; k < 3; k++) {
			long before = sent("e=" + events[k] + "&id=101&");
			rows.getChildAt(k).performClick();
			Intent i = next(d);
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(uris[k], i.getDataString());
			// An effectively final copy of k, needed by the lambda.
			final int e = k;
			assertTrue(TestSupport.waitFor(() -> sent("e=" + events[e] + "&id=101&") == before + 1, 5000));
		}

		// the image page opens the picture over the screen; the video page the video player
		page(d, 0).findViewById(R.id.details_image).performClick();
		// The picture is added as a view over the screen and no activity is started, hence the
		// null below.
		assertTrue(d.findViewById(R.id.image) != null);
		assertNull(next(d));
		page(d, 1).findViewById(R.id.details_image).performClick();
		Intent video = next(d);
		assertEquals(ActivityVideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals("/media/ferry-building.mp4", video.getStringExtra("media"));

		// on to the video page: the audio page after it is filled, and opens the audio player
		SwipeView sv = (SwipeView) d.findViewById(R.id.swipe_view);
		long t = SystemClock.uptimeMillis();
		// All four events share down time t, so they form one gesture. Moving left from 80% to 20%
		// of the width over 300 ms advances one page, onto the video page.
		touch(sv, MotionEvent.ACTION_DOWN, sv.getWidth() * 0.8f, t, t);
		touch(sv, MotionEvent.ACTION_MOVE, sv.getWidth() * 0.5f, t, t + 100);
		touch(sv, MotionEvent.ACTION_MOVE, sv.getWidth() * 0.2f, t, t + 200);
		touch(sv, MotionEvent.ACTION_UP, sv.getWidth() * 0.2f, t, t + 300);
		page(d, 2).findViewById(R.id.details_image).performClick();
		Intent audio = next(d);
		assertEquals(ActivityAudioPlayer.class.getName(), audio.getComponent().getClassName());
		assertEquals("http://api.tagwhat.com/media/ferry-building.mp3", audio.getStringExtra("media"));
	}

	@Test
	public void actionsMenuSharesFlagsAndGetsDirections() {
		ActivityDetailView d = open(101);
		menu(d, "Share");
		Intent share = next(d);
		assertEquals(ActivityShareView.class.getName(), share.getComponent().getClassName());
		assertEquals(101, share.getIntExtra("tagid", 0));
		assertEquals("Ferry Building Marketplace", share.getStringExtra("tagtitle"));
		assertTrue(share.getStringExtra("tagdescr").startsWith("The Ferry Building opened in 1898"));
		menu(d, "Flag");
		Intent flag = next(d);
		assertEquals(ActivityFlagView.class.getName(), flag.getComponent().getClassName());
		assertEquals(101, flag.getIntExtra("tagid", 0));

		menu(d, "View Map");
		// The negative button chooses directions, which start a view intent to the maps package.
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		Intent dir = next(d);
		LocationMan lm = new LocationMan(ctx);
		assertEquals(Intent.ACTION_VIEW, dir.getAction());
		assertEquals("com.google.android.apps.m4ps", dir.getComponent().getPackageName());
		// The start point is the current location given by LocationMan; the end point is the tag's
		// coordinates.
		assertEquals("http://maps.google.com/maps?f=d&hl=en&saddr=" + lm.getLatitude(false) + "," + lm.getLongitude(false)
				+ "&daddr=37.7955,-122.3937&dirflg=d&nav=1", dir.getDataString());
	}

	private static Address address(String locality, String admin, String country) {
		// Locality may be null, as in the second lookup below.
		Address a = new Address(Locale.US);
		a.setLocality(locality);
		a.setAdminArea(admin);
		a.setCountryCode(country);
		return a;
	}

	@Test
	public void unknownTagClosesTheScreenAndThePlaceNameComesFromTheGeocoderUnlessItFails() {
		ActivityDetailView unknown = open(999);
		// Tag 999 is unknown, so open returns a screen that is already finishing.
		assertTrue(unknown.isFinishing());
		// buttons tapped with no details yet do nothing
		unknown.findViewById(R.id.btn_action).performClick();
		unknown.findViewById(R.id.inline_wanttogo).performClick();
		unknown.findViewById(R.id.inline_beenthere).performClick();
		// With no details loaded, none of the three buttons shows a notice.
		assertEquals(0, ((ViewGroup) unknown.findViewById(R.id.ARNotifyerView)).getChildCount());

		// The first open of tag 105 meets a failing geocoder.
		PlaceGeocoder.places = null;
		long updates = sent("tags/update?id=105&");
		open(105).finish();
		// The second open gets one address with no locality.
		PlaceGeocoder.places = Arrays.asList(address(null, "California", "US"));
		open(105).finish();
		// Restores an empty list for later tests.
		PlaceGeocoder.places = new ArrayList<Address>();
		// a failing geocoder leaves the server's name; the first address gives "AdminArea, CC" without the locality
		assertTrue(TestSupport.waitFor(() -> sent("tags/update?id=105&a=update_location&v=California%2C%20US&") == 1, 5000));
		// Exactly one update went out, so the open with the failing geocoder sent none.
		assertEquals(updates + 1, sent("tags/update?id=105&"));
	}

	@Test
	public void anExtraWebActionShowsItsPageWithoutTheTravelLogBar() {
		ActivityDetailView d = open(101);
		// Icon 4 is Market hours, the fifth label after Tagwhat, Facebook, Foursquare and Twitter.
		pick(d, 4);
		CustomWebView web = (CustomWebView) d.findViewById(R.id.ARWebViewControl);
		assertEquals("http://api.tagwhat.com/t/101", shadowOf(web).getLastLoadedUrl());
		assertEquals("Food & Drink", text(d, R.id.channel_title));
		assertEquals(View.GONE, d.findViewById(R.id.direction_layout).getVisibility());
		d.findViewById(R.id.inline_wanttogo).performClick();
		// While the web page is showing, want to go shows no notice.
		assertEquals(0, ((ViewGroup) d.findViewById(R.id.ARNotifyerView)).getChildCount());
		// its menu flags the tag too
		menu(d, "Flag");
		assertEquals(ActivityFlagView.class.getName(), next(d).getComponent().getClassName());

		pick(d, 0);
		// Returning to icon 0 removes the web view and brings back the media pages.
		assertTrue(d.findViewById(R.id.ARWebViewControl) == null);
		assertEquals(View.VISIBLE, d.findViewById(R.id.direction_layout).getVisibility());
		assertEquals(3, ((SwipeView) d.findViewById(R.id.swipe_view)).getPageCount());
		// released over the trailing or the leading blanks, the bar selects the last or the first icon
		release(d, 100000);
		assertTrue(d.findViewById(R.id.ARWebViewControl) != null);
		// A scroll of 0 falls on the leading blanks, so the first icon is selected.
		release(d, 0);
		assertTrue(d.findViewById(R.id.ARWebViewControl) == null);
	}

	@Test
	public void closingTheDetailScreenEndsItsArrowsTimer() throws InterruptedException {
		TestSupport.authorize(ctx);
		// Snapshot of the live threads, so only threads started by this screen are counted below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<ActivityDetailView> c = Robolectric.buildActivity(ActivityDetailView.class, TestSupport.detailIntent(101)).setup();
		List<Thread> timers = new ArrayList<Thread>();
		// Timer threads are named "Timer-" followed by a number; only new ones are kept.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && !before.contains(t))
				timers.add(t);
		// The screen starts exactly one timer thread.
		assertEquals(1, timers.size());
		c.pause().stop().destroy();
		// Waits up to 5 s for the timer thread to end after destroy.
		timers.get(0).join(5000);
		assertFalse(timers.get(0).isAlive());
	}

	@Test
	public void webPagesJob() {
		ActivityDetailView d = open(104);
		// Tag 104 starts on its web icon, so the web view is present without picking one.
		assertEquals("Wikipedia;Facebook;Foursquare;Twitter;", icons(d));
		CustomWebView web = (CustomWebView) d.findViewById(R.id.ARWebViewControl);
		ShadowWebView sw = shadowOf(web);
		assertEquals("http://api.tagwhat.com/t/104", sw.getLastLoadedUrl());
		assertEquals(View.VISIBLE, d.findViewById(R.id.direction_layout).getVisibility());

		// Progress below 100 shows the percentage; 100 hides the progress view.
		sw.getWebChromeClient().onProgressChanged(web, 40);
		assertEquals("Loading: 40%", text(d, R.id.WVProgressText));
		assertEquals(View.VISIBLE, d.findViewById(R.id.WVProgressView).getVisibility());
		sw.getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, d.findViewById(R.id.WVProgressView).getVisibility());

		// no history: no buttons; a followed link shows back only, going back shows forward only
		sw.pushEntryToHistory("http://api.tagwhat.com/t/104");
		// With a single history entry, neither back nor forward is possible, so the buttons are
		// hidden.
		sw.getWebViewClient().onPageFinished(web, "http://api.tagwhat.com/t/104");
		assertEquals(View.GONE, d.findViewById(R.id.web_btn_layout).getVisibility());
		sw.pushEntryToHistory("http://api.tagwhat.com/t/104/murals");
		// A second entry makes back possible but not forward.
		sw.getWebViewClient().onPageFinished(web, "http://api.tagwhat.com/t/104/murals");
		assertEquals(View.VISIBLE, d.findViewById(R.id.web_btn_layout).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.web_btn_forward).getVisibility());
		d.findViewById(R.id.web_btn_back).performClick();
		assertEquals(1, sw.getGoBackInvocations());
		// After going back, forward is possible but back is not.
		sw.getWebViewClient().onPageFinished(web, "http://api.tagwhat.com/t/104");
		assertEquals(View.GONE, d.findViewById(R.id.web_btn_back).getVisibility());
		d.findViewById(R.id.web_btn_forward).performClick();
		assertEquals(1, sw.getGoForwardInvocations());
	}

	@Test
	public void readMoreOpensTheWebScreenWithItsMapAndBackKey() {
		// Tag 105's first page has a visible read-more link.
		ActivityDetailView d = open(105);
		page(d, 0).findViewById(R.id.details_readmore).performClick();
		Intent i = next(d);
		assertEquals(activityWebView.class.getName(), i.getComponent().getClassName());
		activityWebView w = Robolectric.buildActivity(activityWebView.class, i).setup().get();
		assertEquals(View.VISIBLE, w.findViewById(R.id.btn_map).getVisibility());
		CustomWebView web = (CustomWebView) w.findViewById(R.id.ARWebViewControl);
		ShadowWebView sw = shadowOf(web);
		assertEquals("http://api.tagwhat.com/t/105/history", sw.getLastLoadedUrl());

		// the map button asks: map of the tag, or directions to it
		w.findViewById(R.id.btn_map).performClick();
		// The positive button opens the map screen at the tag's coordinates.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent map = next(w);
		assertEquals(ActivityMapView.class.getName(), map.getComponent().getClassName());
		assertEquals(37.7952, map.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(-122.4028, map.getDoubleExtra("lon", 0), 1e-6);
		w.findViewById(R.id.btn_map).performClick();
		// The negative button starts directions to the same coordinates.
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(next(w).getDataString().contains("&daddr=37.7952,-122.4028&"));

		// Back goes back in the page history; a link to the close-window page closes the screen
		sw.pushEntryToHistory("http://api.tagwhat.com/t/105/history");
		sw.pushEntryToHistory("http://api.tagwhat.com/t/105/more");
		// With two history entries, Back goes back a page instead of closing the screen.
		w.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, sw.getGoBackInvocations());
		// An ordinary link is left to the web view and the screen stays open.
		assertFalse(sw.getWebViewClient().shouldOverrideUrlLoading(web, "http://api.tagwhat.com/t/105/more"));
		assertFalse(w.isFinishing());
		// The close-window URL is taken over and the screen finishes.
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, "http://api.tagwhat.com/tagwhatclosewindow"));
		assertTrue(w.isFinishing());
	}
}
