// Stand-in for the SuperMap iClient SDK (not served): posts a distance query as JSON to <url>/queryResults.json on a worker thread.
package com.supermap.android.maps.query;

import com.google.gson.Gson;
import com.supermap.android.commons.EventStatus;
import com.supermap.services.rest.util.JsonConverter;

public class QueryByDistanceService {
	private final String url;

	/** url: the map service, e.g. .../rest/maps/China. */
	public QueryByDistanceService(String url) {
		this.url = url;
	}

	/** Sends the query; the listener hears PROCESS_COMPLETE with the QueryResult, or PROCESS_FAILED with null. */
	public void process(final QueryByDistanceParameters parameters, final QueryEventListener listener) {
		final String json = JsonConverter.toJson(parameters);
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				QueryResult result = null;
				try {
					com.supermap.services.components.commontypes.QueryResult info = new Gson().fromJson(
							JsonConverter.post(url + "/queryResults.json", json), com.supermap.services.components.commontypes.QueryResult.class);
					if (info != null) {
						result = new QueryResult();
						result.quertyResultInfo = info;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (result != null) listener.onQueryStatusChanged(result, EventStatus.PROCESS_COMPLETE);
				else listener.onQueryStatusChanged(null, EventStatus.PROCESS_FAILED);
			}
		}, "QueryByDistanceService");
		worker.setDaemon(true);
		worker.start();
	}
}
