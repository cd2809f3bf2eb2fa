/*
 * One search-history row. type decides how name is read, so a type-1 entry must be parsed back
 * into a PoiInfo before use.
 */
package com.belmedor.areabusassistant.info;

import java.io.Serializable;

/**
 * 搜索记录：type 0 为线路（name 为线路名），1 为地点（name 为 PoiInfo 的 JSON）
 */
public class SearchInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	private int type;

	private String name;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
