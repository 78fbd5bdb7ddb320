/*
 * Drives the account connect and logout screens and the background notification service under
 * Robolectric, then checks what they store and show. Each test starts from setUp, which authorizes
 * the app and empties the shared channel state. The connect tests reach their screens through
 * clickConnect, and the notification tests through runService. The notification tests write their
 * switches and limits with notifySettings before calling runService, because the service is
 * started only after the settings are stored. Results are read back from the travel log store and
 * the notification manager.
 */
package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.PushHistoryDataSource;
import com.drabetor.utils.SettingsDataSource;
import com.drabetor.utils.TravelLogDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs: connect and log out Twitter / Facebook, background notifications (ServiceTagwhat). */
@RunWith(RobolectricTestRunner.class)
public class ConnectNotifyJobsTest {
	/**
	 * The data sources in these tests are opened on this application context, so they read and
	 * write the same stores that the screens and the service under test report through.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Done first in every test, so each screen or service built later starts from an
		// authorized app and does not depend on the order the tests run in.
		TestSupport.authorize(ctx);
		// channel state is static and other tests switch channels
		ConfigClass.app.mChannels.clear();
	}

	/** Clicks a connect/logout button and runs the connect screen it starts. */
	private <T extends Activity> T clickConnect(Activity from, int button, Class<T> screen, String action) {
		// The click only records the started activity. The shadow hands back the next activity
		// started for a result, so a button that started nothing gives null and the test fails at
		// the field access.
		from.findViewById(button).performClick();
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		// Both the target class and the action extra are checked before anything is built, so a
		// wrong button or a connect/logout mix-up fails here and not inside the connect screen.
		assertEquals(screen.getName(), i.getComponent().getClassName());
		assertEquals(action, i.getStringExtra("action"));
		// The screen is built from the captured intent so it sees the same extras. setup runs
		// create, start and resume, so the returned screen has already acted on its action.
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void twitterConnectsFromSettingsThroughTheConnectPageAndLogsOut() throws Exception {
		// Kept as a controller rather than a bare activity, so pause/resume can be driven later to
		// make the screen refresh its label.
		ActivityController<ActivitySettingsView> settings = Robolectric.buildActivity(ActivitySettingsView.class).setup();
		assertEquals("Connect Twitter", text(settings.get(), R.id.text_twitter));

		ActivityConnectTwitter connect = clickConnect(settings.get(), R.id.btn_twitter, ActivityConnectTwitter.class, "connect");
		// The connect screen finishes with RESULT_OK only after the page has been followed. The
		// two asserts below check both the finish and the result.
		TestSupport.followConnectPage(connect);
		assertTrue(connect.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());

		// The label is checked only after a pause/resume cycle, which is the point at which the
		// settings screen is expected to re-read the stored connection.
		settings.pause().resume();
		assertEquals("Logout Twitter", text(settings.get(), R.id.text_twitter));

		// No page is followed for logout: the screen has to finish with RESULT_OK during setup
		// alone.
		ActivityConnectTwitter logout = clickConnect(settings.get(), R.id.btn_twitter, ActivityConnectTwitter.class, "logout");
		assertTrue(logout.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(logout).getResultCode());
		settings.pause().resume();
		assertEquals("Connect Twitter", text(settings.get(), R.id.text_twitter));
	}

	@Test
	public void facebookConnectFillsTheProfileAndLogoutClearsIt() {
		ActivityController<ActivityTravelLogConnectView> log = Robolectric.buildActivity(ActivityTravelLogConnectView.class).setup();
		assertEquals(View.GONE, log.get().findViewById(R.id.profile_layout).getVisibility());
		// Captured so that assertNotSame at the end can show a different drawable object was set
		// after connecting, without comparing pixels.
		Drawable placeholder = ((ImageView) log.get().findViewById(R.id.profile_image)).getDrawable();

		final ActivityConnectFacebook connect = clickConnect(log.get(), R.id.btn_facebook, ActivityConnectFacebook.class, "connect");
		// The connect screen finishes on another thread, so the test polls for up to 10000 ms
		// instead of asserting at once.
		assertTrue(TestSupport.waitFor(() -> connect.isFinishing(), 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		CredentialsDataSource cds = new CredentialsDataSource(ctx);
		cds.open();
		HashMap<String, String> fb = cds.getService("facebook");
		cds.close();
		// field1 must be non-empty. field2 must parse as a long that lies after the current time
		// in milliseconds, so a past value or a non-numeric one fails the test.
		assertTrue(fb.get("field1").length() > 0);
		assertTrue(Long.parseLong(fb.get("field2")) > System.currentTimeMillis());

		log.pause().resume();
		assertEquals("Logout Facebook", text(log.get(), R.id.text_facebook));
		SettingsDataSource ds = new SettingsDataSource(ctx);
		ds.open();
		// The stored name must be non-empty and must also be the text the profile row shows, which
		// ties the settings store to the screen.
		String name = ds.getS("profile_name");
		ds.close();
		assertTrue(name.length() > 0);
		assertEquals(name, text(log.get(), R.id.name));
		assertEquals(View.VISIBLE, log.get().findViewById(R.id.profile_layout).getVisibility());
		assertNotSame(placeholder, ((ImageView) log.get().findViewById(R.id.profile_image)).getDrawable());

		// Logout is asserted without waiting, so its result must already be set once setup
		// returns.
		ActivityConnectFacebook logout = clickConnect(log.get(), R.id.btn_facebook, ActivityConnectFacebook.class, "logout");
		assertEquals(Activity.RESULT_OK, shadowOf(logout).getResultCode());
		log.pause().resume();
		assertEquals("Connect Facebook", text(log.get(), R.id.text_facebook));
		assertEquals(View.GONE, log.get().findViewById(R.id.profile_layout).getVisibility());
	}

	/** Stores the notification settings as the settings screen does (switches 1 on / 2 off, index + 1). */
	private void notifySettings(int wantToGo, int newStories, int maxPerDay) {
		// Written before runService starts the service. The radius is the same in every test, so
		// each run searches the same area.
		SettingsDataSource ds = new SettingsDataSource(ctx);
		ds.open();
		ds.saveI("not_passingwanttogo", wantToGo);
		ds.saveI("not_passingnewstories", newStories);
		ds.saveI("not_maxperday", maxPerDay);
		ds.saveI("not_radius", 3); // index 2: 644 m
		ds.close();
	}

	/** Starts the service as the alarm does, near Union Square, and waits until it stops itself. */
	private ArrayList<Integer> runService() {
		// The alarm extra makes the start look like the alarm's own start, as the helper's comment
		// says.
		Intent alarm = new Intent(ctx, ServiceTagwhat.class).putExtra("alarm", true);
		// Created and started with flags 0 and start id 1. The location below is set only after
		// this call.
		final Service service = Robolectric.buildService(ServiceTagwhat.class, alarm).create().startCommand(0, 1).get();
		TestSupport.setLocation(TestSupport.SF_LAT, TestSupport.SF_LON);
		// Polls for up to 10 s until the service calls stopSelf, so a run that never stops fails
		// here.
		assertTrue(TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000));
		TravelLogDataSource tl = new TravelLogDataSource(ctx);
		tl.open();
		// Reads list type 2 of the travel log, which in the first test holds the same three rows
		// as the notifications screen. The keys are copied into a new list so the store can be
		// closed before returning.
		ArrayList<Integer> ids = new ArrayList<Integer>(tl.getTags(2).keySet());
		tl.close();
		return ids;
	}

	private NotificationManager notifications() {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void serviceListsNearbyTagsOnceAndNotifiesWithTheListIntent() {
		// Both switches on (1), with a day maximum of 10, high enough that the three nearby tags
		// are not capped.
		notifySettings(1, 1, 10);
		// Arts switched off on the channels screen: its Yerba Buena Gardens (107) is near but left out.
		SettingsDataSource ds = new SettingsDataSource(ctx);
		ds.open();
		ds.saveS("channels", "1~1|4~0");
		ds.close();
		// The ids are sorted before comparing, because the test does not rely on the store's
		// order.
		ArrayList<Integer> ids = runService();
		// the three other data-file tags within 644 m of Union Square
		assertEquals(Arrays.asList(102, 103, 106), ids.stream().sorted().toList());
		// Only one notification is posted for the three listed tags.
		assertEquals(1, shadowOf(notifications()).size());
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		// The notification opens the splash screen, not the list directly; the view extra names
		// the list it is meant to go on to.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ActivitySplashView.class.getName(), open.getComponent().getClassName());
		assertEquals("travel_log_notifications", open.getStringExtra("view"));
		// A freshly built notifications screen lists the same three rows that runService returned.
		Activity list = Robolectric.buildActivity(ActivityTravelLogNotificationsView.class).setup().get();
		assertEquals(3, ((ListView) list.findViewById(R.id.main_list)).getAdapter().getCount());

		// Not again on the next start, even for a tag deleted from the list since (push history).
		notifications().cancelAll();
		TravelLogDataSource tl = new TravelLogDataSource(ctx);
		tl.open();
		// Deleted from the travel log only, so the push history still holds 106.
		tl.deleteTag(106);
		tl.close();
		// Two ids remain, 102 and 103, so 106 is not added back. After cancelAll, zero
		// notifications shows this run posted none.
		assertEquals(2, runService().size());
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void wantToGoOnlyPushesWantToGoTagsUpToTheDayMaximum() {
		TravelLogDataSource tl = new TravelLogDataSource(ctx);
		tl.open();
		// Saved with type 0, the want-to-go list, so these two tags are the only want-to-go
		// candidates.
		tl.saveTag(107, "", "", 0, "Yerba Buena Gardens", "", 0, "", 37.785, -122.402, "", 0, 0);
		tl.saveTag(103, "", "", 0, "Lotta's Fountain", "", 0, "", 37.788, -122.403, "", 0, 0);
		tl.close();
		// a tag opened on the detail screen today (state 2) does not count toward the maximum
		PushHistoryDataSource ph = new PushHistoryDataSource(ctx);
		ph.open();
		ph.saveTag(101, 2);
		ph.close();
		// Want to go on (1), new stories off (2), at most 1 per day.
		notifySettings(1, 2, 1);
		ArrayList<Integer> ids = runService();
		assertEquals(1, ids.size());
		// Exactly one tag, 103, gets through. If the opened tag 101 counted toward the maximum of
		// 1, none would be pushed and this would fail.
		assertEquals(103, (int) ids.get(0));
	}

	@Test
	public void bothSwitchesOffDoesNothing() {
		// Both switches set to 2 (off).
		notifySettings(2, 2, 10);
		assertEquals(0, runService().size());
		assertEquals(0, shadowOf(notifications()).size());
	}
}
