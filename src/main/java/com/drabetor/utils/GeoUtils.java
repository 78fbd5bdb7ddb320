package com.drabetor.utils;

/**
 * Distance and bearing between two points given in degrees, on a spherical earth.
 */
public class GeoUtils {
	private static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * Great-circle distance in kilometres (haversine).
	 */
	public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// The atan2 form stays accurate for nearby points. One degree of latitude gives about
		// 111.2 km.
		return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Initial bearing from the first point to the second, in degrees from north, 0 to 360.
	 */
	public static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLon) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
		// atan2 returns -180 to 180. Adding 360 and then taking % 360 maps, for example, -90
		// (west) to 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
}
