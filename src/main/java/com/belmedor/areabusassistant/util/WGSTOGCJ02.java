/*
 * Converts coordinates between WGS-84 and GCJ-02 with one forward offset formula. The forward
 * offset is used directly for WGS to GCJ, and reflected once for GCJ to WGS. transformaspoint2
 * also projects the result to Mercator for the map.
 */
package com.belmedor.areabusassistant.util;

import com.supermap.android.maps.Point2D;
import com.supermap.android.maps.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * WGS-84 与 GCJ-02（火星坐标）互转
 */
public class WGSTOGCJ02 {

	/**
	 * A and EE are the ellipsoid radius and eccentricity squared, used below to turn the
	 * metre-scale offsets into degrees.
	 */
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/** WGS-84 经纬度偏移成 GCJ-02，返回 {经度, 纬度} */
	private static double[] wgs2gcj(double lon, double lat) {
		// The offsets are computed relative to 105° E, 35° N.
		double x = lon - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ wave(x) + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ wave(x) + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		// The raw offsets are divided by the meridian and parallel radii at this latitude, which
		// converts them to degrees.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lon + dLon, lat + dLat };
	}

	private static double wave(double x) {
		return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
	}

	/** GCJ-02 转 WGS-84 */
	public static Point2D huoXing2GPS(Point2D gcj) {
		Map<String, Double> wgs = gcj2wgs(gcj.x, gcj.y);
		return new Point2D(wgs.get("lon"), wgs.get("lat"));
	}

	/** GCJ-02 转 WGS-84，键为 "lon" 和 "lat" */
	public static Map<String, Double> gcj2wgs(double lon, double lat) {
		// This inverts in one step: the forward offset is taken at the GCJ point and subtracted.
		// If the shift adds 0.005° of longitude, the result is lon minus 0.005. This is close
		// because the offset changes slowly over short distances.
		double[] shifted = wgs2gcj(lon, lat);
		Map<String, Double> map = new HashMap<String, Double>();
		map.put("lon", lon * 2 - shifted[0]);
		map.put("lat", lat * 2 - shifted[1]);
		return map;
	}

	/** WGS-84 经纬度转成地图上的点（GCJ-02 的墨卡托坐标） */
	public static Point2D transformaspoint2(double lng, double lat) {
		double[] gcj = wgs2gcj(lng, lat);
		// The point is shifted to GCJ-02 first, then projected, so it lines up with the other map
		// coordinates.
		return Util.lonLat2Mercator(gcj[0], gcj[1]);
	}
}
