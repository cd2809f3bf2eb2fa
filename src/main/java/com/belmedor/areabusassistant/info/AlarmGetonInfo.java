/*
 * Plain data holder for a get-on alarm. It records the line, direction and station to watch, how
 * many stations ahead to warn, the daily time window, and an on/off switch. id has a getter but no
 * setter.
 */
package com.belmedor.areabusassistant.info;

/**
 * 上车提醒：线路某方向的某一站，车辆到达前 stationCount 站内、在 startTime-endTime（"HH:mm"）之间提醒
 */
public class AlarmGetonInfo {

	private int id;

	private String stationName;

	/** 提前几站提醒 */
	private int stationCount;

	private int isUpDown;

	private String lineNo;

	private String lineName;

	/** 站序，从 1 开始 */
	private int stationNum;

	/** 开往方向（终点站名） */
	private String orientationInfo;

	/**
	 * Held in the same "HH:mm" form that TimeRangeDialog.setValues reads and its confirm listener
	 * returns, as is endTime.
	 */
	private String startTime;

	private String endTime;

	private boolean alarmSwitch;

	public int getId() {
		return id;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public int getStationCount() {
		return stationCount;
	}

	public void setStationCount(int stationCount) {
		this.stationCount = stationCount;
	}

	public int getIsUpDown() {
		return isUpDown;
	}

	public void setIsUpDown(int isUpDown) {
		this.isUpDown = isUpDown;
	}

	public String getLineNo() {
		return lineNo;
	}

	public void setLineNo(String lineNo) {
		this.lineNo = lineNo;
	}

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public int getStationNum() {
		return stationNum;
	}

	public void setStationNum(int stationNum) {
		this.stationNum = stationNum;
	}

	public String getOrientationInfo() {
		return orientationInfo;
	}

	public void setOrientationInfo(String orientationInfo) {
		this.orientationInfo = orientationInfo;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public boolean getAlarmSwitch() {
		return alarmSwitch;
	}

	public void setAlarmSwitch(boolean alarmSwitch) {
		this.alarmSwitch = alarmSwitch;
	}
}
