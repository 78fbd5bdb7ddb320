/*
 * Robolectric tests that drive the splash, settings, login, share and why-connect screens end to
 * end against StubServer. Robolectric does not start the next screen on its own, so each screen is
 * built by hand from the intent the previous screen started. Device and account state pass between
 * the steps through ConfigClass.app, the settings table and the credentials table. The login
 * helpers share the select field, so openLogin must run before finishAndResume.
 */
package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.SettingsDataSource;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs: start-up (splash, tutor), the app account from settings, sharing a tag, why connect. */
@RunWith(RobolectricTestRunner.class)
public class AccountShareJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * This is set by openLogin and read by finishAndResume.
	 */
	private ActivityLoginSelectView select;

	@Before
	public void setUp() {
		// Before every test the stub server is started and a location is set at SF_LAT, SF_LON,
		// before any screen is built.
		TestSupport.startServer();
		TestSupport.setLocation(TestSupport.SF_LAT, TestSupport.SF_LON);
	}

	/** Runs the splash through its delayed checks; returns the screen it started, or null. */
	private Intent runSplash(Intent intent) {
		Activity splash = Robolectric.buildActivity(ActivitySplashView.class, intent).setup().get();
		// Advancing the main looper's clock by 3600 ms runs the splash's posted delays without a
		// real wait. The splash must have finished by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		assertTrue(splash.isFinishing());
		// Only the first screen the splash started is returned, or null if it started none.
		return shadowOf(splash).getNextStartedActivity();
	}

	private static String started(Intent i) {
		// This works only for explicit intents, which carry a component. Every intent checked here
		// is built with a class.
		return i.getComponent().getClassName();
	}

	@Test
	public void firstLaunchShowsTutorThenMainAndLaterLaunchesGoStraightOn() {
		// On a first launch the splash routes to the notification tutor, and the tutor's done
		// button leads to the main screen.
		Intent next = runSplash(new Intent(ctx, ActivitySplashView.class));
		assertEquals(ActivityNotificationTutor.class.getName(), started(next));
		Activity tutor = Robolectric.buildActivity(ActivityNotificationTutor.class, next).setup().get();
		tutor.findViewById(R.id.btn_done).performClick();
		next = shadowOf(tutor).getNextStartedActivity();
		assertEquals(ActivityMainView.class.getName(), started(next));
		assertTrue(tutor.isFinishing());
		Activity main = Robolectric.buildActivity(ActivityMainView.class, next).setup().get();
		// The location is set again once the main screen exists, and the list is then polled for
		// up to 20 s until it has at least one row.
		TestSupport.setLocation(TestSupport.SF_LAT, TestSupport.SF_LON);
		ListView list = main.findViewById(R.id.main_list);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() > 0, 20000));

		// A second launch in the same test skips the tutor and starts the main screen directly.
		assertEquals(ActivityMainView.class.getName(), started(runSplash(new Intent(ctx, ActivitySplashView.class))));

		// A "view" extra of travel_log_notifications routes the splash to the notifications screen
		// and adds notification=true to the intent.
		Intent fromNotification = new Intent(ctx, ActivitySplashView.class).putExtra("view", "travel_log_notifications");
		next = runSplash(fromNotification);
		assertEquals(ActivityTravelLogNotificationsView.class.getName(), started(next));
		assertTrue(next.getBooleanExtra("notification", false));
	}

	/**
	 * Stores a device token, the device id "d1" and a tagwhat account for user walker, so that a
	 * splash run starts out authorized.
	 */
	private void saveSession(String deviceToken) {
		SettingsDataSource ds = new SettingsDataSource(ctx);
		ds.open();
		ds.saveS("deviceToken", deviceToken);
		ds.saveS("deviceID", "d1");
		ds.close();
		CredentialsDataSource cds = new CredentialsDataSource(ctx);
		cds.open();
		cds.saveService("tagwhat", "walker", "secret12", "", "");
		cds.close();
	}

	private boolean hasAccount() {
		CredentialsDataSource cds = new CredentialsDataSource(ctx);
		cds.open();
		// The account counts as present when the stored tagwhat service has a field1 entry.
		boolean has = cds.getService("tagwhat").containsKey("field1");
		cds.close();
		return has;
	}

	@Test
	public void backDuringTheSplashDelayStartsNothing() {
		ActivityController<ActivitySplashView> c = Robolectric.buildActivity(ActivitySplashView.class).setup();
		// Back is pressed before the splash delays run, then the activity is torn down. The later
		// idle must then start no screen and show no dialog.
		c.get().onBackPressed();
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void unreachableServerEndsTheSplashAndKeepsTheSession() throws Exception {
		saveSession("t1");
		String port = System.getProperty("http.proxyPort");
		// A loopback port is bound and closed at once, so connections through the proxy on that
		// port are refused. The earlier proxy port is put back in the finally block.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		try {
			// With the server out of reach, the splash starts nothing and the stored account
			// survives; authApp leaves the device data alone in that case (result 3).
			assertNull(runSplash(new Intent(ctx, ActivitySplashView.class)));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertTrue(hasAccount());
	}

	@Test
	public void refusedDeviceIsWipedAndRegisteredAgain() {
		// The stub server is expected to refuse the token "stale". The test then checks that the
		// account is dropped, that the device registers again and goes to the tutor, and that the
		// new token is both in ConfigClass.app and saved in settings.
		saveSession("stale");
		assertEquals(ActivityNotificationTutor.class.getName(), started(runSplash(new Intent(ctx, ActivitySplashView.class))));
		assertFalse(hasAccount());
		SettingsDataSource ds = new SettingsDataSource(ctx);
		ds.open();
		assertEquals(ConfigClass.app.deviceToken, ds.getS("deviceToken"));
		ds.close();
		assertNotEquals("stale", ConfigClass.app.deviceToken);
	}

	/** Settings -> login choice -> login screen for the action; returns the login screen's controller. */
	private ActivityController<ActivityLoginView> openLogin(ActivityController<ActivitySettingsView> settings, int button) {
		// The tagwhat button opens the login choice. The chosen button there starts the login
		// screen for a result, and that intent is used to build it.
		settings.get().findViewById(R.id.btn_tagwhat).performClick();
		Intent selectIntent = shadowOf(settings.get()).getNextStartedActivity();
		select = Robolectric.buildActivity(ActivityLoginSelectView.class, selectIntent).setup().get();
		select.findViewById(button).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(select).getNextStartedActivityForResult();
		return Robolectric.buildActivity(ActivityLoginView.class, forResult.intent).setup();
	}

	private void submit(Activity login, int button, String user, String pass, String email) {
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(pass);
		((EditText) login.findViewById(R.id.text)).setText(email);
		login.findViewById(button).performClick();
	}

	/** Hands the login result back to the choice screen and returns to settings. */
	private String finishAndResume(ActivityController<ActivityLoginView> login, ActivityController<ActivitySettingsView> settings) {
		assertTrue(TestSupport.waitFor(() -> login.get().isFinishing(), 10000));
		ShadowActivity sl = shadowOf(login.get());
		// The login screen's result code and intent are fed straight to the choice screen, which
		// must then finish with RESULT_OK.
		select.onActivityResult(0x1300, sl.getResultCode(), sl.getResultIntent());
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// Pausing and then resuming makes the settings screen run its resume path again before its
		// label is read.
		settings.pause().resume();
		return ((TextView) settings.get().findViewById(R.id.text_tagwhat)).getText().toString();
	}

	@Test
	public void loginFromSettingsConnectsAndAWrongPasswordStays() {
		TestSupport.authorize(ctx);
		ActivityController<ActivitySettingsView> settings = Robolectric.buildActivity(ActivitySettingsView.class).setup();
		assertEquals("Connect Tagwhat", ((TextView) settings.get().findViewById(R.id.text_tagwhat)).getText().toString());
		ActivityController<ActivityLoginView> login = openLogin(settings, R.id.login_button);

		// The request count is taken first, so get(before) is the first request this submit sends.
		int before = StubServer.get().requests().size();
		submit(login.get(), R.id.login_button, "walker", "wrong", "");
		assertTrue(TestSupport.waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(login.get().isFinishing());
		// Only the first new request is checked, and only its method and URL prefix.
		assertTrue(StubServer.get().requests().get(before).startsWith("POST http://api.service.example/v2/user/login"));

		submit(login.get(), R.id.login_button, "walker", "secret12", "");
		assertEquals("Connected to Tagwhat", finishAndResume(login, settings));
		assertEquals("walker", ConfigClass.app.userName);
		// the next start signs in with the stored account
		ConfigClass.initSystem(ctx);
		// authApp runs synchronously here, and 0 means the stub accepted the reloaded userName and
		// userPass.
		assertEquals(0, new com.drabetor.utils.TagwhatAuth().authApp());
	}

	@Test
	public void createFromSettingsConnectsAndAnEmptyFieldStays() {
		TestSupport.authorize(ctx);
		ActivityController<ActivitySettingsView> settings = Robolectric.buildActivity(ActivitySettingsView.class).setup();
		ActivityController<ActivityLoginView> login = openLogin(settings, R.id.create_button);
		int before = StubServer.get().requests().size();
		// System.nanoTime gives each submit a different user name. With the email field empty,
		// only a toast appears and the request count must stay the same.
		submit(login.get(), R.id.create_button, "rover" + System.nanoTime(), "pw", "");
		assertEquals("Please fill in every field.", ShadowToast.getTextOfLatestToast());
		assertEquals(before, StubServer.get().requests().size());

		submit(login.get(), R.id.create_button, "rover" + System.nanoTime(), "pw", "rover@example.com");
		assertEquals("Connected to Tagwhat", finishAndResume(login, settings));
	}

	private Activity share() {
		// The share screen takes the tag through the extras tagid, tagtitle and tagdescr. The
		// message is typed after setup.
		Intent i = new Intent(ctx, ActivityShareView.class).putExtra("tagid", 101).putExtra("tagtitle", "Ferry Building")
				.putExtra("tagdescr", "Marketplace on the bay");
		Activity a = Robolectric.buildActivity(ActivityShareView.class, i).setup().get();
		((EditText) a.findViewById(R.id.share_message)).setText("Lunch at the Ferry Building");
		return a;
	}

	@Test
	public void shareByEmailStartsTheSendIntent() {
		TestSupport.authorize(ctx);
		Activity a = share();
		assertEquals("Ferry Building", ((TextView) a.findViewById(R.id.tag_title)).getText().toString());
		a.findViewById(R.id.share_email).performClick();
		// The started intent is a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT
		// extra.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Ferry Building", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// startsWith is used because the body is only required to begin with the typed message.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Lunch at the Ferry Building"));
	}

	@Test
	public void shareOnTwitterPostsWhenConnectedElseOpensConnect() throws Exception {
		TestSupport.authorize(ctx);
		Activity a = share();
		// With no Twitter connection yet, the first tap opens the connect screen with action
		// "connect" instead of posting.
		a.findViewById(R.id.share_twitter).performClick();
		Intent connect = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityConnectTwitter.class.getName(), started(connect));
		assertEquals("connect", connect.getStringExtra("action"));

		// Once the connect page has been followed, a second tap must post: the "Shared!" toast
		// appears and some request to statuses/update carries the message text.
		TestSupport.followConnectPage(Robolectric.buildActivity(ActivityConnectTwitter.class, connect).setup().get());
		a.findViewById(R.id.share_twitter).performClick();
		assertTrue(TestSupport.waitFor(() -> "Shared!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(StubServer.get().requests().stream().anyMatch(r -> r.contains("statuses/update") && r.contains("Lunch")));
	}

	@Test
	public void whyConnectOpensFromSettingsAndLeadsToTheLoginChoice() {
		TestSupport.authorize(ctx);
		Activity settings = Robolectric.buildActivity(ActivitySettingsView.class).setup().get();
		settings.findViewById(R.id.txt_why_tagwhat).performClick();
		Intent why = shadowOf(settings).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(ActivityWhyConnectTagwhatView.class, why).setup().get();
		// The why-connect screen opens from the settings link, and its connect button leads to the
		// login choice screen.
		a.findViewById(R.id.btn_connect).performClick();
		assertEquals(ActivityLoginSelectView.class.getName(), started(shadowOf(a).getNextStartedActivity()));
	}
}
