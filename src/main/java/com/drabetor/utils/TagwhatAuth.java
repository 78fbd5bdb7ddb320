package com.drabetor.utils;

import com.drabetor.tagwhat.ConfigClass;

import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authorizes the device with the server. Runs its requests synchronously on the calling thread.
 */
public class TagwhatAuth {

	/**
	 * Registers the device when ConfigClass.app has no device token, then authorizes it, signed in
	 * with ConfigClass.app.userName / userPass when a user is set. Returns 0 when authorized;
	 * 1 when registering is refused, 2 when the device token is refused (the device data is
	 * dropped, so the next call registers again), 3 when the server cannot be reached or answers
	 * unreadably (nothing is dropped), 4 when the user name or password is refused.
	 */
	public int authApp(){
		HttpRequester hr = new HttpRequester();
		JSONObject json;
		
		// Registers only while no device token is held.
		if (ConfigClass.app.deviceToken.length() == 0){
			int code = hr.httpGetRequest("http://api.service.example/v2/device/register", "device=" + UUID.randomUUID().toString());
			if (code != 200){
				// Codes 1 to 499 count as refused; any other code, including 5xx, counts as
				// unreachable.
				return (code > 0 && code < 500) ? 1 : 3;
			}
			try {
				json = new JSONObject(hr.getResponseString());
			} catch (JSONException e) {
				return 3;
			}
			// Nothing is stored when the status is not OK or the token is missing.
			if (!json.optString("status").equals("OK") || json.optString("deviceToken").length() == 0){
				return 1;
			}
			// These are kept even if the auth below returns 3, so the next call skips registering.
			ConfigClass.app.deviceToken = json.optString("deviceToken");
			ConfigClass.app.deviceID = json.optString("deviceID");
		}
		
		String params = "";
		if (ConfigClass.app.userName.length() > 0){
			// Encoded so that & or = in a name or password cannot break the query.
			params = "user=" + URLEncoder.encode(ConfigClass.app.userName) + "&pass=" + URLEncoder.encode(ConfigClass.app.userPass);
		}
		int code = hr.httpGetRequest("http://api.service.example/v2/device/auth", params);
		// A 403 also carries a JSON status such as BAD_USER or BAD_TOKEN, so it is parsed rather
		// than treated as unreachable.
		if (code == 200 || code == 403){
			try {
				json = new JSONObject(hr.getResponseString());
			} catch (JSONException e) {
				return 3;
			}
			String status = json.optString("status");
			if (status.equals("OK")){
				return 0;
			} else if (status.equals("BAD_USER")){
				return 4;
			} else if (status.equals("BAD_TOKEN")){
				// Cleared so the next call registers afresh.
				ConfigClass.app.deviceToken = "";
				ConfigClass.app.deviceID = "";
				return 2;
			}
			// Any other status, including a missing one, counts as refused.
			return 1;
		}
		return 3;
	}
}
