package com.drabetor.tagwhat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetor.utils.TravelLogDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The screens open on their layouts (no missing resource, no view of another class) and their list rows and overlays inflate. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {

	private static <T extends Activity> T open(Class<T> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int x = 0; x < extras.length; x += 2)
			i.putExtra(extras[x], extras[x + 1]);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Feeds a location fix, waits until the screen's list shows a row holding the given view, and returns that row. */
	private static View row(Activity a, int id) {
		TestSupport.setLocation(TestSupport.SF_LAT, TestSupport.SF_LON);
		ListView lv = a.findViewById(R.id.main_list);
		View[] found = new View[1];
		TestSupport.waitFor(() -> {
			for (int x = 0; x < lv.getChildCount(); x++)
				if (lv.getChildAt(x).findViewById(id) != null)
					return (found[0] = lv.getChildAt(x)) != null;
			return false;
		}, 20000);
		assertNotNull("no row with " + a.getResources().getResourceEntryName(id), found[0]);
		return found[0];
	}

	@Test
	public void screensOpenWithTheirRowsAndDialogs() {
		Context ctx = RuntimeEnvironment.getApplication();
		TestSupport.authorize(ctx);

		// Nearby: rows of three tiles from the server, each with a title and a direction arrow.
		ActivityMainView main = open(ActivityMainView.class);
		View tiles = row(main, R.id.list_click_01);
		assertTrue(((TextView) tiles.findViewById(R.id.list_title_01)).getText().length() > 0);
		assertTrue(tiles.findViewById(R.id.list_dir_01) instanceof com.drabetor.ui.DirectionView);

		assertTrue(((TextView) row(open(ActivityFeaturedView.class), R.id.listrow_title).findViewById(R.id.listrow_title)).getText().length() > 0);

		// Channels: tapping a tile flips its switch picture.
		View click = row(open(ActivityChannelsView.class), R.id.channel_click_01).findViewById(R.id.channel_click_01);
		View onoff = click.findViewById(R.id.channel_onoff_01);
		android.graphics.drawable.Drawable before = onoff.getBackground();
		click.performClick();
		assertNotSame(before, onoff.getBackground());

		// Travel-log lists with one tag each; a long press opens the list's action panel.
		TravelLogDataSource tl = new TravelLogDataSource(ctx);
		tl.open();
		for (int type = 0; type < 3; type++)
			tl.saveTag(901 + type, "", "History", 0xFF336699, "Tag " + type, "About it", 0, "", TestSupport.SF_LAT, TestSupport.SF_LON, "Union Square", type, 1700000000);
		tl.close();
		for (Class<? extends Activity> c : java.util.Arrays.asList(ActivityTravelLogWanttogoView.class, ActivityTravelLogBeenthereView.class, ActivityTravelLogNotificationsView.class)) {
			Activity a = open(c);
			ListView lv = a.findViewById(R.id.main_list);
			lv.getOnItemLongClickListener().onItemLongClick(lv, row(a, R.id.listrow_title), 0, 0);
			assertNotNull(a.findViewById(R.id.action_delete_click));
		}

		open(ActivityNotificationsSettingsView.class);
		open(ActivityAboutView.class);
		open(ActivityTOSView.class);
		open(ActivityFeedbackView.class);
		Intent flag = new Intent(ctx, ActivityFlagView.class).putExtra("tagid", 901);
		Robolectric.buildActivity(ActivityFlagView.class, flag).setup();
		open(activityWebView.class, "field_01", "");
		open(ActivityVideoPlayer.class, "media", "/v/1.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://api.media-host.example/a/1.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		assertFalse(open(ActivityAudioPlayer.class, "media", "http://api.media-host.example/a/1.mp3").isFinishing());
	}
}
