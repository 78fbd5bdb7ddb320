/*
 * Shows a horizontally scrolling row of labelled icons that snaps to the icon nearest the view's
 * center when a touch ends. init pads a LinearLayout with three blank cells on each side, and
 * addIcon and insertIcon place icons between those pads. onSizeChanged sets the cell width and
 * center offset that doScrollStop uses to pick a cell, scroll to it and report its icon index to
 * the OnSelectListener.
 */
package com.drabetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabetor.tagwhat.ConfigClass;
import com.drabetor.tagwhat.R;

public class HorizontalScrollStops extends HorizontalScrollView{
	private Context mContext = null; 
	private LinearLayout mMainLayout;
	private int mLayoutWidth = 0;
	private int mCenterPoint = 0;
	private int mTotalIcons = 0;
	/**
	 * Zero-based icon index last reported to the listener; because it starts at 0, a first snap to
	 * icon 0 reports nothing.
	 */
	private int mLastSelection = 0;
	OnSelectListener onSelectListener = null;
	public HorizontalScrollStops(Context context){
		super(context);
		init(context);
	}
	
	public HorizontalScrollStops(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	
	public interface OnSelectListener{
		void OnSelect(int selection);
	}
	
	public void setSelectListener(OnSelectListener listener){
		onSelectListener = listener;
	}
	
	private void OnSelectAvailable(int selection){
		if(onSelectListener != null){
			onSelectListener.OnSelect(selection);
		}
	}
	
	/**
	 * Three leading and three trailing blank cells are added here, and icons later go between
	 * them, so icon i sits at child index i+3 and is cell number i+4.
	 */
	public void init(Context context){
		mContext = context;
		mMainLayout = new LinearLayout(mContext);
		mMainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(mMainLayout);
		
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMainLayout.addView((LinearLayout)layoutInflater.inflate(R.layout.icon_bar_blank, null));
		mMainLayout.addView((LinearLayout)layoutInflater.inflate(R.layout.icon_bar_blank, null));
		mMainLayout.addView((LinearLayout)layoutInflater.inflate(R.layout.icon_bar_blank, null));
		mMainLayout.addView((LinearLayout)layoutInflater.inflate(R.layout.icon_bar_blank, null));
		mMainLayout.addView((LinearLayout)layoutInflater.inflate(R.layout.icon_bar_blank, null));
		mMainLayout.addView((LinearLayout)layoutInflater.inflate(R.layout.icon_bar_blank, null));
		
	}
	
	public void addIcon(String icontext, int icon){
	
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout iconLayout = (LinearLayout)layoutInflater.inflate(R.layout.icon_bar_icon, null);
		
		TextView tv = (TextView) iconLayout.findViewById(R.id.text);
		tv.setText(icontext);
		
		ImageView iv = (ImageView) iconLayout.findViewById(R.id.icon);
		iv.setBackgroundResource(icon);
		
		// Index mTotalIcons+3 is just after the last icon and before the three trailing blanks.
		mMainLayout.addView(iconLayout, mTotalIcons+3);
		mTotalIcons++;
	}
	
	public void insertIcon(String icontext, int icon){
		
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout iconLayout = (LinearLayout)layoutInflater.inflate(R.layout.icon_bar_icon, null);
		
		TextView tv = (TextView) iconLayout.findViewById(R.id.text);
		tv.setText(icontext);
		
		ImageView iv = (ImageView) iconLayout.findViewById(R.id.icon);
		iv.setBackgroundResource(icon);
		
		// Index 3 puts the icon first and shifts existing icons one cell right; mLastSelection is
		// left unchanged.
		mMainLayout.addView(iconLayout, 3);
		mTotalIcons++;
	
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		mCenterPoint = w / 2;
		// Resets the cell width to 84 scaled pixels on every size change, replacing any value from
		// setLayoutWidth.
		mLayoutWidth = (int) (84*ConfigClass.screenScale);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setLayoutWidth(int width){
		mLayoutWidth = (int) (width*ConfigClass.screenScale);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		boolean handled = true;
		// Release and cancel are not passed to HorizontalScrollView, so the snap scroll replaces
		// the view's own end-of-touch handling, and the method returns true.
		if(event.getAction() ==  MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_CANCEL){
			doScrollStop();
		}else{
			handled = super.onTouchEvent(event);
		}
		
		return handled;
	}
	
	private void doScrollStop(){
		// Cells are numbered from 1 at the content's left edge: width 84, center 200 and scrollX
		// 300 give scrollAt 500 and cell 500/84+1 = 6, which is icon 2. mLayoutWidth is 0 until
		// onSizeChanged runs, so calling this earlier divides by zero.
		int scrollAt = (this.getScrollX() + mCenterPoint);
		int selectAt = ((scrollAt/mLayoutWidth) + 1);
		int scrollTo;
		
		if(selectAt < 4){
			selectAt = 4;
			scrollTo = (mLayoutWidth*4) - (mLayoutWidth/2) - mCenterPoint + (int)(1*1*ConfigClass.screenScale);
		}else if(selectAt > mTotalIcons + 3){
			selectAt = mTotalIcons + 3;
			scrollTo = (mTotalIcons + 3)*mLayoutWidth - (mLayoutWidth/2) - mCenterPoint + (int)(1*mTotalIcons*ConfigClass.screenScale);
		} else {
			// Puts the cell's middle under the center, plus one scaled pixel per icon step; for
			// cell 6 at scale 1 this is 6*84 - 42 - 200 + 3 = 265.
			scrollTo = selectAt*mLayoutWidth - (mLayoutWidth/2) - mCenterPoint + (int)(1*(selectAt-3)*ConfigClass.screenScale);
		}
		
		// The listener fires only when the snapped icon changes, with the clamped cell, so a
		// release over either padding reports the first or last icon; with no icons it never fires.
		if((selectAt - 4) != mLastSelection && selectAt > 3){
			mLastSelection = selectAt - 4;
			OnSelectAvailable(mLastSelection);
		}
		
		smoothScrollTo(scrollTo,0);
	}
	
	/**
	 * Snaps from outside a touch, with the same listener rules.
	 */
	public void doScrollCenter(){
		doScrollStop();
	}
	
	
}
