package com.drabetor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.drabetor.tagwhat.ConfigClass;
import com.drabetor.tagwhat.R;
import com.drabetor.utils.GeoUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DirectionView extends View {
	private Bitmap mBackgroundImage = null;
	private double ourDestLat;
	private double ourDestLon;
	private long lastUpdate;
	private int heading;
	private int halfSize;
	private Timer repeatingTask1 = null;
	
	
	public DirectionView(Context context) {
		super(context);
		init(context);
	}

	public DirectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		this.ourDestLat = 0;
		this.ourDestLon = 0;
	}
	
	/**
	 * While the view is attached, a Timer thread ticks every 600 ms, but a redraw is posted only
	 * once at least 1000 ms have passed since the last one, so redraws come about every 1200 ms.
	 * postInvalidate is used because this runs off the UI thread. Detaching cancels the Timer.
	 */
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		repeatingTask1 = new Timer();
		
		repeatingTask1.schedule(new TimerTask(){
			public void run(){
		long now = System.currentTimeMillis();
		

		if((now - lastUpdate) >= 1000){
							lastUpdate = System.currentTimeMillis();
							postInvalidate();
			
		}
		
			}
			},600,600); //delay, rate
		
	}
	
	protected void onDetachedFromWindow(){
		repeatingTask1.cancel();
		super.onDetachedFromWindow();
	}
	
	public void setLoc(double lat, double lon){
		ourDestLat = lat;
		ourDestLon = lon;
	}
	
	protected void onSizeChanged(int w,int h,int oldw,int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		// The arrow is decoded and stretched to the full view size on every size change; until the
		// first one, onDraw draws nothing.
		mBackgroundImage = BitmapFactory.decodeResource(getResources(),R.drawable.dir_arrow);
		mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage, w, h, true);
		halfSize = w/2;
	}
	@Override
	protected void onDraw(Canvas canvas){
		if(mBackgroundImage != null){
			heading = (int) GeoUtils.bearing(ConfigClass.mLatitude, ConfigClass.mLongitude, ourDestLat, ourDestLon);
		
			// Subtracting the device heading turns the absolute bearing into one relative to where
			// the device points; a negative result is wrapped once into 0..359, e.g. bearing 30,
			// heading 90 gives -60, then 300.
			heading -= ConfigClass.mHeading;
			if(heading < 0) heading += 360;
			
			canvas.save();
			// Rotation pivots on (halfSize, halfSize), which is the centre only when the view is
			// square, since halfSize comes from the width alone.
			canvas.rotate(heading,halfSize,halfSize);
			canvas.drawBitmap(mBackgroundImage,0,0, null);
			
			canvas.restore();
		}
	}
	

}
