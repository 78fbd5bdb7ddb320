/*
 * Exercises flagging a tag, sending feedback, the about and terms screens, the three travel log
 * lists, the audio and video players and connecting an account from settings, each under
 * Robolectric against StubServer. Tests move between screens with next(), which checks the started
 * intent and builds the target screen from it. They then click views and assert on toasts,
 * dialogs, stored rows and logged requests. sent() searches the whole request log for one request
 * that holds every given part, waiting up to 10 s, so it also accepts requests left by earlier
 * tests. Tests that change static or JVM-wide state (device token, default time zone) put it back
 * in a finally block.
 */
package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.LocationMan;
import com.drabetor.utils.PushHistoryDataSource;
import com.drabetor.utils.TravelLogDataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;
import uk.co.jasonfry.android.tools.ui.SwipeView;

/** Jobs: flag a tag, feedback, the travel log lists, about and terms, the audio and video players, Foursquare from settings. */
@RunWith(RobolectricTestRunner.class)
public class LogFormsJobsTest {
	/**
	 * The Robolectric application; the data sources in these tests are built on it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.authorize(ctx);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Asserts the screen started next and opens it. */
	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		// setup() runs the whole create-start-resume sequence, so the views are ready to click.
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Waits until the server received a request holding all the parts. */
	private static boolean sent(String... parts) {
		// Every part must appear in the same request: the parts "id=101" and "flag=2" fail if they
		// only appear in different requests.
		return TestSupport.waitFor(() -> StubServer.get().requests().stream().anyMatch(r -> {
			for (String p : parts)
				if (!r.contains(p))
					return false;
			return true;
		}), 10000);
	}

