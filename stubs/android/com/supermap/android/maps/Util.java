// Stand-in for the SuperMap iClient map SDK (not served): conversions between lon/lat degrees and spherical Web-Mercator metres.
package com.supermap.android.maps;

public final class Util {
	private static final double R = 6378137.0;

	private Util() {
	}

	/** Longitude/latitude in degrees to Web-Mercator x/y in metres. */
	public static Point2D lonLat2Mercator(double lon, double lat) {
		double x = R * Math.toRadians(lon);
		double y = R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
		return new Point2D(x, y);
	}

	/** Web-Mercator x/y in metres to a point with x = longitude, y = latitude in degrees. */
	public static Point2D Mercator2lonLat(double x, double y) {
		double lon = Math.toDegrees(x / R);
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2);
		return new Point2D(lon, lat);
	}
}
