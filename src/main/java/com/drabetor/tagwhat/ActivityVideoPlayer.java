/*
 * Plays one video named by the "media" extra. A value containing the checked watch-page substring
 * is handed to the system with ACTION_VIEW, and this screen closes. Any other value is treated as
 * a path, prefixed with a fixed base address and played in the VideoView with a MediaController. A
 * Handler repeats every 500 ms to show position and length in seconds; it is stopped in onPause
 * and restarted in onResume. Orientation decides whether the length label and the two included
 * panels show, checked at creation and again in onConfigurationChanged.
 */
package com.drabetor.tagwhat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public class ActivityVideoPlayer extends Activity {
	
	/**
	 * Stays null when the media is handed off to another app. onResume checks this before
	 * restarting the timer.
	 */
	VideoView videoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		  setContentView(R.layout.activity_video_player);

		    // Landscape hides the length label and the two side panels at start, as
		    // onConfigurationChanged does for later changes.
		    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
		    	TextView tv = (TextView)findViewById(R.id.video_player_length);
		    	tv.setVisibility(View.GONE);
		    	LinearLayout ll = (LinearLayout)findViewById(R.id.include1);
		    	ll.setVisibility(View.GONE);
		    	ll = (LinearLayout)findViewById(R.id.include2);
		    	ll.setVisibility(View.GONE);
		    }		    
		  
		    Bundle extras = getIntent().getExtras();
		    // The launching intent must carry a "media" string, because it is used without a null
		    // check.
		    String mediaUrl = extras.getString("media");
		    
		    if(mediaUrl.contains("youtube.com/watch"))
		    {
				Intent ytintent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl));
				// NEW_TASK starts the viewer in its own task, and finish then closes this screen.
				// The timer is never started on this path.
				ytintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(ytintent);
			  
				finish();
		    }
		    else
		    {
		    
			    // Any value that is not a watch-page link is a path appended to a fixed base
			    // address.
			    mediaUrl = "http://api.media-host.example"+mediaUrl;
			    
				Button bv = (Button) findViewById(R.id.btn_done);
				bv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				
				videoView = (VideoView) findViewById(R.id.video_player_view);
		
				Uri videoUri = Uri.parse(mediaUrl);
				videoView.setVideoURI(videoUri);
				
		        MediaController mediaController = new MediaController(this);
		        mediaController.setAnchorView(videoView);        
		        videoView.setMediaController(mediaController);
		        
				videoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		            // Once the video is prepared, the loading image is hidden and the view's
		            // height is set to wrap the video.
		            @Override public void onPrepared(MediaPlayer mp) {
		            	ImageView iv = (ImageView) findViewById(R.id.video_player_loading);
		            	iv.setVisibility(View.GONE);
		            	ViewGroup.LayoutParams lp = videoView.getLayoutParams();
		            	lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		            	videoView.setLayoutParams(lp);
		            }
				});
				
				videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			        // The end of playback closes the player.
			        @Override public void onCompletion(MediaPlayer mp) {
			            finish();
			        }
				});
		
				// Asking request Focus
				videoView.requestFocus();
				
				// Starting VideoView by requesting for media download
				videoView.start();
		
				// Starts the 500 ms position updates. Each handled message queues the next one.
				timedHandler.sendEmptyMessageDelayed(0, 500);
		    }
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // Checks the orientation of the screen
	    TextView tv = (TextView)findViewById(R.id.video_player_length);
	    // Portrait shows the length label and both panels, and any other orientation hides them,
	    // matching the check in onCreate.
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	    	tv.setVisibility(View.VISIBLE);
	    	LinearLayout ll = (LinearLayout)findViewById(R.id.include1);
	    	ll.setVisibility(View.VISIBLE);
	    	ll = (LinearLayout)findViewById(R.id.include2);
	    	ll.setVisibility(View.VISIBLE);
	    } else {
	    	tv.setVisibility(View.GONE);
	    	LinearLayout ll = (LinearLayout)findViewById(R.id.include1);
	    	ll.setVisibility(View.GONE);
	    	ll = (LinearLayout)findViewById(R.id.include2);
	    	ll.setVisibility(View.GONE);	    			
	    }
	}
	
    /**
     * Message 0 drives the loop. Each call reads duration and position in milliseconds and shows
     * them as whole seconds, so 65400 and 180000 give "65 / 180 Seconds". It then posts itself
     * again after 500 ms. A duration of -1 skips the label update but keeps the loop going.
     */
    Handler timedHandler = new Handler() {                         
        @Override
        public void handleMessage(Message msg) {
			int dur = videoView.getDuration();
			int pos = videoView.getCurrentPosition();
        	
        	if(dur!=-1)
        	{
		    	TextView tv = (TextView)findViewById(R.id.video_player_length);
		    	tv.setText(String.valueOf(pos/1000)+" / "+String.valueOf(dur/1000)+" Seconds");
        	}
        	
        	timedHandler.sendEmptyMessageDelayed(0, 500);
        }
    };
    
	@Override
	protected void onPause() {
	  super.onPause();
	  
	  // Stops the repeating update; onResume starts it again.
	  timedHandler.removeMessages(0);
	}

	@Override
	protected void onResume() {
	  super.onResume();
	  // The null check keeps the timer off when the media was handed off, and hasMessages stops a
	  // second loop from being queued.
	  if (videoView != null && !timedHandler.hasMessages(0))
		  timedHandler.sendEmptyMessageDelayed(0, 500);
	}

}
