/*
 * Shows the About screen. If the shared configuration is not loaded yet, it first initializes it
 * and runs an app check. A positive check result sends the user to the splash screen before any
 * layout is shown. Otherwise it inflates the about layout and wires its buttons: two open a send
 * chooser with preset plain-text messages, one opens the store listing for this package, two open
 * web pages, two open in-app screens, and Done closes the screen.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.drabetor.utils.TagwhatAuth;

//=========================================================================================================
//	ActivityAboutView

public class ActivityAboutView extends Activity {

	// OnCreate
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Init the system
		if(!ConfigClass.isLoaded()) {
			// Init System
			ConfigClass.initSystem(this);
			
			// Make sure the system is ready
			TagwhatAuth ta = new TagwhatAuth();
			// The check runs only on the cold-start path, when the configuration had to be
			// initialized in this call.
			int result = ta.authApp();
			// A result above zero diverts to the splash screen; zero or a negative result falls
			// through and shows this view.
			if(result > 0) {
				// Switch to the splash view
				Intent appIntent = new Intent(this, ActivitySplashView.class);
				startActivity(appIntent);
				finish();
				// Returning here skips setContentView, so no button listeners are attached on the
				// diverted path.
				return;
			}
		}
		
		// Setup this view
		setContentView(R.layout.activity_about);
		
		findViewById(R.id.btn_tellfriend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_SEND with a text/plain type can be handled by any app that accepts shared
				// text, and createChooser asks the user to pick one each time.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Tagwhat! Check it out!");
				emailIntent.putExtra(Intent.EXTRA_TEXT,
					"Hey,\n\nCheck out the Tagwhat app: Your  mobile tour guide for the world.  It's  the easy, beautiful way to learn all about the world around you through interactive stories, videos, and photos.  I think you'll get a kick out of it."
				);
				startActivity(
					Intent.createChooser(emailIntent, "Send mail...")
				);
			}
		});
		
		findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The market scheme is handled by a store app, and getPackageName makes the link
				// follow whatever package this build is installed as.
				final Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
			    final Intent intent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
			    startActivity(intent);
			}
		});
		
		findViewById(R.id.btn_stories).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Add your story to Tagwhat");
				emailIntent.putExtra(Intent.EXTRA_TEXT,
					"Hey,\n\nYou're invited to add your own location-based stories to Tagwhat at publish.storyguide.example.  Just upload your media and tap on the map for mobile users to discover when they're near that location."
				);
				// Unlike the tell-a-friend button, this chooser carries FLAG_ACTIVITY_NEW_TASK, so
				// the chosen app starts in a new task.
				startActivity(
					Intent.createChooser(emailIntent, "Send mail...").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				);
			}
		});
		
		findViewById(R.id.btn_feedback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(getApplicationContext(), ActivityFeedbackView.class);
				startActivity(sendIntent);
			}
		});
		
		findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("https://mobile.twitter.com/storyguide");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		
		findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.facebook.com/storyguide");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		
		findViewById(R.id.btn_terms).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(getApplicationContext(), ActivityTOSView.class);
				startActivity(sendIntent);
			}
		});
		
		// Create pressable for the done button
		final Button bv = (Button)findViewById(R.id.btn_done);
		bv.setOnClickListener(new View.OnClickListener() {
			// Click event
			public void onClick(View v) {
				// Done only finishes this activity; it starts nothing else.
				finish();
			}
		});
	}

};
