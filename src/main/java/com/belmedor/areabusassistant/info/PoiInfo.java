/*
 * Serializable holder whose public fields callers set directly. point2d is the position that is
 * drawn on the map.
 */
package com.belmedor.areabusassistant.info;

import com.supermap.android.maps.Point2D;

import java.io.Serializable;

/**
 * 地点（兴趣点或公交站点）：名称、地址、站点编号与地图坐标（GCJ-02 的墨卡托坐标）；搜索历史里以 JSON 保存
 */
public class PoiInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;

	public String address;

	/** 公交站点的编号，其他地点为空 */
	public String stationId;

	public Point2D point2d;
}
