package com.drabetor.tagwhat;

import android.content.Context;

import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.SettingsDataSource;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * App-wide state. ConfigClass.app holds the session and list settings; the statics hold the
 * screen scale and the last known position and heading. initSystem must run before the screens
 * read it, so every screen that can start cold checks isLoaded first.
 */
public class ConfigClass {
	/**
	 * One instance shared by every screen and ServiceTagwhat.
	 */
	public static ConfigClass app = new ConfigClass();

	public static float screenScale = 1.0f;
	public static float mHeading = 0;
	/**
	 * 0 until a position is known.
	 */
	public static double mLatitude = 0;
	public static double mLongitude = 0;
	public static boolean forceTagReload = false;

	/**
	 * Set only at the end of initSystem. Nothing here clears it.
	 */
	private static boolean mLoaded = false;

	public String userName = "";
	public String userPass = "";
	public String deviceToken = "";
	public String deviceID = "";
	public boolean use_metrics = false;
	// search radius of the tag and channel requests, in metres
	public int range = 5000;
	// distance of the furthest listed tag, in metres (TagManager sets it)
	public int rangeFar = 5000;
	// channel id to channel, in the order loaded
	public LinkedHashMap<Integer, Channel> mChannels = new LinkedHashMap<Integer, Channel>();
	public boolean mNearby = false;
	public long mChannelsTime = 0;

	public static boolean isLoaded() {
		return mLoaded;
	}

	/**
	 * Loads what the screens saved: the distance unit, the device session and the app account.
	 * A value never saved reads as 0 or "", so the first run uses miles and no session.
	 */
	public static void initSystem(Context context) {
		SettingsDataSource sds = new SettingsDataSource(context);
		sds.open();
		// Kilometres only when the stored value is 1.
		app.use_metrics = sds.getI("use_metrics") == 1;
		app.deviceToken = sds.getS("deviceToken");
		app.deviceID = sds.getS("deviceID");
		sds.close();

		CredentialsDataSource cds = new CredentialsDataSource(context);
		cds.open();
		HashMap<String, String> user = cds.getService("tagwhat");
		cds.close();
		// Missing fields leave the user name and password empty.
		app.userName = user.containsKey("field1") ? user.get("field1") : "";
		app.userPass = user.containsKey("field2") ? user.get("field2") : "";

		// Density is dpi / 160, e.g. 1.5 on a 240 dpi screen.
		screenScale = context.getResources().getDisplayMetrics().density;
		// Set last, so isLoaded turns true only after every value is in.
		mLoaded = true;
	}
}
