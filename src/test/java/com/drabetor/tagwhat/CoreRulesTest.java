/*
 * Checks the travel log store directly: rows are saved through a helper that varies only id, list
 * type and timestamp, then read back per type, in order, and counted.
 */
package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.drabetor.utils.TravelLogDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the jobs rest on: the travel log's stored lists. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private void saveTag(TravelLogDataSource tl, int id, int type, int timestamp) {
		// Only id, list type and timestamp change between rows; the other fields are fixed filler.
		tl.saveTag(id, "", "Chan", 0xFF112233, "Tag " + id, "d", 5, "", 37.78, -122.40, "San Francisco", type, timestamp);
	}

	@Test
	public void travelLogKeepsOneRowPerTagNewestFirstWithCreatedSet() {
		TravelLogDataSource tl = new TravelLogDataSource(ctx);
		tl.open();
		saveTag(tl, 1, 0, 1600000000);
		saveTag(tl, 2, 0, 1600086400);	// a day later
		saveTag(tl, 3, 0, 0);	// as the detail screen saves: no time given
		saveTag(tl, 3, 1, 0);	// moved to been there
		// Tag 2 (1600086400) comes before tag 1 (1600000000). Tag 3 is absent, because saving it
		// again as type 1 moved its single row.
		assertEquals(java.util.Arrays.asList(2, 1), new ArrayList<Integer>(tl.getTags(0).keySet()));
		LinkedHashMap<Integer, Tag> been = tl.getTags(1);
		assertEquals(1, been.size());
		// created is set even though tag 3 was saved with timestamp 0.
		assertNotNull(been.get(3).created);
		// The count for type 0 is 2, so the moved tag 3 is not counted twice.
		assertEquals(Integer.valueOf(2), tl.getTagsCount().get(0));
		tl.close();
	}
}
