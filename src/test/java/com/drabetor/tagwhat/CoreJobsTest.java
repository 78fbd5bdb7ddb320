package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 4's job: want to go / been there on the detail screen show up in the travel log. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the detail screen for the tag, waits for its details and presses the button. */
	private void pressOnDetail(Tag tag, int button) {
		final Activity a = Robolectric.buildActivity(ActivityDetailView.class, TestSupport.detailIntent(tag.ID)).setup().get();
		// Details load asynchronously. Pressing only after the channel title matches makes the
		// click act on a loaded tag.
		assertTrue(TestSupport.waitFor(() -> tag.channel_title.equals(text(a, R.id.channel_title)), 15000));
		a.findViewById(button).performClick();
		a.finish();
	}

	/** Opens the list screen the travel log starts and returns the titles it lists. */
	private String listedTitles(Intent started, Class<? extends Activity> expected) {
		assertEquals(expected.getName(), started.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(expected, started).setup().get();
		ListView list = (ListView) a.findViewById(R.id.main_list);
		StringBuilder titles = new StringBuilder();
		// getView with a null convertView builds each row afresh, so every position is read.
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			titles.append(((TextView) list.getAdapter().getView(p, null, list).findViewById(R.id.listrow_title)).getText()).append(';');
		return titles.toString();
	}

	@Test
	public void wantToGoAndBeenThereAreCountedAndListed() {
		TestSupport.authorize(ctx);
		TestSupport.setLocation(TestSupport.SF_LAT, TestSupport.SF_LON);
		TagManager tm = new TagManager();
		TestSupport.loadNearby(tm);
		Iterator<Tag> tags = tm.mTags.values().iterator();
		// The first two loaded tags in map order. They are distinct entries, and which is which
		// does not matter.
		Tag want = tags.next(), been = tags.next();

		pressOnDetail(want, R.id.inline_wanttogo);
		pressOnDetail(been, R.id.inline_beenthere);

		// opened afresh, the travel log reads what the detail screens stored
		Activity log = Robolectric.buildActivity(ActivityTravelLogView.class).setup().get();
		assertEquals("1", text(log, R.id.count_wanttogo));
		assertEquals("1", text(log, R.id.count_beenthere));
		// Both counters read 1 for one want-to-go tag and one been-there tag from the same area.
		assertEquals("1", text(log, R.id.counter_places));
		assertEquals("1", text(log, R.id.counter_cities));
		log.findViewById(R.id.btn_wanttogo).performClick();
		assertEquals(want.title + ";", listedTitles(shadowOf(log).getNextStartedActivity(), ActivityTravelLogWanttogoView.class));
		log.findViewById(R.id.btn_beenthere).performClick();
		assertEquals(been.title + ";", listedTitles(shadowOf(log).getNextStartedActivity(), ActivityTravelLogBeenthereView.class));
	}
}
