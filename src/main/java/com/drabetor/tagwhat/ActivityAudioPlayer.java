package com.drabetor.tagwhat;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

//=========================================================================================================
//	ActivityAudioPlayer

public class ActivityAudioPlayer extends Activity{

	MediaPlayer mp = null;

	// onCreate
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);
		
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry a "media" extra. Without any extras, getExtras returns
		// null and this line throws.
		String uri = extras.getString("media");
		
		final Button bv = (Button)findViewById(R.id.btn_done);
		bv.setOnClickListener(new View.OnClickListener() {
			// Click event
			public void onClick(View v) {
				finish();
			}
		});
		
		try {
			mp = new MediaPlayer();
			mp.setDataSource(uri);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setLooping(false);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				// Looping is off, so reaching the end of the track closes the player screen.
				public void onCompletion(MediaPlayer mp) { finish(); }
			});
            // The source is prepared in the background; playback and the timer start once it is
            // ready, so the UI thread does not wait for a remote stream.
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            	public void onPrepared(MediaPlayer mp) {
            		mp.start();
            		
            		// Start the timer handler
            		timedHandler.sendEmptyMessageDelayed(0, 500);
            	}
            });
            mp.prepareAsync();
			
		} catch (IOException e) {
			// A failure in setDataSource closes the screen instead of showing an idle player; a
			// failed preparation ends in onCompletion, which does the same.
			finish();
		}
		
	}

	// onPause
	@Override protected void onPause() {
		super.onPause();
		// Pending ticks are dropped before the player is stopped and released, since every tick
		// queries mp.
		timedHandler.removeMessages(0);
		
		if(mp != null) {
			mp.stop();
            mp.release();
            mp = null;
		}
	}
	
	// Setup the media player timer handler
    Handler timedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        	// Get current duration and time
        	int dur = mp.getDuration();
        	int pos = mp.getCurrentPosition();
        	
        	// Set display text
            if(dur != -1) {
            	TextView tv = (TextView)findViewById(R.id.audio_player_length);
            	// Integer division truncates, so pos 65300 ms and dur 180000 ms display as "65 /
            	// 180 Seconds".
            	tv.setText(String.valueOf(pos / 1000) + " / " + String.valueOf(dur / 1000) + " Seconds");
            }
            
            // Add more delayed messages to keep the timer going
            timedHandler.sendEmptyMessageDelayed(0, 500);
        }
    };
};
