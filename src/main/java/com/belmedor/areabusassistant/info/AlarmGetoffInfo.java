/*
 * Stored record for one get-off alarm, which the alarm adapters save, update and delete through
 * FinalDb. alarmSwitch decides whether AlarmGetoffAdapter keeps the AlarmGetoff service running.
 */
package com.belmedor.areabusassistant.info;

/**
 * 下车提醒：一个站点（WGS-84 坐标），定位到它 distance 米以内时提醒
 */
public class AlarmGetoffInfo {

	/**
	 * This field has no getter or setter in this class.
	 */
	private int id;

	private String stationId;

	private String stationName;

	private double lat;

	private double lng;

	/** 提醒距离，米 */
	private String distance;

	private boolean alarmSwitch;

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public boolean getAlarmSwitch() {
		return alarmSwitch;
	}

	public void setAlarmSwitch(boolean alarmSwitch) {
		this.alarmSwitch = alarmSwitch;
	}
}
