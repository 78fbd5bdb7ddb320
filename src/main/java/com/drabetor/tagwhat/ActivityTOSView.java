/*
 * Shows the terms of service in a CustomWebView loaded from a fixed address, with a done button
 * that closes the screen.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.drabetor.ui.CustomWebView;

public class ActivityTOSView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	
		setContentView(R.layout.activity_tos);
		
		findViewById(R.id.btn_done).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Finishing returns to whichever screen started this one.
						finish();
					}
				});
		
		// load TOS
        CustomWebView WebView = (CustomWebView) findViewById(R.id.WebViewControl);
	    WebView.loadUrl("http://www.appmaker.example/app_tos.php");
	}
}
