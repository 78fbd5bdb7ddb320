/*
 * Connects Facebook first, then opens the detail screen of tag 101 and selects three icons of its
 * bar in turn, checking that each panel shows the linked page, venue or profile. pick selects an
 * icon the way a finished swipe does. Each check then waits for a view found only in that panel,
 * because the content arrives asynchronously.
 */
package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabetor.ui.HorizontalScrollStops;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 8-10: the panels of a tag whose services link a Facebook page, a Foursquare venue and a Twitter profile. */
@RunWith(RobolectricTestRunner.class)
public class DetailPanelsJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Centres icon k of the bar and lets go, as a swipe along the bar ends. */
	private static void pick(HorizontalScrollStops bar, int k) {
		// Skips the three leading children of the bar's row, so for example k = 1 gives child 4.
		View icon = ((ViewGroup) bar.getChildAt(0)).getChildAt(3 + k);
		// Scrolls until the icon's centre sits under the bar's centre, e.g. left 300, width 100,
		// bar 480 gives 300 + 50 − 240 = 110.
		bar.scrollTo(icon.getLeft() + icon.getWidth() / 2 - bar.getWidth() / 2, 0);
		long t = SystemClock.uptimeMillis();
		// A lone ACTION_UP at (10, 10) is enough; the release is what ends a swipe and picks the
		// centred icon.
		MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0);
		bar.dispatchTouchEvent(up);
		up.recycle();
	}

	@Test
	public void theTagsLinkedPageVenueAndProfileShowInThePanels() {
		TestSupport.authorize(ctx);
		Intent connect = new Intent(ctx, ActivityConnectFacebook.class).putExtra("action", "connect");
		ActivityConnectFacebook fb = Robolectric.buildActivity(ActivityConnectFacebook.class, connect).setup().get();
		// The detail screen is opened only after the connect screen has finished, waiting up to 10
		// s.
		assertTrue(TestSupport.waitFor(fb::isFinishing, 10000));
		ActivityDetailView d = Robolectric.buildActivity(ActivityDetailView.class, TestSupport.detailIntent(101)).setup().get();
		LinearLayout panel = (LinearLayout) d.findViewById(R.id.DetailParentView);
		// The bar is used only after the details have loaded, which the appearance of
		// details_title shows.
		assertTrue(TestSupport.waitFor(() -> d.findViewById(R.id.details_title) != null, 10000));
		HorizontalScrollStops bar = (HorizontalScrollStops) d.findViewById(R.id.IconBar);

		pick(bar, 1); // Facebook: the tag's page
		// WebViewControl exists only in the page panel, so its appearance shows the Facebook panel
		// loaded.
		assertTrue(TestSupport.waitFor(() -> panel.findViewById(R.id.WebViewControl) != null, 10000));
		assertEquals("Ferry Building Marketplace", text(panel, R.id.main_title));

		pick(bar, 2); // Foursquare: the tag's venue
		// post_text marks the venue panel.
		assertTrue(TestSupport.waitFor(() -> panel.findViewById(R.id.post_text) != null, 10000));
		assertEquals("Ferry Building Marketplace", text(panel, R.id.main_title));

		pick(bar, 3); // Twitter: the linked account
		// profile_name marks the profile panel; the handle is then read from profile_user.
		assertTrue(TestSupport.waitFor(() -> panel.findViewById(R.id.profile_name) != null, 10000));
		assertEquals("@FerryBuilding", text(panel, R.id.profile_user));
	}
}
