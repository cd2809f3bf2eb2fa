/*
 * Plain data holder for a watched waiting spot: a station on one line and direction, with a user
 * label. Every field except id has a getter and setter; id has neither.
 */
package com.belmedor.areabusassistant.info;

/**
 * 候车关注：线路某方向上的一个站点
 */
public class BusWaitInfo {

	private int id;

	private String stationName;

	/** 站点 ID */
	private String stationNo;

	private String endStationName;

	/** 站序，从 1 开始 */
	private Integer stationNum;

	private String lineNo;

	private String linename;

	private int isUpDown;

	/** 标签（上班、回家……） */
	private String tag;

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getStationNo() {
		return stationNo;
	}

	public void setStationNo(String stationNo) {
		this.stationNo = stationNo;
	}

	public String getEndStationName() {
		return endStationName;
	}

	public void setEndStationName(String endStationName) {
		this.endStationName = endStationName;
	}

	public Integer getStationNum() {
		return stationNum;
	}

	public void setStationNum(Integer stationNum) {
		this.stationNum = stationNum;
	}

	public String getLineNo() {
		return lineNo;
	}

	public void setLineNo(String lineNo) {
		this.lineNo = lineNo;
	}

	public String getLinename() {
		return linename;
	}

	public void setLinename(String linename) {
		this.linename = linename;
	}

	public int getIsUpDown() {
		return isUpDown;
	}

	public void setIsUpDown(int isUpDown) {
		this.isUpDown = isUpDown;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
