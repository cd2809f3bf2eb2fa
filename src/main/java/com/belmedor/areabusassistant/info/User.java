package com.belmedor.areabusassistant.info;

/**
 * 用户资料（服务器 JSON 按字段名解析）
 */
public class User {
	public String realName;
	public String cardNo;
	public String telphone;
	/** 1 男，其他 女 */
	public int sex;
}
