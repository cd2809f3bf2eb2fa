/*
 * Plain holder for one saved transfer search. The two name fields have setters but no getters
 * here, so code that reads an entry back works from startStation and endStation.
 */
package com.belmedor.areabusassistant.info;

/**
 * 换乘查询历史：起终点名称，及起终点 TrafficInfo 的 JSON
 */
public class Historytransfer {

	private int id;

	private String startStationName;

	private String endStationName;

	private String startStation;

	private String endStation;

	public void setStartStationName(String startStationName) {
		this.startStationName = startStationName;
	}

	public void setEndStationName(String endStationName) {
		this.endStationName = endStationName;
	}

	public String getStartStation() {
		return startStation;
	}

	public void setStartStation(String startStation) {
		this.startStation = startStation;
	}

	public String getEndStation() {
		return endStation;
	}

	public void setEndStation(String endStation) {
		this.endStation = endStation;
	}
}
