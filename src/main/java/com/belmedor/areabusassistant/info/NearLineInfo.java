/*
 * Read-only holder for one direction of a nearby line, giving the stop closest to the user and its
 * service hours.
 */
package com.belmedor.areabusassistant.info;

/**
 * 附近线路：线路某方向，离定位最近的站点与运营时间
 */
public class NearLineInfo {

	private String lineName;

	private int isUpDown;

	/** 开往（终点站） */
	private String toStation;

	/** 最近站点 */
	private String stationName;

	/** 运营时间 */
	private String timeInfo;

	public String getLineName() {
		return lineName;
	}

	public int getIsUpDown() {
		return isUpDown;
	}

	public String getToStation() {
		return toStation;
	}

	public String getStationName() {
		return stationName;
	}

	public String getTimeInfo() {
		return timeInfo;
	}
}
