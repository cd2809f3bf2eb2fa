/*
 * Fetches every line from the server on each call and fills the static alllines map from line_name
 * to line_no, in the order the server sends them. The map is never cleared. A repeated call
 * overwrites same-named lines and keeps any others. A failed request changes nothing, while bad
 * JSON keeps the entries added before the parse error.
 */
package com.belmedor.areabusassistant.info;

import android.content.Context;

import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 全部线路：线路名 → 线路编号
 */
public class AllLineInfo {

	public static Map<String, String> alllines = new LinkedHashMap<String, String>();

	public static void getAllLines(Context context) {
		HttpUtils.getSington(context).post(ServerURL.url_getAllLines, null, new HttpUtils.ResultCallBack() {
			@Override
			public void onSuccess(Object object) {
				try {
					JSONArray array = new JSONArray(object.toString());
					for (int i = 0; i < array.length(); i++) {
						JSONObject line = array.getJSONObject(i);
						// A later line with the same name replaces the stored number but keeps
						// that name's first position in iteration order.
						alllines.put(line.getString("line_name"), line.getString("line_no"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
			}

			@Override
			public void onStart() {
			}
		});
	}
}
