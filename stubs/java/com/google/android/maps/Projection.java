// Stand-in for the Maps add-on (com.google.android.maps, a device library): map point <-> screen pixel.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/** Pixel of the point on the map view; fills and returns out (a new Point when out is null). */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
