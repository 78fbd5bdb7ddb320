// Stand-in for the Maps add-on (com.google.android.maps, a device library): a plain map view, no tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a plain background and its overlays. Positions use the Web-Mercator projection of a
 * 256 pixel world at zoom 0 around mCenter; a tap goes to the overlays' onTap, topmost first.
 */
public class MapView extends ViewGroup {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private boolean mSatellite = false;
	private final ArrayList<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private ZoomControls mZoomControls = null;
	private final GestureDetector mGestureDetector;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				GeoPoint p = mProjection.fromPixels((int) e.getX(), (int) e.getY());
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onTap(p, MapView.this))
						return true;
				}
				return false;
			}
		});
	}

	public MapController getController() {
		return mController;
	}

	/** Zoom buttons driving this map's controller, for the caller to place. */
	public View getZoomControls() {
		if (mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					mController.zoomIn();
				}
			});
			mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					mController.zoomOut();
				}
			});
		}
		return mZoomControls;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	/** Street View lines are not drawn by the stand-in. */
	public void setStreetView(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	private static double mercatorX(int longitudeE6) {
		return (longitudeE6 / 1e6 + 180.0) / 360.0;
	}

	private static double mercatorY(int latitudeE6) {
		double sin = Math.sin(Math.toRadians(latitudeE6 / 1e6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private final Projection mProjection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double world = 256.0 * (1 << mZoom);
			out.x = (int) Math.round((mercatorX(in.getLongitudeE6()) - mercatorX(mCenter.getLongitudeE6())) * world + getWidth() / 2.0);
			out.y = (int) Math.round((mercatorY(in.getLatitudeE6()) - mercatorY(mCenter.getLatitudeE6())) * world + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double world = 256.0 * (1 << mZoom);
			double mx = mercatorX(mCenter.getLongitudeE6()) + (x - getWidth() / 2.0) / world;
			double my = mercatorY(mCenter.getLatitudeE6()) + (y - getHeight() / 2.0) / world;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round((mx * 360.0 - 180.0) * 1e6));
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTouchEvent(event, this))
				return true;
		}
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// In this stub the view is filled with one flat color, whereas the real MapView draws map
		// tiles; satellite mode here only switches to a darker color instead of showing satellite
		// imagery.
		canvas.drawColor(mSatellite ? 0xff3b4a32 : 0xffece8df);
		for (Overlay overlay : mOverlays)
			overlay.draw(canvas, this, false);
	}

	/** The map has no child views of its own. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
