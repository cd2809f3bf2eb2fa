/*
 * Thin wrapper over one private SharedPreferences file holding string and boolean values.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地键值存储
 */
public class CollectRms {

	private static final String NAME = "collect_rms";
	private SharedPreferences preferences;

	public CollectRms(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** 没有保存时返回 null */
	public String loadData(String key) {
		return preferences.getString(key, null);
	}

	public void saveData(String key, String value) {
		// commit writes synchronously, so the value is on disk when saveData returns, at the cost
		// of blocking the calling thread.
		preferences.edit().putString(key, value).commit();
	}

	public void removeData(String key) {
		preferences.edit().remove(key).commit();
	}

	/**
	 * defValue is returned when the key was never saved.
	 */
	public boolean loadConfigData(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void saveConfigData(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
