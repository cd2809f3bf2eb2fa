package com.belmedor.areabusassistant.info;

/**
 * 绕行：站序 start_label_no 到 end_label_no（从 1 开始，含两端）；类型 "" 或 A 全线绕行，B、C 部分绕行
 */
public class RaoXing {

	private int start_label_no;

	private int end_label_no;

	private String off_bus_type;

	/** 绕行原因 */
	private String off_line_string;

	public int getStart_label_no() {
		return start_label_no;
	}

	public int getEnd_label_no() {
		return end_label_no;
	}

	public String getOff_bus_type() {
		return off_bus_type;
	}

	public String getOff_line_string() {
		return off_line_string;
	}
}
