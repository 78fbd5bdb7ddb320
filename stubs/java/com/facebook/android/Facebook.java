// Stand-in for the old Facebook Android SDK's Facebook class: a plain sign-in service against graph.facebook.com.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Facebook {
	private String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	/**
	 * The SDK's DialogListener also has onFacebookError and onCancel, and its onError takes a
	 * DialogError; this stub's has only these two.
	 */
	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onError(Exception e);
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Expiry time in ms since the epoch; 0 means the token does not expire.
	 */
	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Refreshing goes through the Facebook app's service, which is not on the device, so nothing is
	 * extended and false is returned.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, DialogListener listener) {
		return false;
	}

	/**
	 * Signs in on a worker thread by asking graph.facebook.com for an access token for the app id;
	 * the listener is called on the activity's UI thread with "access_token" and "expires_in".
	 */
	public void authorize(final Activity activity, final DialogListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL("https://graph.facebook.com/oauth/access_token?client_id=" + mAppId).openConnection();
					if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("Sign-in failed: HTTP " + con.getResponseCode());
					}
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuffer sb = new StringBuffer();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					con.disconnect();
					JSONObject json = new JSONObject(sb.toString());
					final Bundle values = new Bundle();
					values.putString("access_token", json.getString("access_token"));
					values.putString("expires_in", json.optString("expires_in", "0"));
					setAccessToken(values.getString("access_token"));
					long expiresIn = Long.parseLong(values.getString("expires_in"));
					setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000L);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onComplete(values);
						}
					});
				} catch (final Exception e) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onError(e);
						}
					});
				}
			}
		}).start();
	}
}
