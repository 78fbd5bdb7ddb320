package com.drabetor.tagwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.GeoUtils;
import com.drabetor.utils.PushHistoryDataSource;
import com.drabetor.utils.SettingsDataSource;
import com.drabetor.utils.TravelLogDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the jobs rest on: stored settings and lists, the loaded app state, distance texts and geometry. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private void saveMetrics(int value) {
		SettingsDataSource ds = new SettingsDataSource(ctx);
		ds.open();
		ds.saveI("use_metrics", value);
		ds.close();
	}

	@Test
	public void distanceTextFollowsTheSavedUnit() {
		ConfigClass.initSystem(ctx);
		// nothing saved yet: miles
		assertEquals("2.0 mi", CommonRoutines.getDistanceConverted(3219, true, false));
		saveMetrics(1);
		ConfigClass.initSystem(ctx);
		assertEquals("3.2", CommonRoutines.getDistanceConverted(3219, false, false));
		assertEquals("3.2 km", CommonRoutines.getDistanceConverted(3219, true, false));
		assertEquals("3.2 km away", CommonRoutines.getDistanceConverted(3219, true, true));
		saveMetrics(0);
		ConfigClass.initSystem(ctx);
		assertEquals("2.0", CommonRoutines.getDistanceConverted(3219, false, false));
	}

	@Test
	public void settingsReadDefaultsUntilSavedAndKeepTheLastValue() {
		SettingsDataSource ds = new SettingsDataSource(ctx);
		ds.open();
		assertEquals("", ds.getS("channels"));
		assertEquals(0, ds.getI("app_run"));
		assertEquals(0f, ds.getF("appVersion"), 0f);
		assertEquals(0L, ds.getL("setLocTime"));
		ds.saveS("channels", "1:0:");
		ds.saveS("channels", "2:1:");
		ds.saveF("appVersion", 4.2F);
		ds.saveL("setLocTime", 1700000000123L);
		ds.saveI("not_radius", 7);
		ds.close();
		ds = new SettingsDataSource(ctx);
		ds.open();
		assertEquals("2:1:", ds.getS("channels"));
		assertTrue(ds.getF("appVersion") == 4.2F);
		assertEquals(1700000000123L, ds.getL("setLocTime"));
		assertEquals(7, ds.getI("not_radius"));
		ds.close();
	}

	@Test
	public void initSystemLoadsTheSessionAndTheAccount() {
		SettingsDataSource ds = new SettingsDataSource(ctx);
		ds.open();
		ds.saveS("deviceToken", "tok1");
		ds.saveS("deviceID", "dev1");
		ds.close();
		CredentialsDataSource cs = new CredentialsDataSource(ctx);
		cs.open();
		cs.saveService("tagwhat", "ann", "secret", "", "");
		cs.close();
		ConfigClass.initSystem(ctx);
		assertTrue(ConfigClass.isLoaded());
		assertEquals("tok1", ConfigClass.app.deviceToken);
		assertEquals("dev1", ConfigClass.app.deviceID);
		assertEquals("ann", ConfigClass.app.userName);
		assertEquals("secret", ConfigClass.app.userPass);
		assertEquals(ctx.getResources().getDisplayMetrics().density, ConfigClass.screenScale, 0f);

		cs = new CredentialsDataSource(ctx);
		cs.open();
		cs.deleteService("tagwhat");
		cs.close();
		ConfigClass.initSystem(ctx);
		assertEquals("", ConfigClass.app.userName);
		assertEquals("", ConfigClass.app.userPass);
	}

	private void saveTag(TravelLogDataSource tl, int id, int type, int timestamp) {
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
		assertEquals(java.util.Arrays.asList(2, 1), new ArrayList<Integer>(tl.getTags(0).keySet()));
		LinkedHashMap<Integer, Tag> been = tl.getTags(1);
		assertEquals(1, been.size());
		assertNotNull(been.get(3).created);
		assertEquals(Integer.valueOf(2), tl.getTagsCount().get(0));
		tl.close();
	}

	@Test
	public void pushHistoryRemembersTagsAndCountsRecentPushes() {
		PushHistoryDataSource ph = new PushHistoryDataSource(ctx);
		ph.open();
		long before = System.currentTimeMillis();
		ph.saveTag(10, 1);
		ph.saveTag(11, 1);
		ph.saveTag(10, 2);
		assertTrue(ph.hasTag(10));
		// tag 10 re-saved as opened on the detail screen (state 2) no longer counts as notified
		assertEquals(1, ph.countSince(before));
		assertEquals(0, ph.countSince(System.currentTimeMillis() + 1000));
		ph.deleteTag(10);
		assertFalse(ph.hasTag(10));
		ph.close();
	}

	@Test
	public void distanceAndBearingBetweenKnownPlaces() {
		// Land's End to John o' Groats: 968.9 km, initial bearing 9.12 degrees
		assertEquals(968.9, GeoUtils.distanceKm(50.0664, -5.7147, 58.6439, -3.0700), 0.5);
		assertEquals(9.12, GeoUtils.bearing(50.0664, -5.7147, 58.6439, -3.0700), 0.05);
		// the way back heads south-south-west, still given within 0..360
		double back = GeoUtils.bearing(58.6439, -3.0700, 50.0664, -5.7147);
		assertTrue(back > 188 && back < 195);
	}

	@Test
	public void requestTokenIsLowerCaseZeroPaddedMd5() {
		assertEquals("0cc175b9c0f1b6a831c399e269772661", CommonRoutines.getMd5Hash("a"));
	}
}
