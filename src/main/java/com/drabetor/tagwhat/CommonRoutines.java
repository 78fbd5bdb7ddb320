package com.drabetor.tagwhat;

import android.net.Uri;

import com.drabetor.utils.HttpRequester;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Helpers shared by the screens: the request token hash, distance texts and the fire-and-forget
 * reports to the server.
 */
public class CommonRoutines {

	/**
	 * Lower-case hex MD5 of the text, 32 characters.
	 */
	public static String getMd5Hash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// UTF-8 bytes, so the hash of non-ASCII text is the same whatever the device's default
			// charset.
			byte[] digest = md.digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Metres as kilometres or miles, as ConfigClass.app.use_metrics says, with one decimal.
	 * withUnit appends " km" / " mi"; withAway then appends " away". Without the unit the number
	 * stands alone (the nearby list shows its own unit label).
	 */
	public static String getDistanceConverted(int metres, boolean withUnit, boolean withAway) {
		// For example, 2500 m gives "2.5" km, or 2500 / 1609.344 = 1.55, shown as "1.6" mi.
		double value = ConfigClass.app.use_metrics ? metres / 1000.0 : metres / 1609.344;
		// Locale.US keeps a dot as the decimal mark on every device.
		String text = String.format(Locale.US, "%.1f", value);
		if (withUnit) {
			text += ConfigClass.app.use_metrics ? " km" : " mi";
			if (withAway)
				text += " away";
		}
		return text;
	}

	public static void reportEvent(String e, int id, String v1, String v2) {
		// Nothing listens for the result, so these reports are not checked.
		new HttpRequester().tHttpGetRequest("http://api.service.example/v2/user/event",
				"e=" + Uri.encode(e) + "&id=" + id + "&v1=" + Uri.encode(v1) + "&v2=" + Uri.encode(v2));
	}

	public static void updateTravelLog(int id, String action, int type, String name, long time) {
		new HttpRequester().tHttpGetRequest("http://api.service.example/v2/user/travellog",
				"id=" + id + "&a=" + Uri.encode(action) + "&type=" + type + "&name=" + Uri.encode(name) + "&time=" + time);
	}

	public static void updateTag(int id, String action, String value) {
		new HttpRequester().tHttpGetRequest("http://api.geotags.example/v2/tags/update",
				"id=" + id + "&a=" + Uri.encode(action) + "&v=" + Uri.encode(value));
	}
}
