package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetor.ui.HorizontalScrollStops;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Jobs 8-10: the Facebook, Twitter and Foursquare panels of a tag's detail screen, their connect prompts and actions. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {
	/**
	 * Panel slots. The icon for a slot is child 3 + slot of the icon bar's row.
	 */
	private static final int FACEBOOK = 1, FOURSQUARE = 2, TWITTER = 3;
	private final Context ctx = RuntimeEnvironment.getApplication();
	/** Requests the server had received before the test. */
	private int before;

	/**
	 * Taken when the test instance is created, before any test replaces the JVM-wide default, and
	 * restored after each test.
	 */
	private final CookieHandler cookies = CookieHandler.getDefault();

	@Before
	public void setUp() {
		TestSupport.authorize(ctx);
		// Index into the stub server's log; sent() looks only past it.
		before = StubServer.get().requests().size();
	}

	@After
	public void tearDown() {
		CookieHandler.setDefault(cookies);
	}

	/** Opens the tag's detail screen from Union Square and waits for its icon bar. */
	private ActivityController<ActivityDetailView> open(int tag) {
		ActivityController<ActivityDetailView> c = Robolectric.buildActivity(ActivityDetailView.class, TestSupport.detailIntent(tag)).setup();
		ViewGroup bar = (ViewGroup) ((ViewGroup) c.get().findViewById(R.id.IconBar)).getChildAt(0);
		// Child 6 is the Twitter icon, the highest slot used. A nonzero width means the bar is
		// laid out and select() can centre on icons.
		assertTrue(TestSupport.waitFor(() -> bar.getChildCount() >= 10 && bar.getChildAt(6).getWidth() > 0, 15000));
		return c;
	}

	/** Scrolls the icon bar until the slot's icon sits in the middle and lets go, as a finger does. */
	private static void select(Activity d, int slot) {
		HorizontalScrollStops bar = (HorizontalScrollStops) d.findViewById(R.id.IconBar);
		View icon = ((ViewGroup) bar.getChildAt(0)).getChildAt(3 + slot);
		// Puts the icon's centre at the bar's centre. E.g. left 400, width 100 and a bar 480 wide
		// scroll to 450 - 240 = 210.
		bar.scrollTo(icon.getLeft() + icon.getWidth() / 2 - bar.getWidth() / 2, 0);
		// A lone ACTION_UP acts as the finger lifting, so the bar settles on the centred icon.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static LinearLayout panel(Activity d) {
		return (LinearLayout) d.findViewById(R.id.DetailParentView);
	}

	private static String text(View root, int id) {
		// A missing root or view gives "", so polling in waitFor keeps going instead of throwing.
		View v = root == null ? null : root.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	/** Waits until the panel's title reads so. */
	private static void awaitTitle(Activity d, String title) {
		assertTrue("title " + title, TestSupport.waitFor(() -> title.equals(text(panel(d), R.id.main_title)), 15000));
	}

	/** Waits for the detail screen's notice and returns its text. */
	private static String notice(Activity d, String title) {
		View n = d.findViewById(R.id.ARNotifyerView);
		assertTrue("notice " + title, TestSupport.waitFor(() -> title.equals(text(n, R.id.notice_title)), 15000));
		return text(n, R.id.notice_text);
	}

	/** The connect prompt a panel shows instead of its content: its text, or null when there is none. */
	private static String prompt(Activity d) {
		View p = panel(d).getChildAt(0);
		// A prompt is a LinearLayout first child while the panel has no main_title; its first
		// child holds the prompt's text.
		return p instanceof LinearLayout && panel(d).findViewById(R.id.main_title) == null
				? ((TextView) ((ViewGroup) p).getChildAt(0)).getText().toString() : null;
	}

	/** Taps the prompt's button, runs the connect screen it starts and comes back to the detail screen. */
	private void connect(ActivityController<ActivityDetailView> c, Class<? extends Activity> screen) throws Exception {
		((ViewGroup) panel(c.get()).getChildAt(0)).getChildAt(1).performClick();
		Intent i = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		assertEquals("connect", i.getStringExtra("action"));
		Activity s = Robolectric.buildActivity(screen, i).setup().get();
		// The Facebook screen finishes by itself. The other connect screens first go through their
		// connect page.
		if (screen != ActivityConnectFacebook.class) {
			TestSupport.followConnectPage(s);
		}
		assertTrue(TestSupport.waitFor(s::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// Pausing and resuming makes the detail screen react as on return from the connect screen.
		c.pause().resume();
	}

	/** The requests received during this test that contain the text. */
	private List<String> sent(String part) {
		List<String> all = StubServer.get().requests(), found = new ArrayList<String>();
		for (String r : all.subList(before, all.size()))
			if (r.contains(part)) found.add(r);
		return found;
	}

	/** Row of the panel's list as its adapter makes it. */
	private static View row(Activity d, int position) {
		ListView list = (ListView) panel(d).findViewById(R.id.main_list);
		// Builds a new row on each call rather than returning the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a row of the panel's list. */
	private static void tap(Activity d, int position) {
		ListView list = (ListView) panel(d).findViewById(R.id.main_list);
		list.performItemClick(row(d, position), position, position);
	}

	private static String loaded(Activity d) {
		return shadowOf((WebView) panel(d).findViewById(R.id.WebViewControl)).getLastLoadedUrl();
	}

	@Test
	public void facebookPanelAsksToConnectThenShowsNearbyPlacesOrTheTagsPage() throws Exception {
		ActivityController<ActivityDetailView> c = open(102);
		select(c.get(), FACEBOOK);
		assertEquals("Connect to check out nearby Facebook content.", prompt(c.get()));
		connect(c, ActivityConnectFacebook.class);

		// no page linked: places near the tag, nearest first, and a tapped one opens its page
		awaitTitle(c.get(), "Nearby Facebook Places");
		assertEquals(4, ((ListView) panel(c.get()).findViewById(R.id.main_list)).getAdapter().getCount());
		assertEquals("Westfield San Francisco Centre", text(row(c.get(), 0), R.id.listrow_name));
		assertEquals("865 Market St, San Francisco, CA, 94103", text(row(c.get(), 0), R.id.listrow_addr));
		tap(c.get(), 0);
		awaitTitle(c.get(), "Westfield San Francisco Centre");
		assertEquals("http://www.facebook.com/110000000000103", loaded(c.get()));

	}

	@Test
	public void twitterPanelShowsTheTitleSearchAndRetweetsRepliesAndFollowsOnceConnected() throws Exception {
		ActivityController<ActivityDetailView> c = open(102);
		select(c.get(), TWITTER);
		awaitTitle(c.get(), "Powell Street Cable Car Turnaround");
		assertEquals("@sf_walker", text(row(c.get(), 0), R.id.listrow_user));
		row(c.get(), 0).findViewById(R.id.twitter_retweet).performClick();
		assertEquals("Connect to check out nearby Twitter content, ReTweet and reply to Tweets.", prompt(c.get()));
		connect(c, ActivityConnectTwitter.class);

		awaitTitle(c.get(), "Powell Street Cable Car Turnaround");
		LinearLayout p = panel(c.get());
		// notes the threads that send requests to Twitter's API (each request asks the cookie handler)
		List<Thread> callers = new CopyOnWriteArrayList<Thread>();
		CookieHandler.setDefault(new CookieHandler() {
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
				if ("api.twitter.com".equals(uri.getHost()))
					callers.add(Thread.currentThread());
				// No cookies are added to any request.
				return Collections.emptyMap();
			}

			public void put(URI uri, Map<String, List<String>> headers) {
			}
		});
		row(c.get(), 0).findViewById(R.id.twitter_retweet).performClick();
		assertTrue(text(p, R.id.retweet_tweet).startsWith("Waited 40 minutes"));
		p.findViewById(R.id.btn_retweet).performClick();
		assertEquals("You have retweeted", notice(c.get(), "Retweet Success"));
		assertEquals(1, sent("POST https://api.twitter.com/1.1/statuses/retweet/400000000000000004.json").size());

		row(c.get(), 0).findViewById(R.id.twitter_reply).performClick();
		EditText reply = (EditText) p.findViewById(R.id.reply_text);
		assertEquals("@sf_walker ", reply.getText().toString());
		reply.append("Worth it");
		// Characters left: "@sf_walker Worth it" has 19, and 140 - 19 = 121.
		assertEquals("121", text(p, R.id.reply_count));
		p.findViewById(R.id.btn_reply).performClick();
		assertEquals("You have replied", notice(c.get(), "Reply Success"));
		// The status is URL-encoded: %40 for @, %20 for spaces.
		assertEquals(1, sent("statuses/update.json status=%40sf_walker%20Worth%20it&in_reply_to_status_id=400000000000000004").size());
		// an empty reply: the server refuses it and the panel says so
		row(c.get(), 0).findViewById(R.id.twitter_reply).performClick();
		reply.setText("");
		p.findViewById(R.id.btn_reply).performClick();
		assertEquals("An unknown error occured. Please try again shortly.", notice(c.get(), "Reply Error"));
		// The empty reply is still sent, with an empty status.
		assertEquals(1, sent("statuses/update.json status=&").size());
		// the retweet and the replies were sent off the main thread
		assertEquals(3, callers.size());
		assertFalse(callers.contains(Looper.getMainLooper().getThread()));

		// a tapped tweet opens its author's profile, followed from there
		tap(c.get(), 0);
		awaitTitle(c.get(), "SF Walker");
		assertEquals("@sf_walker", text(p, R.id.profile_user));
		assertEquals("3 Tweets", text(p, R.id.profile_numourtweets));
		p.findViewById(R.id.btn_follow).performClick();
		assertEquals("You have successfully followed SF Walker.", notice(c.get(), "Follow Success"));
		assertEquals(1, sent("POST https://api.twitter.com/1.1/friendships/create.json screen_name=sf_walker").size());
	}

	@Test
	public void foursquarePanelShowsNearbyVenuesAndChecksInAndTipsAtTheChosenOneOnceConnected() throws Exception {
		ActivityController<ActivityDetailView> c = open(102);
		select(c.get(), FOURSQUARE);
		awaitTitle(c.get(), "Nearby Foursquare Places");
		assertEquals("Powell Street Station", text(row(c.get(), 0), R.id.listrow_name));
		assertEquals("899 Market St", text(row(c.get(), 0), R.id.listrow_addr));
		tap(c.get(), 0);
		awaitTitle(c.get(), "Powell Street Station");
		assertEquals("https://foursquare.com/v/4a1b2c3d4e5f60718293a107", loaded(c.get()));
		assertEquals("Exploring stories around 'Powell Street Station' in Storyscape!", text(panel(c.get()), R.id.post_text));
		panel(c.get()).findViewById(R.id.btn_doaction).performClick();
		panel(c.get()).findViewById(R.id.btn_checkin).performClick();
		assertEquals("Connect to check out nearby Foursquare content, check in and leave tips.", prompt(c.get()));
		connect(c, ActivityConnectFoursquare.class);

		// back on the chosen venue
		awaitTitle(c.get(), "Powell Street Station");
		LinearLayout p = panel(c.get());
		p.findViewById(R.id.btn_doaction).performClick();
		p.findViewById(R.id.btn_checkin).performClick();
		assertEquals("Nice! You're checked in at Powell Street Station.", notice(c.get(), "Check In"));
		// Prefix shared by every check-in request, up to the token.
		List<String> checkins = sent("POST https://api.foursquare.com/v2/checkins/add v=20120801&oauth_token=fsq");
		assertEquals(1, checkins.size());
		// The shout starts with the post text, with spaces form-encoded as '+'.
		assertTrue(checkins.get(0).contains("&venueId=4a1b2c3d4e5f60718293a107&shout=Exploring+stories"));
		p.findViewById(R.id.btn_doaction2).performClick();
		p.findViewById(R.id.btn_leavetip).performClick();
		assertEquals("Nice! You left a great tip at Powell Street Station.", notice(c.get(), "Left Tip"));
		// an empty tip: the server's 400 says what is wrong and the panel shows that
		((EditText) p.findViewById(R.id.post_text)).setText("");
		p.findViewById(R.id.btn_leavetip).performClick();
		assertEquals("Please write something for your tip.", notice(c.get(), "Tip Error"));
		// The accepted tip and the refused empty one.
		assertEquals(2, sent("POST https://api.foursquare.com/v2/tips/add").size());
	}

	@Test
	public void twitterFallsBackFromTitleToPlaceNameToTweetsNearTheTag() {
		ActivityController<ActivityDetailView> c = open(103);
		select(c.get(), TWITTER);
		awaitTitle(c.get(), "Nearby Tweets");
		List<String> searches = new ArrayList<String>();
		for (String r : sent("search.twitter.com"))
			searches.add(r.substring(0, r.indexOf("&token=")));
		// Order of the fallback: the title, then the place name, then a 1 mi radius around the
		// tag. %27, %26 and %2C encode the apostrophe, '&' and ','.
		assertEquals(Arrays.asList("GET http://search.twitter.com/search.json?q=Lotta%27s+Fountain",
				"GET http://search.twitter.com/search.json?q=Market+St+%26+Kearny+St%2C+San+Francisco",
				"GET http://search.twitter.com/search.json?geocode=37.78775,-122.4035,1mi"), searches);
		// newest first; ages in minutes under an hour, hours under a day, else the day
		String[] ages = new String[5];
		for (int k = 0; k < 5; k++) ages[k] = text(row(c.get(), k), R.id.listrow_time);
		assertEquals(Arrays.asList("12m", "35m", "1h", "5h"), Arrays.asList(ages).subList(0, 4));
		// A date such as "3 Mar": one or two digits, a space, then a capitalised three-letter
		// month.
		assertTrue(ages[4], ages[4].matches("\\d{1,2} [A-Z][a-z]{2}"));
	}
}
