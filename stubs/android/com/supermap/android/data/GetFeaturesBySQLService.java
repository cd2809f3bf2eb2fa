// Stand-in for the SuperMap iClient SDK (not served): posts the SQL query as JSON to <url>/featureResults.json on a worker thread.
package com.supermap.android.data;

import com.google.gson.Gson;
import com.supermap.android.commons.EventStatus;
import com.supermap.services.rest.util.JsonConverter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
					result = new Gson().fromJson(post(url + "/featureResults.json", json), GetFeaturesResult.class);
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

	/** POSTs JSON, returns the reply's text; a status other than 2xx throws. */
	private static String post(String address, String json) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) throw new Exception("HTTP " + status + " from " + address);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) text.write(buf, 0, n);
			}
			return text.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