	/** Clicks the dialog's button; the dialog hands the click on through the looper. */
	private static void click(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog waitForDialog(String title) {
		// The title must match too, so an earlier dialog with another title does not end the wait;
		// the cast expects the latest dialog to be an AlertDialog.
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
				&& title.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())), 10000));
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	// ---- 12: flag a tag ----

	@Test
	public void flagFromTheDetailActionsReachesTheServerAndThanks() {
		ActivityDetailView d = TestSupport.openFerryBuilding();
		d.findViewById(R.id.btn_action).performClick();
		((ViewGroup) d.findViewById(R.id.actions)).getChildAt(1).performClick();
		ActivityFlagView flag = next(d, ActivityFlagView.class);
		flag.findViewById(R.id.flag_uninteresting).performClick();
		((EditText) flag.findViewById(R.id.flag_message)).setText("Shut & gone");
		((EditText) flag.findViewById(R.id.flag_email)).setText("a@example.com");
		flag.findViewById(R.id.btn_flag).performClick();
		AlertDialog thanks = waitForDialog("Flag Sent");
		// The message and email are URL-encoded (space as +, & as %26, @ as %40); the
		// "uninteresting" choice is sent as flag=2.
		assertTrue(sent("GET http://api.service.example/v2/user/flag?id=101&flag=2&message=Shut+%26+gone&email=a%40example.com&token="));
		click(thanks);
		// Clicking the thanks dialog closes the flag screen.
		assertTrue(flag.isFinishing());
	}

	@Test
	public void flagOfAnUnknownTagShowsTheErrorAndStays() {
		// Tag 999 is unknown to the server, so the request fails.
		Intent i = new Intent(ctx, ActivityFlagView.class).putExtra("tagid", 999).putExtra("tagtitle", "Gone");
		ActivityFlagView flag = Robolectric.buildActivity(ActivityFlagView.class, i).setup().get();
		flag.findViewById(R.id.flag_incorrect).performClick();
		flag.findViewById(R.id.btn_flag).performClick();
		// The progress view holds one child while the request is in flight.
		assertEquals(1, ((ViewGroup) flag.findViewById(R.id.NotifyView)).getChildCount());
		assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals("There was an error sending your flag. Please try again momentarily.", ShadowToast.getTextOfLatestToast());
		// An empty message and email are still sent, with flag=1 for the "incorrect" choice.
		assertTrue(sent("/v2/user/flag?id=999&flag=1&message=&email=&token="));
		// After the error the progress child is removed and the screen stays open.
		assertEquals(0, ((ViewGroup) flag.findViewById(R.id.NotifyView)).getChildCount());
		assertFalse(flag.isFinishing());
	}

	// ---- 13: feedback, and 20: about and terms ----

	@Test
	public void feedbackFromSettingsAboutIsSentAndAnEmptyOneIsNot() {
		Activity settings = Robolectric.buildActivity(ActivitySettingsView.class).setup().get();
		settings.findViewById(R.id.btn_about).performClick();
		Activity about = next(settings, ActivityAboutView.class);
		about.findViewById(R.id.btn_feedback).performClick();
		ActivityFeedbackView fb = next(about, ActivityFeedbackView.class);
		// The request count before the empty submit, to show that the submit sent nothing.
		int before = StubServer.get().requests().size();
		fb.findViewById(R.id.button_submit).performClick();
		assertEquals("Please provide feedback before clicking 'Send'...", ShadowToast.getTextOfLatestToast());
		assertEquals(before, StubServer.get().requests().size());

		((EditText) fb.findViewById(R.id.feedback_message)).setText("Love it = more tags");
		fb.findViewById(R.id.button_submit).performClick();
		click(waitForDialog("Feedback Sent"));
		assertTrue(fb.isFinishing());
		// The "=" in the message is encoded as %3D.
		assertTrue(sent("/v2/user/feedback?id=0&message=Love+it+%3D+more+tags&token="));

		// left with Done before the reply: the reply shows nothing
		Dialog thanks = ShadowAlertDialog.getLatestDialog();
		ActivityFeedbackView left = Robolectric.buildActivity(ActivityFeedbackView.class).setup().get();
		((EditText) left.findViewById(R.id.feedback_message)).setText("Bye");
		left.findViewById(R.id.button_submit).performClick();
		// Done is pressed before the reply arrives.
		left.findViewById(R.id.btn_done).performClick();
		// The progress view empties once the reply has been handled.
		assertTrue(TestSupport.waitFor(() -> ((ViewGroup) left.findViewById(R.id.ProgressView)).getChildCount() == 0, 10000));
		assertSame(thanks, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void feedbackRefusedByTheServerShowsTheError() {
		// ConfigClass.app is static, so the token is saved here and restored in finally even if
		// the wait fails.
		String token = ConfigClass.app.deviceToken;
		Intent i = new Intent(ctx, ActivityFeedbackView.class).putExtra("tagid", 101).putExtra("alttext", "About Ferry Building");
		ActivityFeedbackView fb = Robolectric.buildActivity(ActivityFeedbackView.class, i).setup().get();
		assertEquals("About Ferry Building", text(fb, R.id.feedback_alttext));
		assertEquals(View.VISIBLE, fb.findViewById(R.id.feedback_alttext).getVisibility());
		((EditText) fb.findViewById(R.id.feedback_message)).setText("hi");
		// The server refuses this token, so the send fails.
		ConfigClass.app.deviceToken = "unknown";
		try {
			fb.findViewById(R.id.button_submit).performClick();
			assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		} finally {
			ConfigClass.app.deviceToken = token;
		}
		assertEquals("There was an error sending your feedback. Please try again momentarily.", ShadowToast.getTextOfLatestToast());
		assertFalse(fb.isFinishing());
	}

	@Test
	public void aboutLinksOpenTheirPagesMailAndTerms() {
		Activity about = Robolectric.buildActivity(ActivityAboutView.class).setup().get();
		about.findViewById(R.id.btn_tellfriend).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		// "Tell a friend" wraps a plain-text SEND intent in a chooser.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("Tagwhat! Check it out!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		about.findViewById(R.id.btn_stories).performClick();
		chooser = shadowOf(about).getNextStartedActivity();
		// The stories chooser carries FLAG_ACTIVITY_NEW_TASK.
		assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("Add your story to Tagwhat", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		String[] links = { "market://details?id=com.drabetor.tagwhat", "https://mobile.twitter.com/storyguide", "http://www.facebook.com/storyguide" };
		int[] buttons = { R.id.btn_rate, R.id.btn_twitter, R.id.btn_facebook };
		// Each button, in order, opens its link with ACTION_VIEW.
		for (int k = 0; k < buttons.length; k++) {
			about.findViewById(buttons[k]).performClick();
			Intent view = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(links[k], view.getDataString());
		}
		about.findViewById(R.id.btn_terms).performClick();
		Activity tos = next(about, ActivityTOSView.class);
		// The terms screen loads its page into the web view.
		assertEquals("http://www.appmaker.example/app_tos.php", shadowOf((WebView) tos.findViewById(R.id.WebViewControl)).getLastLoadedUrl());
		tos.findViewById(R.id.btn_done).performClick();
		assertTrue(tos.isFinishing());
		about.findViewById(R.id.btn_done).performClick();
		assertTrue(about.isFinishing());
	}

	// ---- 14: travel log ----

	private void save(TravelLogDataSource tl, int id, String title, double lat, double lon, int type, int time) {
		// Every other field is a fixed filler value. type puts the tag in a list: 0 want to go, 1
		// been there, 2 notifications, as the counts below show.
		tl.saveTag(id, "", "History", 0xFF336699, title, "", 0, "", lat, lon, "", type, time);
	}

	private static String titles(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.main_list);
		StringBuilder sb = new StringBuilder();
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			sb.append(((TextView) list.getAdapter().getView(p, null, list).findViewById(R.id.listrow_title)).getText()).append(';');
		return sb.toString();
	}

	/** Long-presses the list's row at p and clicks the action of the panel it opens. */
	private static void longPress(Activity a, int p, int action) {
		ListView list = (ListView) a.findViewById(R.id.main_list);
		View row = list.getAdapter().getView(p, null, list);
		// Calls the long-click listener directly, passing p as both the position and the id.
		list.getOnItemLongClickListener().onItemLongClick(list, row, p, p);
		a.findViewById(action).performClick();
		// The action's view is gone after the click, so the panel has closed.
		assertNull(a.findViewById(action));
	}

	private String counts() {
		Activity log = Robolectric.buildActivity(ActivityTravelLogView.class).setup().get();
		// For example, "310" means three want-to-go tags, one been-there tag and no notifications.
		return text(log, R.id.count_wanttogo) + text(log, R.id.count_beenthere) + text(log, R.id.count_notifications);
	}

	@Test
	public void wantToGoListsNearestFirstAndItsMovesAndDeletesStay() {
		// the device position, as the main screen's fix leaves it
		LocationMan lm = new LocationMan(ctx);
		// Clears any fixed place so the list sorts from the live position.
		lm.clearFixedLocation();
		lm.getLocationOnce();
		TestSupport.setLocation(TestSupport.SF_LAT, TestSupport.SF_LON);
		// Waits until the stored latitude is within 1e-4 of the fix.
		assertTrue(TestSupport.waitFor(() -> Math.abs(lm.getLatitude(true) - TestSupport.SF_LAT) < 1e-4, 10000));

		TravelLogDataSource tl = new TravelLogDataSource(ctx);
		tl.open();
		save(tl, 106, "Dragon Gate", 37.7908, -122.4058, 0, 1700000000);
		save(tl, 201, "Eiffel Tower", 48.8584, 2.2945, 0, 1700000100);
		save(tl, 104, "Coit Tower", 37.8024, -122.4058, 0, 1700000200);
		save(tl, 110, "Painted Ladies", 37.7763, -122.4328, 1, 1700000300);
		tl.close();
		// Three type-0 tags and one type-1 tag.
		assertEquals("310", counts());
		Activity log = Robolectric.buildActivity(ActivityTravelLogView.class).setup().get();
		log.findViewById(R.id.btn_wanttogo).performClick();
		Activity want = next(log, ActivityTravelLogWanttogoView.class);
		// Nearest to the fix comes first, so the far-away tag comes last.
		assertEquals("Dragon Gate;Coit Tower;Eiffel Tower;", titles(want));

		// Moves Dragon Gate to been there; Eiffel Tower is then at position 1 and is deleted.
		longPress(want, 0, R.id.action_move_click);
		longPress(want, 1, R.id.action_delete_click);
		assertEquals("Coit Tower;", titles(want));
		// A move sends tl_update with the new type; a delete sends tl_delete.
		assertTrue(sent("/v2/user/travellog?id=106&a=tl_update&type=1&") && sent("/v2/user/travellog?id=201&a=tl_delete&"));

		// reopened: the moves and the delete stayed
		assertEquals("Coit Tower;", titles(Robolectric.buildActivity(ActivityTravelLogWanttogoView.class).setup().get()));
		Activity been = Robolectric.buildActivity(ActivityTravelLogBeenthereView.class).setup().get();
		assertEquals("Painted Ladies;Dragon Gate;", titles(been));

		// back to want to go: it forgets the tag was pushed, so the service may tell of it again
		PushHistoryDataSource ph = new PushHistoryDataSource(ctx);
		ph.open();
		// A push-history entry for tag 110 exists before the move.
		ph.saveTag(110, 2);
		ph.close();
		// Position 0 is Painted Ladies, which moves back to want to go.
		longPress(been, 0, R.id.action_move_click);
		assertEquals("Dragon Gate;", titles(been));
		ph.open();
		// The move removed tag 110's push-history entry.
		assertFalse(ph.hasTag(110));
		ph.close();
		assertTrue(sent("/v2/user/travellog?id=110&a=tl_update&type=0&"));
		Activity want2 = Robolectric.buildActivity(ActivityTravelLogWanttogoView.class).setup().get();
		assertEquals("Coit Tower;Painted Ladies;", titles(want2));
		// Two want-to-go tags, one been-there tag and no notifications.
		assertEquals("210", counts());

		// each list's last tag deleted: the list is told, and its placeholder shows
		longPress(been, 0, R.id.action_delete_click);
		longPress(want2, 0, R.id.action_delete_click);
		longPress(want2, 0, R.id.action_delete_click);
		for (Activity a : new Activity[] { been, want2 }) {
			assertEquals(0, ((ListView) a.findViewById(R.id.main_list)).getCount());
			assertEquals(View.VISIBLE, a.findViewById(R.id.default_panel).getVisibility());
		}
	}

	@Test
	public void notificationsDeleteOneThenAllAndStayDeleted() {
		TravelLogDataSource tl = new TravelLogDataSource(ctx);
		tl.open();
		for (int k = 0; k < 3; k++)
			save(tl, 102 + k, "Tag " + k, TestSupport.SF_LAT, TestSupport.SF_LON, 2, 1700000000 + k * 86400);
		tl.close();
		assertEquals("003", counts());
		Activity list = Robolectric.buildActivity(ActivityTravelLogNotificationsView.class).setup().get();
		// The newest, Tag 2, is at position 0 and is deleted.
		longPress(list, 0, R.id.action_delete_click);
		assertEquals("Tag 1;Tag 0;", titles(list));
		assertEquals("002", counts());
		// Delete all empties the list, hides it and shows the placeholder.
		longPress(list, 0, R.id.action_delete_all_click);
		assertEquals("", titles(list));
		assertEquals(View.VISIBLE, list.findViewById(R.id.default_panel).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.main_list).getVisibility());
		// Only the first tag's delete request is checked.
		assertTrue(sent("/v2/user/travellog?id=102&a=tl_delete&"));
		assertEquals("", titles(Robolectric.buildActivity(ActivityTravelLogNotificationsView.class).setup().get()));
		assertEquals("000", counts());
	}

	@Test
	public void notificationsListNewestFirstAcrossAYearAtTheLocalTime() {
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is JVM-wide, so it is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			TravelLogDataSource tl = new TravelLogDataSource(ctx);
			tl.open();
			save(tl, 102, "December", TestSupport.SF_LAT, TestSupport.SF_LON, 2, 1766404800);
			save(tl, 103, "January", TestSupport.SF_LAT, TestSupport.SF_LON, 2, 1767614400);
			tl.close();
			Activity list = Robolectric.buildActivity(ActivityTravelLogNotificationsView.class).setup().get();
			// The later instant is listed first.
			assertEquals("January;December;", titles(list));
			// the time of that instant on this device, as SQLite's own 'localtime' gives it
			String local = DatabaseUtils.stringForQuery(SQLiteDatabase.create(null),
					"SELECT strftime('%m/%d/%Y %H:%M', ?, 'unixepoch', 'localtime')", new String[] { "1767614400" });
			ListView lv = (ListView) list.findViewById(R.id.main_list);
			assertEquals(local, ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.listrow_time)).getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	// ---- 21: audio and video players ----

	/** Swipes the detail's media pages on to the page and taps its image; returns the intent it starts. */
	private Intent tapMedia(ActivityDetailView d, int page) {
		SwipeView sv = (SwipeView) d.findViewById(R.id.swipe_view);
		for (int k = 0; k < page; k++)
			sv.fling(1000);
		// The child of the container at page is the page whose image is tapped.
		sv.getChildContainer().getChildAt(page).findViewById(R.id.details_image).performClick();
		return shadowOf(d).getNextStartedActivity();
	}

	@Test
	public void videoFromTheDetailPlaysTheMediaHostFileAndCloses() {
		Intent i = tapMedia(TestSupport.openFerryBuilding(), 1);
		assertEquals(ActivityVideoPlayer.class.getName(), i.getComponent().getClassName());
		ActivityController<ActivityVideoPlayer> c = Robolectric.buildActivity(ActivityVideoPlayer.class, i).setup();
		ActivityVideoPlayer v = c.get();
		VideoView view = (VideoView) v.findViewById(R.id.video_player_view);
		ShadowVideoView sv = shadowOf(view);
		assertEquals("http://api.media-host.example/media/ferry-building.mp4", sv.getVideoURIString());
		// START means playback has begun.
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		// Once prepared, the loading view is hidden.
		sv.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, v.findViewById(R.id.video_player_loading).getVisibility());
		sv.setDuration(120000);
		view.seekTo(65300);
		// Lets 600 ms of posted main-looper work run before the length text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// 65300 ms shows as 65 whole seconds, and 120000 ms as 120.
		assertEquals("65 / 120 Seconds", text(v, R.id.video_player_length));
		// turning the phone keeps the screen (the manifest hands it the change) and hides the bars
		RuntimeEnvironment.setQualifiers("+land");
		Configuration cf = new Configuration(v.getResources().getConfiguration());
		cf.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(cf);
		// The same instance means the screen was not recreated.
		assertSame(v, c.get());
		assertEquals(View.GONE, v.findViewById(R.id.include1).getVisibility());
		// Completion finishes the screen.
		sv.getOnCompletionListener().onCompletion(null);
		assertTrue(v.isFinishing());
	}

	@Test
	public void youTubeLinksGoToTheViewer() {
		Intent i = new Intent(ctx, ActivityVideoPlayer.class).putExtra("media", "http://www.youtube.com/watch?v=abc");
		ActivityVideoPlayer v = Robolectric.buildActivity(ActivityVideoPlayer.class, i).setup().get();
		// This link is not played: the screen finishes at once and hands the URL to an ACTION_VIEW
		// intent.
		assertTrue(v.isFinishing());
		Intent view = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.youtube.com/watch?v=abc", view.getDataString());
	}

	@Test
	public void audioFromTheDetailPlaysCountsAndIsReleasedWhenLeft() {
		Intent i = tapMedia(TestSupport.openFerryBuilding(), 2);
		assertEquals(ActivityAudioPlayer.class.getName(), i.getComponent().getClassName());
		String url = "http://api.tagwhat.com/media/ferry-building.mp3";
		assertEquals(url, i.getStringExtra("media"));
		// a remote stream takes 2 s to prepare: the screen is up meanwhile, and plays after
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(180000, 2000));
		ActivityController<ActivityAudioPlayer> c = Robolectric.buildActivity(ActivityAudioPlayer.class, i).setup();
		ShadowMediaPlayer mp = shadowOf(c.get().mp);
		// Uses ShadowMediaPlayer's EMULATE behaviour for calls made in an invalid state, which
		// covers the pause and resume after the player is released.
		mp.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		assertEquals(ShadowMediaPlayer.State.PREPARING, mp.getState());
		// After the 2000 ms prepare delay the player is playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(c.get().mp.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65300));
		// 65300 ms played shows as 65 of 180 seconds.
		assertEquals("65 / 180 Seconds", text(c.get(), R.id.audio_player_length));
		c.get().findViewById(R.id.btn_done).performClick();
		assertTrue(c.get().isFinishing());
		c.pause();
		// Pausing the finished screen has released the player: its state is END.
		assertEquals(ShadowMediaPlayer.State.END, mp.getState());
		c.resume().pause();	// left a second time
	}

	@Test
	public void audioEndsTheScreenAtTheEndOrWhenUnreachable() {
		String url = "http://api.tagwhat.com/media/short.mp3";
		// 1000 ms long and prepared at once (delay 0).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Activity a = Robolectric.buildActivity(ActivityAudioPlayer.class, new Intent(ctx, ActivityAudioPlayer.class).putExtra("media", url)).setup().get();
		assertFalse(a.isFinishing());
		// 1100 ms is past the end, so completion has finished the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(a.isFinishing());

		url = "http://api.tagwhat.com/media/none.mp3";
		// Setting this URL as the data source throws, and the screen finishes at once.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
		a = Robolectric.buildActivity(ActivityAudioPlayer.class, new Intent(ctx, ActivityAudioPlayer.class).putExtra("media", url)).setup().get();
		assertTrue(a.isFinishing());
	}

	// ---- 15: Foursquare from settings ----

	private String foursquareToken() {
		CredentialsDataSource cds = new CredentialsDataSource(ctx);
		cds.open();
		// field1 holds the stored code; it is null when no account is connected.
		String t = cds.getService("foursquare").get("field1");
		cds.close();
		return t;
	}

	private ActivityConnectFoursquare clickFoursquare(Activity settings, String action) {
		settings.findViewById(R.id.btn_foursquare).performClick();
		// The screen is started for a result, and its action extra says whether it connects or
		// logs out.
		Intent i = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(ActivityConnectFoursquare.class.getName(), i.getComponent().getClassName());
		assertEquals(action, i.getStringExtra("action"));
		return Robolectric.buildActivity(ActivityConnectFoursquare.class, i).setup().get();
	}

	@Test
	public void foursquareConnectsFromSettingsWithTheServersCodeAndLogsOut() throws Exception {
		ActivityController<ActivitySettingsView> settings = Robolectric.buildActivity(ActivitySettingsView.class).setup();
		assertEquals("Connect Foursquare", text(settings.get(), R.id.text_foursquare));
		ActivityConnectFoursquare connect = clickFoursquare(settings.get(), "connect");
		// TestSupport.followConnectPage returns the address the page was sent back to.
		String back = TestSupport.followConnectPage(connect);
		assertTrue(connect.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		// If back ends in "?code=xyz", indexOf("code=") + 5 skips the five characters of "code=",
		// so "xyz" must be the stored value.
		assertEquals(back.substring(back.indexOf("code=") + 5), foursquareToken());
		// Pausing and resuming makes the label show the new state.
		settings.pause().resume();
		assertEquals("Logout Foursquare", text(settings.get(), R.id.text_foursquare));

		ActivityConnectFoursquare logout = clickFoursquare(settings.get(), "logout");
		// Logging out finishes the screen at once.
		assertTrue(logout.isFinishing());
		assertNull(foursquareToken());
		settings.pause().resume();
		assertEquals("Connect Foursquare", text(settings.get(), R.id.text_foursquare));
	}

	@Test
	public void foursquarePagesCloseLinkEndsWithoutConnecting() {
		Activity settings = Robolectric.buildActivity(ActivitySettingsView.class).setup().get();
		ActivityConnectFoursquare connect = clickFoursquare(settings, "connect");
		WebView web = (WebView) connect.findViewById(R.id.WebViewControl);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The page first starts at the address the screen loaded.
		client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		// a cleartext redirect's code is not taken
		client.onPageStarted(web, "http://api.service.example/v2/connect/foursquare/1?code=fsqplain", null);
		assertNull(foursquareToken());
		// The close address is intercepted (returns true) and ends the screen with
		// RESULT_CANCELED.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://api.service.example/tagwhatclosewindow"));
		assertTrue(connect.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
		assertNull(foursquareToken());
	}
}
