// The replacement server's coordinate helpers: WGS-84 to GCJ-02, spherical Web-Mercator and ground distance.
package stubserver;

final class Geo {

	/** Spherical Web-Mercator radius, also the radius of ground distances (as the app measures them). */
	static final double R = 6378137.0;
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	private Geo() {
	}

	/** WGS-84 lon/lat to GCJ-02 lon/lat (the published offset the app's WGSTOGCJ02 also uses). */
	static double[] wgsToGcj(double lon, double lat) {
		double x = lon - 105.0, y = lat - 35.0;
		double wave = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + wave
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + wave
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lon + dLon, lat + dLat };
	}

	/** WGS-84 lon/lat to the map's point: Web-Mercator x/y of the GCJ-02 position. */
	static double[] wgsToMap(double lon, double lat) {
		double[] gcj = wgsToGcj(lon, lat);
		return gcjToMap(gcj[0], gcj[1]);
	}

	/** GCJ-02 lon/lat to the map point (spherical Web-Mercator x/y in metres). */
	static double[] gcjToMap(double lon, double lat) {
		return new double[] { R * Math.toRadians(lon), R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) };
	}

	/** A map point (Web-Mercator of GCJ-02) back to GCJ-02 lon/lat. */
	static double[] mapToGcj(double x, double y) {
		return new double[] { Math.toDegrees(x / R), Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2) };
	}

	/** Ground distance in metres between two lon/lat positions (haversine). */
	static double metres(double lon1, double lat1, double lon2, double lat2) {
		double a = Math.toRadians(lat1 - lat2);
		double b = Math.toRadians(lon1 - lon2);
		double sa = Math.sin(a / 2), sb = Math.sin(b / 2);
		return 2 * R * Math.asin(Math.sqrt(sa * sa + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sb * sb));
	}
}
