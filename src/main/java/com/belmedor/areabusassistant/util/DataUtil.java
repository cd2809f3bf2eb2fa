/*
 * Runs a blocking attribute query against the map service and returns what it finds. excute_geoSQL
 * fills SQL query parameters and hands them to the service together with a
 * MyGetFeaturesEventListener. It then waits for that listener and returns the result it captured,
 * which can be null.
 */
package com.belmedor.areabusassistant.util;

import android.util.Log;

import com.supermap.android.commons.EventStatus;
import com.supermap.android.data.GetFeaturesByGeometryService;
import com.supermap.android.data.GetFeaturesBySQLParameters;
import com.supermap.android.data.GetFeaturesBySQLService;
import com.supermap.android.data.GetFeaturesResult;
import com.supermap.services.components.commontypes.QueryParameter;
import com.supermap.services.rest.util.JsonConverter;

public class DataUtil {
	// geo查询
		public static GetFeaturesResult excute_geoSQL(String sqlstr) {
			GetFeaturesResult getFeaturesResult = null;
			// 查询参数
			GetFeaturesBySQLParameters getFeaturesBySQLParameters = new GetFeaturesBySQLParameters();
			// 最大返回数量
			getFeaturesBySQLParameters.maxFeatures = 30;
			// 要查询的datasets
			getFeaturesBySQLParameters.datasetNames = new String[] { Constants.DATANAME };
			// sql参数
			QueryParameter queryParameter = new QueryParameter();
			// 查询条件，单引号转义
			String escaped = sqlstr == null ? null : sqlstr.replace("'", "''");
			// Single quotes are doubled so the text stays inside the literal, so O'Neil gives NAME
			// like '%O''Neil%'. A null argument is concatenated as the text null.
			queryParameter.attributeFilter = "NAME like '%" + escaped + "%'";
			// 想要返回的字段
			queryParameter.fields = new String[] { "NAME", "ADDRESS", "", "",
					"STATION_ID" };
			// 排序
			queryParameter.orderBy = "STATION_ID  DESC";
			// 分组
			queryParameter.groupBy = "NAME";
			queryParameter.name = "";
			// 赋值
			getFeaturesBySQLParameters.queryParameter = queryParameter;
			// 通过sql进行查询操作
			GetFeaturesBySQLService getFeaturesBySQLService = new GetFeaturesBySQLService(
					ServerURL.url_getpoilike);

			MyGetFeaturesEventListener listener = new MyGetFeaturesEventListener();

			getFeaturesBySQLService.process(getFeaturesBySQLParameters,
					listener);
			// The result is read only after waitUntilProcessed returns or throws.
			try {
				listener.waitUntilProcessed();
			} catch (Exception e) {
				// Any exception sets the interrupt flag here, not only an interruption, and the
				// method still goes on to return whatever the listener holds.
				e.printStackTrace();
				// 被中断时保留中断标记，调用方据此丢弃结果
				Thread.currentThread().interrupt();
			}
			getFeaturesResult = listener.getReult();
			Log.d("SQLQueryResult", JsonConverter.toJson(getFeaturesResult));
			return getFeaturesResult;
		}

		/**
		 * Keeps only the most recent status source that is a GetFeaturesResult. Other sources
		 * leave lastResult unchanged, so it stays null if no result ever arrives.
		 */
		static class MyGetFeaturesEventListener extends
				GetFeaturesByGeometryService.GetFeaturesEventListener {
			private GetFeaturesResult lastResult;

			public GetFeaturesResult getReult() {
				return lastResult;
			}

			@Override
			public void onGetFeaturesStatusChanged(Object source,
					EventStatus status) {
				if (source instanceof GetFeaturesResult) {
					lastResult = (GetFeaturesResult) source;
				}
			}
		}
}
