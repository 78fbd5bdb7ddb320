package com.drabetor.tagwhat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.drabetor.utils.CredentialsDataSource;
import com.drabetor.utils.HttpRequester;
import com.drabetor.utils.SettingsDataSource;
import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Connects or logs out Facebook, as the "action" extra says ("connect" or "logout"). Connect signs
 * in through the Facebook SDK, stores the "facebook" credentials (field1 the token, field2 the
 * expiry time in ms) and fills the profile name and picture from the user's Facebook profile.
 * Logout deletes both.
 */
public class ActivityConnectFacebook extends Activity {
	/**
	 * Used both to sign in and to read the token and expiry back once sign-in completes.
	 */
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Logout removes the stored credentials, the profile name and the saved picture, then ends
		// at once with RESULT_OK and never sets a layout.
		if ("logout".equals(getIntent().getStringExtra("action"))) {
			CredentialsDataSource cds = new CredentialsDataSource(this);
			cds.open();
			cds.deleteService("facebook");
			cds.close();
			SettingsDataSource ds = new SettingsDataSource(getApplicationContext());
			ds.open();
			ds.saveS("profile_name", "");
			ds.close();
			getProfileImageFile().delete();
			setResult(RESULT_OK);
			finish();
			return;
		}

		setContentView(R.layout.connect_facebook);

		facebook.authorize(this, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				CredentialsDataSource cds = new CredentialsDataSource(ActivityConnectFacebook.this);
				cds.open();
				// field3 and field4 stay empty.
				cds.saveService("facebook", facebook.getAccessToken(), String.valueOf(facebook.getAccessExpires()), "", "");
				cds.close();
				// The profile is read off the main thread; the screen ends once it is stored, so
				// the screen below shows it on resume.
				new Thread(new Runnable() {
					public void run() {
						loadProfile(facebook.getAccessToken());
						runOnUiThread(new Runnable() {
							public void run() {
								setResult(RESULT_OK);
								finish();
							}
						});
					}
				}).start();
			}

			// The screen ends without a result, so the caller sees RESULT_CANCELED.
			public void onError(Exception e) {
				Toast.makeText(getApplicationContext(), "Could not connect to Facebook.", Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * Saves the profile name as setting "profile_name" and the picture as profile.jpg. A failed
	 * request leaves that part unchanged.
	 */
	private void loadProfile(String accessToken) {
		HttpRequester requester = new HttpRequester();
		// The name is read only on status 200. A body without "name" throws and keeps the saved
		// name.
		if (requester.httpGetRequestSSL("https://graph.facebook.com/me", "access_token=" + accessToken) == 200) {
			try {
				String name = new JSONObject(requester.getResponseString()).getString("name");
				SettingsDataSource ds = new SettingsDataSource(getApplicationContext());
				ds.open();
				ds.saveS("profile_name", name);
				ds.close();
			} catch (Exception e) {}
		}
		try {
			// The picture is fetched whatever the name request gave.
			InputStream in = new URL("https://graph.facebook.com/me/picture?access_token=" + accessToken).openStream();
			FileOutputStream out = new FileOutputStream(getProfileImageFile());
			byte[] buffer = new byte[4096];
			int len;
			// read returns -1 at end of stream, which stops the loop.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {}
	}

	/**
	 * profile.jpg in the folder ActivityTravelLogView and ActivityTravelLogConnectView read: the
	 * app's folder on external storage when mounted, otherwise the cache dir.
	 */
	private File getProfileImageFile() {
		File sdir;
		// The folder is chosen on each call, so connect and logout can pick different folders if
		// storage is mounted or removed in between.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sdir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getApplicationContext().getPackageName());
			if (!sdir.exists()) {
				sdir.mkdirs();
			}
		} else {
			sdir = getApplicationContext().getCacheDir();
		}
		return new File(sdir, "profile.jpg");
	}
}
