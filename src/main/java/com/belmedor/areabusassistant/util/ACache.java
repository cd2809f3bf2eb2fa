/*
 * Stores strings with a lifetime in the app cache directory, one file per key. A value is returned
 * until it expires, and is deleted on the first read after that.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 文件缓存：每个键一个文件，首行是过期时间
 */
public class ACache {

	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	private File file(String key) {
		return new File(dir, String.valueOf(key.hashCode()));
	}

	/** @param saveTime 保存秒数 */
	public void put(String key, String value, int saveTime) {
		// Expiry is an absolute wall-clock time in milliseconds. saveTime is widened to long
		// before multiplying; for example, 3600 gives now plus 3,600,000 ms.
		long expiry = System.currentTimeMillis() + saveTime * 1000L;
		try (FileOutputStream out = new FileOutputStream(file(key))) {
			// The value follows the first newline, so a value that itself contains newlines is
			// kept whole when read back.
			out.write((expiry + "\n" + value).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 没有或已过期时返回 null */
	public String getAsString(String key) {
		File file = file(key);
		if (!file.exists()) {
			return null;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				// read may return fewer bytes than requested, so the loop continues until the
				// buffer is full.
				read += in.read(data, read, data.length - read);
			}
			String text = new String(data, StandardCharsets.UTF_8);
			int newline = text.indexOf('\n');
			// A header with no newline, or a header that is not a number, throws and falls through
			// to the delete below.
			if (System.currentTimeMillis() < Long.parseLong(text.substring(0, newline))) {
				return text.substring(newline + 1);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// Reached on expiry or on any read error. The file is removed so that the next lookup
		// returns null straight away.
		file.delete();
		return null;
	}
}
