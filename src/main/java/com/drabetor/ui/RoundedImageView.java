/*
 * An ImageView that draws its image through a rounded-rectangle clip. The clip is rebuilt on every
 * draw from the view's current size and the app-wide screen scale, so with screenScale 2 the
 * corner radius is 12 pixels.
 */
package com.drabetor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drabetor.tagwhat.ConfigClass;

public class RoundedImageView extends ImageView {
	private Path mClipPath = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Clips the drawing to the view's bounds with corners rounded by 6 scaled pixels.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float radius = 6 * ConfigClass.screenScale;
		// The path is reset so the rectangle from an earlier draw, possibly at another size, does
		// not stay in the clip.
		mClipPath.reset();
		mClipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		// save and restore bracket the clip so that it limits only this view's own drawing and not
		// what the parent draws afterwards.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
