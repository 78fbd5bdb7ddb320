/*
 * Robolectric tests for images loaded from the stub server. The detail screen and the been-there
 * list must show the downloaded bitmaps, and a second opening of the detail screen must use the
 * cache. Request counts come from the StubServer log, so each check compares a count before an
 * action with the count after it. One test checks that a reused ImageView ends on the image it
 * asked for last, and another that scrolling the detail text fades the want-to-go bar.
 */
package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;

import com.drabetor.ui.CustomScrollView;
import com.drabetor.utils.MediaManager;
import com.drabetor.utils.TravelLogDataSource;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Issue 5's jobs: images and the static map from the server, cached; the detail text's scroll drives the want-to-go bar. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Width of the bitmap a view shows, 0 for none: tells the downloaded image from the loading one. */
	private static int shown(View v) {
		Drawable d = ((ImageView) v).getDrawable();
		// Any drawable that is not a bitmap, such as a loading placeholder, counts as 0.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private static int px(int dp) {
		// Converts dp to pixels and truncates the result; at a scale of 1.5, 320 dp becomes 480
		// px.
		return (int) (dp * ConfigClass.screenScale);
	}

	private static long sent(String part) {
		// Counts every request in the server's log that contains the text, not only those from
		// this test.
		return StubServer.get().requests().stream().filter(r -> r.contains(part)).count();
	}

	@Test
	public void detailShowsItsImageAndMapFromTheServerThenFromTheCache() {
		TestSupport.authorize(ctx);
		// The URL ends right after "token=", so the prefix matches whatever token is sent.
		String image = "GET https://api.imagehost.example/v2/tags/image?id=6101&s=" + px(320) + "&t=0&token=";
		String map = "GET http://maps.googleapis.com/maps/api/staticmap?size=" + px(300) + "x" + px(150)
				+ "&sensor=false&markers=icon:http://api.tagwhat.com/images/location_mine_v2.png%7Csize:mid%7Ccolor:blue%7C"
				+ TestSupport.SF_LAT + "," + TestSupport.SF_LON + "&markers=";
		// Baseline counts, so the checks below measure only the requests made by this opening.
		long images = sent(image), maps = sent(map);
		ActivityDetailView d = TestSupport.openFerryBuilding();
		assertTrue(TestSupport.waitFor(() -> shown(d.findViewById(R.id.details_image)) == px(320)
				&& shown(d.findViewById(R.id.details_map)) == px(300), 10000));
		assertEquals(images + 1, sent(image));
		assertEquals(maps + 1, sent(map));
		d.finish();

		// opened again, the page shows the cached image at once and asks the server for neither
		ActivityDetailView again = TestSupport.openFerryBuilding();
		// No wait here: the cached image must be there as soon as the screen opens.
		assertEquals(px(320), shown(again.findViewById(R.id.details_image)));
		assertTrue(TestSupport.waitFor(() -> shown(again.findViewById(R.id.details_map)) == px(300), 10000));
		assertEquals(images + 1, sent(image));
		assertEquals(maps + 1, sent(map));
	}

	@Test
	public void beenThereListShowsTheTagThumbnailFromTheServer() {
		TestSupport.authorize(ctx);
		TravelLogDataSource tl = new TravelLogDataSource(ctx);
		tl.open();
		tl.saveTag(104, "", "Architecture", 0xFF1E90FF, "Coit Tower", "On Telegraph Hill", 5104, "", 37.8024, -122.4058, "San Francisco", 1, 0);
		tl.close();
		ActivityTravelLogBeenthereView a = Robolectric.buildActivity(ActivityTravelLogBeenthereView.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.main_list);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(TestSupport.waitFor(() -> shown(row.findViewById(R.id.listrow_image)) == px(102), 10000));
		// The request carries the tag's image id and the row's thumbnail size.
		assertTrue(sent("tags/image?id=5104&s=" + px(102)) > 0);
	}

	@Test
	public void aReusedRowKeepsItsLatestImage() throws InterruptedException {
		TestSupport.authorize(ctx);
		MediaManager m = new MediaManager(ctx);
		ImageView iv = new ImageView(ctx);
		String url = "https://api.imagehost.example/v2/tags/image?id=5101&s=50&t=0";
		m.loadImageURL(1, url, iv);
		assertTrue(TestSupport.waitFor(() -> shown(iv) == 50, 10000));
		// the row asks for an uncached image, then is reused for the cached one at once
		m.loadImage(9001, 2, iv);
		m.loadImageURL(1, url, iv);
		// Waits for every download thread to end, so a late download cannot overwrite the view
		// after the check.
		TestSupport.joinThreads("com.drabetor.utils.MediaManager$DownloadThread");
		assertEquals(50, shown(iv));
	}

	/** The want-to-go bar's alpha once its last fade has run. */
	private static float barAlpha(ActivityDetailView d) {
		Animation fade = d.findViewById(R.id.DetailActionHover).getAnimation();
		Transformation t = new Transformation();
		fade.setStartTime(0);
		// Samples the fade 5000 ms after its start, which gives its end state for any fade no
		// longer than that.
		fade.getTransformation(5000, t);
		return t.getAlpha();
	}

	@Test
	public void scrollingTheDetailTextToItsEndHidesTheWantToGoBarAndBackShowsIt() {
		TestSupport.authorize(ctx);
		ActivityDetailView d = TestSupport.openFerryBuilding();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		CustomScrollView sv = (CustomScrollView) d.findViewById(R.id.details_scroll);
		// The text must be taller than the viewport, or scrolling could not reach an end.
		assertTrue(sv.findViewById(R.id.details_main).getHeight() > sv.getHeight());
		assertEquals(1f, barAlpha(d), 0f);
		// A scroll past the end is clamped, so asking for the full content height reaches the
		// bottom.
		sv.scrollTo(0, sv.findViewById(R.id.details_main).getHeight());
		assertEquals(0f, barAlpha(d), 0f);
		sv.scrollTo(0, 0);
		assertEquals(1f, barAlpha(d), 0f);
	}
}
