package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Shown once, on the first launch, in place of the main view: explains the travel log
 * notifications, then goes on to the main view.
 */
public class ActivityNotificationTutor extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notif_tut);
		
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The main view is started before finish, so back from the main view does not
				// return to the tutor.
				Intent sendIntent = new Intent(getApplicationContext(), ActivityMainView.class);
				startActivity(sendIntent);
				finish();
			}
		});
	}
}
