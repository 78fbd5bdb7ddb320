/*
 * Drives the nearby, featured, channels, settings and notification-settings screens under
 * Robolectric against StubServer, and checks what they show, what they store and which requests
 * they send. setUp authorizes the app, empties the static channel map and records in mark how many
 * requests the server has logged so far. sent() then counts only the requests made after that
 * mark, so each test counts its own calls. tearDown puts the static units flag, channels and
 * reload flag back, so no test depends on the order the tests run in. nearby() builds the main
 * list and only then feeds it a location fix, and loaded() waits until a page is shown.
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
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabetor.utils.ListViewMediaManager;
import com.drabetor.utils.LocationMan;
import com.drabetor.utils.SettingsDataSource;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import stubserver.StubServer;

/** Jobs: nearby tags, featured tags, channels, settings (distance units, links), notification settings. */
@RunWith(RobolectricTestRunner.class)
public class ListSettingsJobsTest {
	/**
	 * The Robolectric application; the data sources and the media manager are built on it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	// the stand-in's request log is kept for the whole JVM: count from this test's start
	private static int mark;

	@Before
	public void setUp() {
		TestSupport.authorize(ctx);
		// ConfigClass.app is static, so without this the channels loaded by an earlier test would
		// still be present when this one starts.
		ConfigClass.app.mChannels.clear();
		// For example, if earlier tests left 10 entries in the log, mark is 10 and sent() searches
		// only entries 10 onwards.
		mark = StubServer.get().requests().size();
	}

	@After
	public void tearDown() {
		// app state is static: leave miles, no channels and no pending reload to the other tests
		ConfigClass.app.use_metrics = false;
		ConfigClass.app.mChannels.clear();
		ConfigClass.forceTagReload = false;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static int bg(View v) {
		// Compares backgrounds by the resource id Robolectric recorded when they were created, so
		// assertions can name R.drawable ids.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static Intent next(Activity a, Class<? extends Activity> expected) {
		// Takes the next intent from the shadow's queue, so repeated calls check the screens in
		// the order they were started; with none queued, i is null and the test fails on
		// getComponent.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	private static int sent(String part) {
		List<String> log = StubServer.get().requests();
		// With mark 10 and a 14-entry log, only entries 10 to 13 are filtered, and every one
		// containing part counts once.
		return (int) log.subList(mark, log.size()).stream().filter(r -> r.contains(part)).count();
	}

	private static boolean idle(Activity a) {
		// The notifier container holds a child while a load is under way; no children means the
		// screen is idle.
		return ((ViewGroup) a.findViewById(R.id.ARNotifyerView)).getChildCount() == 0;
	}

	private String saved(String key) {
		// Each read opens and closes its own data source, so no handle stays open between
		// assertions.
		SettingsDataSource ds = new SettingsDataSource(ctx);
		ds.open();
		String s = ds.getS(key);
		ds.close();
		return s;
	}

	private int savedI(String key) {
		SettingsDataSource ds = new SettingsDataSource(ctx);
		ds.open();
		int i = ds.getI(key);
		ds.close();
		return i;
	}

	/** Waits until the list shows a loaded page (at least the blank header and the load-more footer). */
	private static ListView loaded(Activity a, int minCount) {
		ListView lv = a.findViewById(R.id.main_list);
		// A minCount of 2 is met by the header and footer alone, i.e. an empty result; larger
		// values also need tag rows.
		assertTrue(TestSupport.waitFor(() -> idle(a) && lv.getAdapter().getCount() >= minCount, 20000));
		return lv;
	}

	/** Opens the nearby list and feeds it a fix at the place; returns once its first page is shown. */
	private static ActivityController<ActivityMainView> nearby(double lat, double lon) {
		// setup() runs create, start and resume before any fix exists, so the screen is already
		// waiting for a location when the fix arrives.
		ActivityController<ActivityMainView> c = Robolectric.buildActivity(ActivityMainView.class).setup();
		TestSupport.setLocation(lat, lon);
		loaded(c.get(), 2);
		return c;
	}

