// Stand-in for the Maps add-on (com.google.android.maps, a device library): moves and zooms a MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** No animation in the stand-in: the map jumps to the point. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	/** Zoom levels run from 1 (whole world) to 21; returns the level set. */
	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
		mMapView.invalidate();
		return mMapView.mZoom;
	}

	public boolean zoomIn() {
		int zoom = mMapView.mZoom;
		return setZoom(zoom + 1) != zoom;
	}

	public boolean zoomOut() {
		int zoom = mMapView.mZoom;
		return setZoom(zoom - 1) != zoom;
	}
}
