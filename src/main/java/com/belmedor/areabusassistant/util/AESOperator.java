/*
 * Decrypts Base64 text with AES in CBC mode and PKCS5 padding, using key and IV strings held as
 * constants in the class.
 */
package com.belmedor.areabusassistant.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 候车数据解密：AES/CBC/PKCS5Padding，Base64 文本
 */
public class AESOperator {

	private static final String KEY = "BusWait2Luoyang!";
	private static final String IV = "0392039203920300";
	private static AESOperator instance;

	private AESOperator() {
	}

	/**
	 * The instance holds no state. decrypt builds a new Cipher on each call, so concurrent calls
	 * never share one.
	 */
	public static synchronized AESOperator getInstance() {
		if (instance == null) {
			instance = new AESOperator();
		}
		return instance;
	}

	public String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
		// trim removes surrounding whitespace before decoding. Bad Base64, a mismatched key or bad
		// padding surface as exceptions to the caller.
		byte[] plain = cipher.doFinal(Base64.decode(text.trim(), Base64.DEFAULT));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
