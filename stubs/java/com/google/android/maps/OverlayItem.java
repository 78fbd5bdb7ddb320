// Stand-in for the Maps add-on (com.google.android.maps, a device library): one marked point of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint mPoint;
	Drawable mMarker = null;

	/** The title and snippet are not shown by the stand-in. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	/** The marker drawn instead of the overlay's default one; its bounds are relative to the point. */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}
}