	/** The titles of the tiles shown in a nearby row. */
	private static String titles(ListView lv, int position) {
		View row = lv.getAdapter().getView(position, null, lv);
		StringBuilder s = new StringBuilder();
		// Each pair is a tile's click area, whose visibility decides whether the tile counts, and
		// its title view.
		int[][] ids = { { R.id.list_click_01, R.id.list_title_01 }, { R.id.list_click_02, R.id.list_title_02 }, { R.id.list_click_03, R.id.list_title_03 } };
		for (int[] id : ids)
			if (row.findViewById(id[0]).getVisibility() == View.VISIBLE)
				s.append(s.length() > 0 ? "|" : "").append(text(row, id[1]));
		return s.toString();
	}

	private static void loadMore(ListView lv) {
		// The last adapter position is the load-more footer; a new view is made for it and its
		// tap_to_load control clicked.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.tap_to_load).performClick();
	}

	@Test
	public void nearbyShowsTagsInRowsOfThreePagesRefreshesAndLeadsOn() {
		ActivityMainView a = nearby(TestSupport.SF_LAT, TestSupport.SF_LON).get();
		ListView lv = loaded(a, 6);
		// channels first, then the tags of every switched-on channel
		List<String> all = StubServer.get().requests();
		// The requests are joined in the order they were logged, so comparing indexOf results
		// shows which request came first.
		String log = String.join("\n", all.subList(mark, all.size()));
		int channels = log.indexOf("/v2/channels/get?");
		// channels >= 0 requires that a channel request was made; with no tags request, indexOf
		// returns -1 and the comparison fails.
		assertTrue(channels >= 0 && channels < log.indexOf("/v2/tags/get?"));
		// Exactly one page-0 tags request, matched on its whole query, including the coordinates
		// as the app writes them and the list of switched-on channels.
		assertEquals(1, sent("/v2/tags/get?lat=37.788&lon=-122.4075&r=5000&l=45&p=0&t=0&c=0:1:2:3:4:&"));

		// blank header, eleven tags nearest first three to a row, load-more footer
		assertEquals(6, lv.getAdapter().getCount());
		assertEquals("Chinatown Dragon Gate|Lotta's Fountain|Powell Street Cable Car Turnaround", titles(lv, 1));
		// Position 4 is the last tag row and holds the two remaining tags, so only two tiles are
		// visible.
		assertEquals("Painted Ladies|Mission Dolores", titles(lv, 4));
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("Arts", text(row, R.id.list_channel_text_01));
		// The channel colour is set as a ColorDrawable background on the tile's bar.
		assertEquals(0xFF8B008B, ((ColorDrawable) row.findViewById(R.id.list_channel_bar_01).getBackground()).getColor());
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_dir_01).getVisibility());
		// the range bar starts at the closest tag: 325 m
		assertEquals("0.2", text(a, R.id.range_text));
		assertEquals("miles away", text(a, R.id.range_text_type));
		// A list with tags shows no "nothing found" dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		row.findViewById(R.id.list_tag_02).performClick();
		Intent detail = next(a, ActivityDetailView.class);
		// The second tile of row 2 opens tag 105; isfixed is false because the place came from a
		// live fix.
		assertEquals(105, detail.getIntExtra("tagid", 0));
		assertFalse(detail.getBooleanExtra("isfixed", true));

		// load more asks for pages 1 to 4, appends them (all eleven tags came on page 0) and stops there
		for (int p = 1; p <= 4; p++) {
			loadMore(lv);
			// page is final so the lambda below can use it; sent must find exactly one request for
			// that page.
			final String page = "&p=" + p + "&";
			assertTrue(TestSupport.waitFor(() -> idle(a) && sent(page) == 1, 10000));
			// The count stays at 6 because the later pages add no rows.
			assertEquals(6, lv.getAdapter().getCount());
		}
		loadMore(lv);
		// Runs the pending main-looper work so that any request the tap started has started before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(idle(a));
		assertEquals(0, sent("&p=5&"));

		// refresh asks for a new fix and starts again from page 0
		a.findViewById(R.id.btn_refresh).performClick();
		assertEquals("Updating your location...", text(a, R.id.progress_text));
		// This fix answers the location request that the refresh started.
		TestSupport.setLocation(TestSupport.SF_LAT, TestSupport.SF_LON);
		// Two page-0 requests in total: the first load and the refresh.
		assertTrue(TestSupport.waitFor(() -> idle(a) && sent("&p=0&") == 2, 10000));
		assertEquals(6, lv.getAdapter().getCount());
		// a second tap while the page loads neither drops a row nor skips a page
		loadMore(lv);
		// The second tap comes at once, while page 1 is still loading.
		loadMore(lv);
		assertTrue(TestSupport.waitFor(() -> idle(a) && sent("&p=1&") == 2, 10000));
		// waitFor returning false after 1000 ms means no second page-2 request appeared in that
		// time.
		assertFalse(TestSupport.waitFor(() -> sent("&p=2&") > 1, 1000));
		assertEquals("Painted Ladies|Mission Dolores", titles(lv, 4));

		// the bottom menu and the top bar
		int[] buttons = { R.id.menu_btn_2, R.id.menu_btn_3, R.id.menu_btn_4, R.id.btn_location };
		Class<?>[] screens = { ActivityFeaturedView.class, ActivityTravelLogView.class, ActivitySettingsView.class, ActivityLocation.class };
		for (int k = 0; k < buttons.length; k++) {
			a.findViewById(buttons[k]).performClick();
			// The array holds Class<?>, so asSubclass is needed to get the type next() expects.
			next(a, screens[k].asSubclass(Activity.class));
		}
	}

	private static int width(ImageView iv) {
		// The bitmap's width tells which image the view holds: 50 for the image loaded from url.
		return ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void aReusedTileKeepsItsLatestImageAndTagImagesComeOverHttps() throws InterruptedException {
		ListViewMediaManager m = new ListViewMediaManager(ctx);
		ImageView iv = new ImageView(ctx);
		String url = "https://api.imagehost.example/v2/tags/image?id=5101&s=50&t=0";
		m.loadImageURL(1, url, iv);
		// The first load must finish so that url's image is cached before the tile is reused.
		assertTrue(TestSupport.waitFor(() -> width(iv) == 50, 10000));
		// the tile asks for an uncached tag image, then is reused for the cached one at once
		m.loadImage(9001, iv);
		m.loadImageURL(1, url, iv);
		// Waits for the manager's download threads, named by class, so that a late download of the
		// uncached image has finished before the check.
		TestSupport.joinThreads("com.drabetor.utils.ListViewMediaManager$DownloadThread");
		// The tile keeps the later, cached image even though the earlier request for the uncached
		// one finished after it.
		assertEquals(50, width(iv));
		// The uncached image was still fetched once, over https.
		assertEquals(1, sent("GET https://api.imagehost.example/v2/tags/image?id=9001&"));
	}

	@Test
	public void newResultsLeaveTheTagsAndChannelsBeingReadUntouched() {
		TagManager tm = new TagManager();
		TestSupport.loadNearby(tm);
		// the list screens walk these on the main thread while the next results come in
		Iterator<Tag> tags = tm.mTags.values().iterator();
		Iterator<Channel> channels = ConfigClass.app.mChannels.values().iterator();
		tags.next();
		channels.next();
		TestSupport.loadNearby(tm);
		tags.next();
		channels.next();
		// The reload leaves the same 11 tags and adds no duplicates.
		assertEquals(11, tm.mTags.size());
	}

	@Test
	public void headingReadingsEitherSideOfNorthAverageToNorth() {
		ActivityController<ActivityMainView> c = Robolectric.buildActivity(ActivityMainView.class).create();
		SensorManager sm = (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The compass is added before start().resume(), so it is present by the time the screen
		// resumes.
		shadowOf(sm).addSensor(compass);
		c.start().resume().visible();
		for (int k = 0; k < 10; k++)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] { k % 2 == 0 ? 350 : 10, 0, 0 }).build());
		// Passes for any heading within 5 degrees of north on either side of the 0/360 wrap.
		assertTrue(ConfigClass.mHeading <= 5 || ConfigClass.mHeading >= 355);
	}

	@Test
	public void noTagsNearbyOffersChannelsOrFeatured() {
		// London: no tag within the 5 km range
		ActivityMainView a = nearby(51.5074, -0.1278).get();
		// Only the header and the footer: no tag rows.
		assertEquals(2, ((ListView) a.findViewById(R.id.main_list)).getAdapter().getCount());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("No Tags were found."));
		// The positive button opens channels and leaves the list open; the negative button below
		// opens featured and finishes it.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click handler that the dialog posted to the looper.
		shadowOf(Looper.getMainLooper()).idle();
		next(a, ActivityChannelsView.class);
		assertFalse(a.isFinishing());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		next(a, ActivityFeaturedView.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aFixedPlaceListsItsTagsWithoutArrowsOrRange() {
		// The fixed place is stored before the screen is built, so the screen finds it when it is
		// created.
		new LocationMan(ctx).setFixedLocation(48.8584, 2.2945, "Paris");
		ActivityMainView a = Robolectric.buildActivity(ActivityMainView.class).setup().get();
		ListView lv = loaded(a, 4);
		// the fixed place (kept as float) in mode 2
		assertEquals(1, sent("/v2/tags/get?lat=48.8583"));
		// Page 0 in mode 2, where the live-fix list used t=0.
		assertEquals(1, sent("&p=0&t=2&"));
		assertEquals("Paris", text(a, R.id.name_text));
		assertEquals(View.VISIBLE, a.findViewById(R.id.visit_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.range_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_refresh).getVisibility());
		View row = lv.getAdapter().getView(1, null, lv);
		// Tiles at a fixed place show no direction arrow.
		assertEquals(View.GONE, row.findViewById(R.id.list_dir_01).getVisibility());
		row.findViewById(R.id.list_tag_01).performClick();
		assertTrue(next(a, ActivityDetailView.class).getBooleanExtra("isfixed", false));
	}

	@Test
	public void noLocationFixOffersTryAgainWhichLoadsOnTheNextFix() {
		ActivityMainView a = Robolectric.buildActivity(ActivityMainView.class).setup().get();
		assertEquals("Finding your location...", text(a, R.id.progress_text));
		// Advances 16 s of looper time with no fix, after which the screen gives up and shows its
		// dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals("Unable to determine your location", text(a, R.id.dialog_title));
		// The first dialog button retries and shows the search progress again.
		a.findViewById(R.id.dialog_button1).performClick();
		assertEquals("Finding your location...", text(a, R.id.progress_text));
		TestSupport.setLocation(TestSupport.SF_LAT, TestSupport.SF_LON);
		loaded(a, 6);
	}

	@Test
	public void featuredListsTheFeaturedTagsAndOpensOne() {
		ActivityFeaturedView f = Robolectric.buildActivity(ActivityFeaturedView.class).setup().get();
		assertEquals("Finding your location...", text(f, R.id.progress_text));
		TestSupport.setLocation(TestSupport.SF_LAT, TestSupport.SF_LON);
		ListView lv = loaded(f, 4);
		// Exactly one request to the featured endpoint, for page 0 at the fix.
		assertEquals(1, sent("/v2/tags/featured?lat=37.788&lon=-122.4075&l=75&p=0&"));
		String[] expected = { "Chinatown Dragon Gate", "Ferry Building Marketplace", "Coit Tower", "Palais de Chaillot" };
		assertEquals(expected.length, lv.getAdapter().getCount());
		for (int p = 0; p < expected.length; p++)
			assertEquals(expected[p], text(lv.getAdapter().getView(p, null, lv), R.id.listrow_title));
		assertEquals("Architecture", text(lv.getAdapter().getView(2, null, lv), R.id.listrow_channel_text));

		// Position 1 is clicked with id 1 and opens tag 101.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		Intent i = next(f, ActivityDetailView.class);
		assertEquals(101, i.getIntExtra("tagid", 0));
		assertTrue(i.getBooleanExtra("isfeatured", false));
		assertEquals("Featured", i.getStringExtra("backb"));
		// The detail screen is built from the intent that the list started.
		Activity d = Robolectric.buildActivity(ActivityDetailView.class, i).setup().get();
		// the Ferry Building, 1471 m from Union Square
		assertTrue(TestSupport.waitFor(() -> "0.9 mi".equals(text(d, R.id.details_distance)), 10000));
	}

	/** Opens the channels screen from the nearby list's top bar. */
	private ActivityChannelsView channels(ActivityController<ActivityMainView> main) {
		main.get().findViewById(R.id.btn_channels).performClick();
		Intent i = next(main.get(), ActivityChannelsView.class);
		// Pauses the main screen, as happens when another screen covers it; main.resume() below
		// brings it back.
		main.pause();
		ActivityChannelsView c = Robolectric.buildActivity(ActivityChannelsView.class, i).setup().get();
		// Waits until the channels screen has finished loading.
		assertTrue(TestSupport.waitFor(() -> idle(c), 10000));
		return c;
	}

	@Test
	public void switchingAChannelOffIsSavedAndReloadsNearbyWithoutIt() {
		ActivityController<ActivityMainView> main = nearby(TestSupport.SF_LAT, TestSupport.SF_LON);
		ActivityChannelsView c = channels(main);
		ListView lv = c.findViewById(R.id.main_list);
		// four channels, three to a row
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		// The third tile of the first row.
		assertEquals("Food & Drink", text(row, R.id.channel_title_03));
		row.findViewById(R.id.channel_click_03).performClick();
		// Stored as id~switch pairs joined by '|', with channel 3 now 0.
		assertEquals("1~1|2~1|3~0|4~1", saved("channels"));
		assertTrue(ConfigClass.forceTagReload);
		c.findViewById(R.id.btn_done).performClick();
		assertTrue(c.isFinishing());

		// Resuming with forceTagReload set makes the list load again without the switched-off
		// channel.
		main.resume();
		ListView list = main.get().findViewById(R.id.main_list);
		assertTrue(TestSupport.waitFor(() -> idle(main.get()) && sent("&c=0:1:2:4:&") == 1, 10000));
		// The reload clears the flag.
		assertFalse(ConfigClass.forceTagReload);
		// nine tags without Food & Drink's Ferry Building and Ghirardelli Square
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Yerba Buena Gardens|Transamerica Pyramid|City Lights Booksellers", titles(list, 2));
		assertEquals("Coit Tower|Painted Ladies|Mission Dolores", titles(list, 3));
	}

	@Test
	public void channelsScreenAppliesStoredSwitchesAndSelectAllOrNoneSetsEveryChannel() {
		SettingsDataSource ds = new SettingsDataSource(ctx);
		ds.open();
		// channel 9 is no longer served: its switch is kept
		ds.saveS("channels", "3~0|9~0");
		ds.close();
		ActivityChannelsView c = Robolectric.buildActivity(ActivityChannelsView.class).setup().get();
		TestSupport.setLocation(TestSupport.SF_LAT, TestSupport.SF_LON);
		ListView lv = loaded(c, 2);
		// The served channels are merged in switched on, channel 3 keeps its stored 0, and the
		// unserved 9 keeps its place at the end.
		assertEquals("1~1|2~1|3~0|4~1|9~0", saved("channels"));
		assertEquals(R.drawable.onoff_off, bg(lv.getAdapter().getView(0, null, lv).findViewById(R.id.channel_onoff_03)));
		c.findViewById(R.id.btn_selectnone).performClick();
		// Select none sets every served channel to 0 and leaves 9 as stored.
		assertEquals("1~0|2~0|3~0|4~0|9~0", saved("channels"));
		assertEquals(R.drawable.onoff_off, bg(lv.getAdapter().getView(0, null, lv).findViewById(R.id.channel_onoff_01)));
		// Cleared so that the last assertion shows select all sets the flag again.
		ConfigClass.forceTagReload = false;
		c.findViewById(R.id.btn_selectall).performClick();
		assertEquals("1~1|2~1|3~1|4~1|9~0", saved("channels"));
		assertEquals(R.drawable.onoff_on, bg(lv.getAdapter().getView(0, null, lv).findViewById(R.id.channel_onoff_03)));
		assertTrue(ConfigClass.forceTagReload);
	}

	@Test
	public void settingsSwitchToKilometresAndLinkToTheOtherScreens() {
		ActivityMainView main = nearby(TestSupport.SF_LAT, TestSupport.SF_LON).get();
		main.findViewById(R.id.menu_btn_4).performClick();
		Activity s = Robolectric.buildActivity(ActivitySettingsView.class, next(main, ActivitySettingsView.class)).setup().get();
		// Miles are shown first because tearDown leaves use_metrics false.
		assertEquals(R.drawable.distance_mi, bg(s.findViewById(R.id.toggle_distance)));
		s.findViewById(R.id.btn_distance).performClick();
		assertEquals(R.drawable.distance_km, bg(s.findViewById(R.id.toggle_distance)));
		// The choice is stored as the integer 1.
		assertEquals(1, savedI("use_metrics"));

		int[] buttons = { R.id.btn_notifications, R.id.btn_about, R.id.btn_facebook, R.id.btn_foursquare };
		Class<?>[] screens = { ActivityNotificationsSettingsView.class, ActivityAboutView.class, ActivityConnectFacebook.class, ActivityConnectFoursquare.class };
		for (int k = 0; k < buttons.length; k++) {
			s.findViewById(buttons[k]).performClick();
			// The first two buttons start plain activities; the last two start for a result and
			// are read from that queue.
			Intent i = k < 2 ? next(s, screens[k].asSubclass(Activity.class)) : shadowOf(s).getNextStartedActivityForResult().intent;
			assertEquals(screens[k].getName(), i.getComponent().getClassName());
		}

		// back to nearby through the menu: the range is now in kilometres (325 m)
		s.findViewById(R.id.menu_btn_1).performClick();
		// The menu button finishes the settings screen.
		assertTrue(s.isFinishing());
		ActivityMainView again = Robolectric.buildActivity(ActivityMainView.class, next(s, ActivityMainView.class)).setup().get();
		loaded(again, 6);
		// 325 m is 0.325 km, shown to one decimal as "0.3".
		assertEquals("0.3", text(again, R.id.range_text));
		assertEquals("kilometers away", text(again, R.id.range_text_type));
	}

	private void assertNotifications(ActivityNotificationsSettingsView n, int wantToGo, int newStories, int perDay, int radius, String range) {
		assertEquals(wantToGo, bg(n.findViewById(R.id.toggle_passingwanttogo)));
		assertEquals(newStories, bg(n.findViewById(R.id.toggle_newstories)));
		assertEquals(perDay, ((SeekBar) n.findViewById(R.id.maxperday)).getProgress());
		assertEquals(radius, ((SeekBar) n.findViewById(R.id.radiuscontrol)).getProgress());
		assertEquals(range, text(n, R.id.rangetext));
	}

	@Test
	public void notificationSettingsAreKeptAndShowTheRadius() {
		Activity s = Robolectric.buildActivity(ActivitySettingsView.class).setup().get();
		s.findViewById(R.id.btn_notifications).performClick();
		Intent i = next(s, ActivityNotificationsSettingsView.class);
		ActivityNotificationsSettingsView n = Robolectric.buildActivity(ActivityNotificationsSettingsView.class, i).setup().get();
		// nothing saved: both off, no daily maximum, radius index 2 = 644 m
		assertNotifications(n, R.drawable.onoff_off2, R.drawable.onoff_off2, 0, 2, "0.4 mi");
		n.findViewById(R.id.toggle_passingwanttogo).performClick();
		n.findViewById(R.id.toggle_newstories).performClick();
		((SeekBar) n.findViewById(R.id.maxperday)).setProgress(4);
		// index 9 of 18: 100 + 4900 / 2 = 2550 m
		((SeekBar) n.findViewById(R.id.radiuscontrol)).setProgress(9);
		// 2550 m / 1609.34 is about 1.58 miles, shown as "1.6 mi".
		assertEquals("1.6 mi", text(n, R.id.rangetext));
		// Done finishes the screen and stores the values checked below.
		n.findViewById(R.id.btn_done).performClick();
		assertTrue(n.isFinishing());
		// stored as the notification service reads them: switches 1 on / 2 off, bars index + 1
		assertEquals(1, savedI("not_passingwanttogo"));
		// Progress 4 is stored as 4 + 1 = 5.
		assertEquals(5, savedI("not_maxperday"));
		// Progress 9 is stored as 9 + 1 = 10.
		assertEquals(10, savedI("not_radius"));

		// Built again from the same intent, the screen reads back the stored values.
		n = Robolectric.buildActivity(ActivityNotificationsSettingsView.class, i).setup().get();
		assertNotifications(n, R.drawable.onoff_on2, R.drawable.onoff_on2, 4, 9, "1.6 mi");
		// back keeps changes too; the bar stops at index 18 (5000 m)
		n.findViewById(R.id.toggle_newstories).performClick();
		((SeekBar) n.findViewById(R.id.radiuscontrol)).setProgress(30);
		// Leaving with the back key also stores the changes.
		n.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		n = Robolectric.buildActivity(ActivityNotificationsSettingsView.class, i).setup().get();
		// setProgress(30) is clamped to index 18, which is 5000 m, about 3.1 miles; newstories is
		// now off.
		assertNotifications(n, R.drawable.onoff_on2, R.drawable.onoff_off2, 4, 18, "3.1 mi");
	}
}
