/*
 * A ScrollView that passes each scroll change to one optional listener after the platform has
 * handled it, so another class can follow the scroll position without subclassing.
 */
package com.drabetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
	private OnScrollViewListener mScrollViewListener = null;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnScrollViewListener {
		void OnScrollChanged(CustomScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
	}

	public void setScrollViewListener(OnScrollViewListener listener) {
		mScrollViewListener = listener;
	}

	/**
	 * The listener gets the new offsets first and the old ones after. With no listener set, the
	 * view behaves as a plain ScrollView.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollViewListener != null) {
			mScrollViewListener.OnScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
