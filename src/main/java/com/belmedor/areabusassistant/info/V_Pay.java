/*
 * Read-only holder for one custom-bus ticket order. Every field is a string, including the times,
 * so values are shown as they arrive rather than parsed.
 */
package com.belmedor.areabusassistant.info;

/**
 * 定制公交订单（电子票）
 */
public class V_Pay {
	private String corderNo;
	private String corderTime;
	private String personName;
	private String busNum;
	private String busNo;
	private String startTime;
	/** 起点-终点 */
	private String lineName;

	public String getCorderNo() {
		return corderNo;
	}

	public String getCorderTime() {
		return corderTime;
	}

	public String getPersonName() {
		return personName;
	}

	public String getBusNum() {
		return busNum;
	}

	public String getBusNo() {
		return busNo;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getLineName() {
		return lineName;
	}
}
