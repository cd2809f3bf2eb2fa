/*
 * Fetches the names of comfort lines from the server into a shared static list that other code
 * reads, then signals the caller's handler.
 */
package com.belmedor.areabusassistant.info;

import android.content.Context;
import android.os.Handler;

import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 舒适性（报满载率）线路
 */
public class SpecialLineInfo {

	/** 线路名 */
	public static List<String> specialLine = new ArrayList<String>();

	/** 查询舒适性线路，取到后给 handler 发消息 1 */
	public static void getSpecialLine(Context context, final Handler handler) {
		// The request is posted with no parameters. The callback runs later, so specialLine may
		// still be empty right after this method returns.
		HttpUtils.getSington(context).post(ServerURL.url_getComfortLine, null, new HttpUtils.ResultCallBack() {
			@Override
			public void onSuccess(Object object) {
				try {
					JSONArray array = new JSONArray(object.toString());
					for (int i = 0; i < array.length(); i++) {
						JSONObject line = array.getJSONObject(i);
						// A name already in the list is skipped, so repeated calls do not add
						// duplicates.
						if (!specialLine.contains(line.getString("line_name"))) {
							specialLine.add(line.getString("line_name"));
						}
					}
					// Message 1 is sent only after the whole array has parsed. On a JSON error or
					// a failed request the handler gets nothing.
					handler.sendEmptyMessage(1);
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
