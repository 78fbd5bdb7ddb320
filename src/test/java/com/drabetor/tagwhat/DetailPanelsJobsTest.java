package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetor.ui.HorizontalScrollStops;
import com.drabetor.utils.CredentialsDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 8-10: the panels of a tag whose services link a Facebook page, a Foursquare venue and a Twitter profile. */
@RunWith(RobolectricTestRunner.class)
public class DetailPanelsJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Centres icon k of the bar and lets go, as a swipe along the bar ends. */
	private static void pick(HorizontalScrollStops bar, int k) {
		View icon = ((ViewGroup) bar.getChildAt(0)).getChildAt(3 + k);
		bar.scrollTo(icon.getLeft() + icon.getWidth() / 2 - bar.getWidth() / 2, 0);
		long t = SystemClock.uptimeMillis();
		MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0);
		bar.dispatchTouchEvent(up);
		up.recycle();
	}

	/** Waits for the panel's list and returns its first row's name. */
	private static String firstRow(LinearLayout panel) {
		assertTrue(TestSupport.waitFor(() -> panel.findViewById(R.id.main_list) != null
				&& panel.findViewById(R.id.main_list).getVisibility() == View.VISIBLE, 10000));
		ListView list = (ListView) panel.findViewById(R.id.main_list);
		return text(list.getAdapter().getView(0, null, list), R.id.listrow_name);
	}

	@Test
	public void theTagsLinkedPageVenueAndProfileShowInThePanels() {
		TestSupport.authorize(ctx);
		CredentialsDataSource cds = new CredentialsDataSource(ctx);
		cds.open();
		cds.saveService("twitter", "tw-token", "tw-secret", "", ""); // for the retweet box; nothing is sent
		cds.close();
		ActivityController<ActivityDetailView> c = Robolectric.buildActivity(ActivityDetailView.class, TestSupport.detailIntent(101)).setup();
		ActivityDetailView d = c.get();
		LinearLayout panel = (LinearLayout) d.findViewById(R.id.DetailParentView);
		assertTrue(TestSupport.waitFor(() -> d.findViewById(R.id.details_title) != null, 10000));
		HorizontalScrollStops bar = (HorizontalScrollStops) d.findViewById(R.id.IconBar);

		pick(bar, 1); // Facebook: connect from the prompt, then the tag's page and the places nearby
		((ViewGroup) panel.getChildAt(0)).getChildAt(1).performClick();
		ActivityConnectFacebook fb = Robolectric.buildActivity(ActivityConnectFacebook.class, shadowOf(d).getNextStartedActivity()).setup().get();
		assertTrue(TestSupport.waitFor(fb::isFinishing, 10000));
		c.pause().resume();
		assertTrue(TestSupport.waitFor(() -> panel.findViewById(R.id.WebViewControl) != null, 10000));
		assertEquals("Ferry Building Marketplace", text(panel, R.id.main_title));
		panel.findViewById(R.id.btn_nearbyplaces).performClick();
		assertEquals("Ferry Building Marketplace", firstRow(panel));

		pick(bar, 2); // Foursquare: the tag's venue with its check-in box, then the venues nearby
		assertTrue(TestSupport.waitFor(() -> panel.findViewById(R.id.post_text) != null, 10000));
		assertEquals("Ferry Building Marketplace", text(panel, R.id.main_title));
		panel.findViewById(R.id.btn_doaction).performClick();
		assertEquals(View.VISIBLE, panel.findViewById(R.id.checkin_layout).getVisibility());
		assertEquals(String.valueOf(140 - text(panel, R.id.post_text).length()), text(panel, R.id.post_count));
		panel.findViewById(R.id.btn_nearbyplaces).performClick();
		assertEquals("Ferry Building Marketplace", firstRow(panel));

		pick(bar, 3); // Twitter: the linked account and its tweets, a retweet box, then tweets nearby
		assertTrue(TestSupport.waitFor(() -> panel.findViewById(R.id.profile_name) != null, 10000));
		assertEquals("@FerryBuilding", text(panel, R.id.profile_user));
		ViewGroup tweets = (ViewGroup) panel.findViewById(R.id.profile_ourtweets);
		tweets.getChildAt(0).findViewById(R.id.twitter_retweet).performClick();
		assertEquals(View.VISIBLE, panel.findViewById(R.id.retweet_layout).getVisibility());
		assertEquals(text(tweets.getChildAt(0), R.id.listrow_descr), text(panel, R.id.retweet_tweet));
		panel.findViewById(R.id.btn_nearbytweets).performClick();
		assertTrue(firstRow(panel).length() > 0);
		assertEquals("Nearby Tweets", text(panel, R.id.main_title));

	}
}
