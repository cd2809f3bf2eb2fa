// Stand-in for the SuperMap iClient SDK (not served): posts the SQL query as JSON to <url>/featureResults.json on a worker thread.
package com.supermap.android.data;

import com.google.gson.Gson;
import com.supermap.android.commons.EventStatus;
import com.supermap.services.rest.util.JsonConverter;

public class GetFeaturesBySQLService {
	private final String url;

	/** url: the data service, e.g. .../rest/data. */
	public GetFeaturesBySQLService(String url) {
		this.url = url;
	}

	/** Sends the query; the listener hears PROCESS_COMPLETE with the GetFeaturesResult, or PROCESS_FAILED with null. */
	public void process(final GetFeaturesBySQLParameters parameters,
			final GetFeaturesByGeometryService.GetFeaturesEventListener listener) {
		final String json = JsonConverter.toJson(parameters);
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				GetFeaturesResult result = null;
				try {
					result = new Gson().fromJson(JsonConverter.post(url + "/featureResults.json", json), GetFeaturesResult.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (result != null) listener.onGetFeaturesStatusChanged(result, EventStatus.PROCESS_COMPLETE);
					else listener.onGetFeaturesStatusChanged(null, EventStatus.PROCESS_FAILED);
				} finally {
					listener.done();
				}
			}
		}, "GetFeaturesBySQLService");
		worker.setDaemon(true);
		worker.start();
	}
}
