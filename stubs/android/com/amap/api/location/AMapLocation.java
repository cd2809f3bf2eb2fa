// Stand-in for the AMap location SDK (not served): one fix in GCJ-02 degrees, or an error.
package com.amap.api.location;

public class AMapLocation {
	private final double longitude;
	private final double latitude;
	private final int errorCode;
	private final String errorInfo;
	private final String district;

	AMapLocation(double longitude, double latitude, int errorCode, String errorInfo, String district) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
		this.district = district;
	}

	/** GCJ-02 longitude in degrees (0 on error). */
	public double getLongitude() {
		return longitude;
	}

	/** GCJ-02 latitude in degrees (0 on error). */
	public double getLatitude() {
		return latitude;
	}

	/** 0 for a fix, non-zero when no fix could be had. */
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	/** No reverse geocoding is done: "" when an address was asked for, otherwise null. */
	public String getDistrict() {
		return district;
	}
}
