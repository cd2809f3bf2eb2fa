/*
 * Serializable endpoint of a transfer search. TrafficTransferUtil parses lng and lat with
 * Double.parseDouble, so both must hold numbers unless name is the my-location label.
 */
package com.belmedor.areabusassistant.info;

import java.io.Serializable;

/**
 * 换乘的起点或终点：名称与坐标（地图上的墨卡托 x/y，以字符串保存）；"我的位置"不带坐标
 */
public class TrafficInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	public String name;

	private String lng;

	private String lat;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}
}
