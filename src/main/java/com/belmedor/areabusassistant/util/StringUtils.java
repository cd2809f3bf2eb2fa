/*
 * Static checks on user input: blank tests and pattern matches for phone and ID numbers.
 */
package com.belmedor.areabusassistant.util;

import java.util.regex.Pattern;

/**
 * 字符串校验
 */
public class StringUtils {

	/**
	 * Eleven digits, starting with 1 and then a digit from 3 to 9, for example 13912345678.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/**
	 * An optional area code of 0 plus two or three digits, with an optional hyphen, followed by 7
	 * or 8 digits. Examples: 010-12345678 or 1234567.
	 */
	private static final Pattern PHONE = Pattern.compile("^(0\\d{2,3}-?)?\\d{7,8}$");
	/**
	 * Only length and characters are checked: 15 digits, or 17 digits followed by a digit or X.
	 * There is no checksum.
	 */
	private static final Pattern ID_CARD = Pattern.compile("^(\\d{15}|\\d{17}[\\dXx])$");

	/** null 或只有空白 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 空，或文字 "null" */
	public static boolean isEmptyString(String str) {
		// Both checks trim the input, so " NULL " also counts as empty.
		return isEmpty(str) || "null".equalsIgnoreCase(str.trim());
	}

	/** 手机号 */
	public static boolean isMobileNO(String str) {
		return str != null && MOBILE.matcher(str).matches();
	}

	/** 手机号或固定电话 */
	public static boolean isPhoneNO(String str) {
		return isMobileNO(str) || (str != null && PHONE.matcher(str).matches());
	}

	/** 15 位或 18 位身份证号 */
	public static boolean isIDCard(String str) {
		return str != null && ID_CARD.matcher(str).matches();
	}
}
