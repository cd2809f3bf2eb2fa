/*
 * Read-only holder for one scheduled run of a custom bus line. It has no setters, so the fields
 * are filled from outside. The seats still free on a run follow from busPc minus count.
 */
package com.belmedor.areabusassistant.info;

/**
 * 定制公交线路的一个班次（服务器 JSON 按字段名解析）
 */
public class LineOpenLineBean {
	/** 班次编号，购买时使用 */
	private int lineOpenId;
	private int lineId;
	private String startTime;
	/** 车号 */
	private String busNum;
	/** 已预定座位数 */
	private int count;
	/** 车上座位数 */
	private int busPc;
	private String startAddress;
	private String endAddress;
	/**
	 * The price is kept as text, so any arithmetic on it needs parsing first.
	 */
	private String price;

	public int getLineOpenId() {
		return lineOpenId;
	}

	public int getLineId() {
		return lineId;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getBusNum() {
		return busNum;
	}

	public int getCount() {
		return count;
	}

	public int getBusPc() {
		return busPc;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public String getEndAddress() {
		return endAddress;
	}

	public String getPrice() {
		return price;
	}
}
