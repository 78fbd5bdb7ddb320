package com.drabetor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

public class EllipsizingTextView extends TextView {
	private static final String ELLIPSIS = "...";
	// No field initializers: the TextView constructor already sets text and maxLines from the
	// layout through the overrides below, and an initializer would wipe them afterwards.
	private String mFullText;
	private int mMaxLines;
	private boolean mIsStale;
	private boolean mProgrammaticChange;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		mMaxLines = maxLines;
		mIsStale = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		// The shortened text set in resetText must not overwrite mFullText. Otherwise a later
		// widening or a larger maxLines could never bring the cut text back.
		if (!mProgrammaticChange) {
			mFullText = text.toString();
			mIsStale = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mIsStale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Layouts are rebuilt only after the text, the size or maxLines changed, because resetText
		// may build many of them.
		if (mIsStale) {
			resetText();
		}
		super.onDraw(canvas);
	}

	/**
	 * Cuts the full text after the last line allowed and drops characters until the text with
	 * the ellipsis fits in that many lines, for the view's current width.
	 */
	private void resetText() {
		String workingText = (mFullText == null) ? getText().toString() : mFullText;
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// When maxLines was never set (0), or there is no width before the first layout, the text
		// is shown uncut.
		if (mMaxLines > 0 && width > 0) {
			Layout layout = createWorkingLayout(workingText, width);
			if (layout.getLineCount() > mMaxLines) {
				// getLineEnd(mMaxLines - 1) is the offset just past the last allowed line.
				workingText = workingText.substring(0, layout.getLineEnd(mMaxLines - 1)).trim();
				// Drops one character at a time until the text plus "..." fits. It can end with
				// the ellipsis alone when even one character is too wide.
				while (workingText.length() > 0 && createWorkingLayout(workingText + ELLIPSIS, width).getLineCount() > mMaxLines) {
					workingText = workingText.substring(0, workingText.length() - 1).trim();
				}
				workingText = workingText + ELLIPSIS;
			}
		}
		// Skipping an equal setText stops every draw from requesting a new layout.
		if (!workingText.equals(getText().toString())) {
			mProgrammaticChange = true;
			try {
				// The flag keeps onTextChanged from marking the text stale again, which would redo
				// this on every draw.
				setText(workingText);
			} finally {
				mProgrammaticChange = false;
			}
		}
		mIsStale = false;
	}

	private Layout createWorkingLayout(String workingText, int width) {
		// Uses the view's own paint and line spacing, so the line count matches what is drawn.
		return new StaticLayout(workingText, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), false);
	}
}
