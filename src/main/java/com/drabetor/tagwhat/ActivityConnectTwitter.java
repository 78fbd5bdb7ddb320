package com.drabetor.tagwhat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.drabetor.ui.CustomWebView;
import com.drabetor.utils.CredentialsDataSource;

/**
 * Connects or logs out Twitter, as the "action" extra says ("connect" or "logout"). Connect opens
 * the server's Twitter connect page; CustomWebView stores the "twitter" credentials when the page
 * redirects back and sends message 900, which ends this screen with RESULT_OK.
 */
public class ActivityConnectTwitter extends Activity {
	// the service's name in the credentials and the connect page's path, and its layout
	protected String mService = "twitter";
	protected int mLayout = R.layout.connect_twitter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Logout deletes only the credentials of mService. No layout is loaded.
		if ("logout".equals(getIntent().getStringExtra("action"))) {
			CredentialsDataSource cds = new CredentialsDataSource(this);
			cds.open();
			cds.deleteService(mService);
			cds.close();
			setResult(RESULT_OK);
			finish();
			return;
		}

		// This layout must contain WebViewControl and WVProgressText, since both are looked up by
		// id.
		setContentView(mLayout);

		CustomWebView cwv = (CustomWebView) findViewById(R.id.WebViewControl);
		cwv.setARWebViewMessageListener(new CustomWebView.OnARWebViewMessageListener() {
			public void OnARWebViewMessage(int messageId, int extra) {
				// There is no default, so any other message id is ignored.
				switch (messageId) {
				// 100 carries the load percentage; the progress text hides at 100.
				case 100:
					findViewById(R.id.WVProgressText).setVisibility(extra == 100 ? View.GONE : View.VISIBLE);
					break;
				// the page's close link
				case 1:
					finish();
					break;
				// credentials stored
				case 900:
					setResult(RESULT_OK);
					finish();
					break;
				}
			}
		});
		// The connect page checks the device's request token, as HttpRequester sends it.
		cwv.loadUrl("https://api.service.example/v2/connect/" + mService + "?token="
				+ CommonRoutines.getMd5Hash(ConfigClass.app.deviceToken + "1" + ConfigClass.app.deviceID));
	}
}
