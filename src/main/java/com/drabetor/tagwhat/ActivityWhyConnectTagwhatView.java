package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Explains why to connect a Tagwhat account and leads on to the login choice. This screen closes
 * as the choice opens, so a successful login returns to the screen that opened this one.
 */
public class ActivityWhyConnectTagwhatView extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_why_connect_tagwhat);
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(getApplicationContext(), ActivityLoginSelectView.class);
				startActivity(sendIntent);
				// This screen is gone before the login choice ends, so the result reaches the
				// screen below.
				finish();
			}
		});
	}
}
