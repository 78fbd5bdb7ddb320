// Stand-in for the unpublished pager library (uk.co.jasonfry.android.tools.ui.SwipeView): a small working pager.
package uk.co.jasonfry.android.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Pages sit side by side in one horizontal LinearLayout, each as wide as the view. A swipe moves
 * at most one page: a fling goes to the next page in its direction, a slow drag snaps to the
 * nearest one; the page is shown at once, without an animation. Every page change is reported to
 * the OnPageChangedListener.
 */
public class SwipeView extends HorizontalScrollView {
	private LinearLayout mContainer;
	private int mCurrentPage = 0;
	private boolean mFlung = false;
	private OnPageChangedListener mOnPageChangedListener = null;

	public interface OnPageChangedListener {
		public void onPageChanged(int oldPage, int newPage);
	}

	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		super.addView(mContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/** Adds a page at the end. */
	@Override
	public void addView(View page) {
		mContainer.addView(page, new LinearLayout.LayoutParams(getPageWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public LinearLayout getChildContainer() {
		return mContainer;
	}

	public int getPageCount() {
		return mContainer.getChildCount();
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mOnPageChangedListener = listener;
	}

	/** Before the first layout the pages take the screen width. */
	private int getPageWidth() {
		return (getWidth() > 0) ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		post(new Runnable() {
			public void run() {
				for (int i = 0; i < mContainer.getChildCount(); i++)
					mContainer.getChildAt(i).getLayoutParams().width = getWidth();
				mContainer.requestLayout();
				scrollTo(mCurrentPage * getWidth(), 0);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			if (!mFlung)
				scrollToPage(Math.round((float) getScrollX() / getPageWidth()));
			mFlung = false;
		}
		return result;
	}

	/** Called by HorizontalScrollView when a drag ends fast; velocityX > 0 moves to the right. */
	@Override
	public void fling(int velocityX) {
		mFlung = true;
		scrollToPage(mCurrentPage + ((velocityX > 0) ? 1 : -1));
	}

	private void scrollToPage(int page) {
		page = Math.max(mCurrentPage - 1, Math.min(mCurrentPage + 1, page));
		page = Math.max(0, Math.min(getPageCount() - 1, page));
		scrollTo(page * getPageWidth(), 0);
		if (page != mCurrentPage) {
			int oldPage = mCurrentPage;
			mCurrentPage = page;
			if (mOnPageChangedListener != null)
				mOnPageChangedListener.onPageChanged(oldPage, page);
		}
	}
}
