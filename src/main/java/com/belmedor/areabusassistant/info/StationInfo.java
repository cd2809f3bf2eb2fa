/*
 * Read-only Serializable holder for one stop and the lines passing it. lng and lat are primitive
 * doubles, so an unset coordinate reads as 0.0 rather than null, unlike LonLatInfo.
 */
package com.belmedor.areabusassistant.info;

import java.io.Serializable;

/**
 * 站点与经过它的线路（line：一条线路，或以逗号连接的多条）；坐标为 WGS-84
 */
public class StationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String stationId;

	private String stationName;

	private String line;

	private double lng;

	private double lat;

	public String getStationId() {
		return stationId;
	}

	public String getStationName() {
		return stationName;
	}

	public String getLine() {
		return line;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}
}
