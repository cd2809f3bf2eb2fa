/*
 * Plans bus transfers through a GIS server over plain HTTP GET. excuteTransferAnalyst first asks
 * for the candidate solutions between two endpoints. It then requests a detailed path for each
 * solution and fills a SolutionsResult keyed by a unique display name. openWalkingMapActivity
 * skips the server and hands one straight walking leg to the map screen. Both entry points turn
 * each endpoint into map coordinates through toPoint, which reads the current location for the
 * my-location label.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmedor.areabusassistant.activity.MapDisplayFromTransferSolutionDetailActivity;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.supermap.android.maps.Point2D;
import com.supermap.android.maps.Util;
import com.supermap.android.trafficTransferAnalyst.TransferTactic;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 公交换乘分析：向 GIS 服务器查询换乘方案及每个方案的详细路径（坐标均为 GCJ-02 的墨卡托坐标）
 */
public class TrafficTransferUtil {

	/** 一次换乘查询的结果：每个方案一个不重复的名称，按名称取其路径 */
	public static class SolutionsResult implements Serializable {
		private static final long serialVersionUID = 1L;
		/** 起终点很近，建议步行 */
		public boolean suggestWalking;
		/**
		 * groupNames keeps the server's order and pathsResults maps each name to its legs, so the
		 * two must be filled together.
		 */
		public ArrayList<String> groupNames = new ArrayList<String>();
		public HashMap<String, PathsResult> pathsResults = new HashMap<String, PathsResult>();
		public TrafficInfo startInfo;
		public TrafficInfo endInfo;
	}

	/** 一个方案的各段路径，按先后顺序 */
	public static class PathsResult implements Serializable {
		private static final long serialVersionUID = 1L;
		public ArrayList<SinglePath> paths = new ArrayList<SinglePath>();
	}

	/** 一段步行或乘车 */
	public static class SinglePath implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean isWalk;
		/** -1 步行，0 公交，其他为地铁等 */
		public int lineType;
		public String lineName;
		/** 步行段为"步行N米"，乘车段为"乘坐X从A到B" */
		public String path;
		public ArrayList<Point2D> points = new ArrayList<Point2D>();
		public Point2D startPoint;
		public Point2D endPoint;
		public String startStopName;
		public String endStopName;
		/** 该方向的终点站 */
		public String endStation;
		/** 经过的站数，含上下车站 */
		public int passStopCount;
		/** 上下车站在公交服务器该线路该方向站点列表中的下标，从 0 开始 */
		public int startIndex;
		public int endIndex;
		/** 上车站的站序，从 1 开始 */
		public int waitingIndex;
		/** 0 上行，1 下行 */
		public int isUpDown;
	}

	/**
	 * An endpoint with exactly this name uses the current GCJ-02 fix from LocationUtil instead of
	 * its stored coordinates.
	 */
	private static final String MY_LOCATION = "我的位置";

	/**
	 * 按出行策略查询换乘方案，阻塞执行，须在工作线程调用；失败时返回 null
	 *
	 * @param subway 是否考虑地铁
	 */
	public static SolutionsResult excuteTransferAnalyst(Context context, String url, TransferTactic tactic,
			TrafficInfo startInfo, TrafficInfo endInfo, boolean subway) {
		try {
			// Both endpoints are converted once, and the same JSON is reused for the solutions
			// request and for every path request.
			String points = "[" + pointJson(toPoint(startInfo)) + "," + pointJson(toPoint(endInfo)) + "]";
			JSONObject solutions = new JSONObject(get(url + "/solutions.json?points=" + encode(points)
					+ "&transferTactic=" + tactic.name() + "&transferPreference=" + (subway ? "NONE" : "NO_SUBWAY")));
			SolutionsResult result = new SolutionsResult();
			result.startInfo = startInfo;
			result.endInfo = endInfo;
			// optBoolean gives false when the field is absent.
			result.suggestWalking = solutions.optBoolean("suggestWalking");
			JSONArray items = solutions.optJSONArray("solutionItems");
			// A missing solutionItems array yields an empty result, not null. null is returned
			// only when an exception occurs.
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONArray rides = items.getJSONObject(i).getJSONArray("linesItems");
				JSONArray transferLines = new JSONArray();
				StringBuilder name = new StringBuilder();
				for (int j = 0; j < rides.length(); j++) {
					// 每一程取第一条可乘线路
					JSONObject line = rides.getJSONObject(j).getJSONArray("lineItems").getJSONObject(0);
					JSONObject transferLine = new JSONObject();
					// Only the line id and the boarding and alighting stop indexes are sent back;
					// the path request rebuilds the route from these.
					transferLine.put("lineID", line.get("lineID"));
					transferLine.put("startStopIndex", line.get("startStopIndex"));
					transferLine.put("endStopIndex", line.get("endStopIndex"));
					transferLines.put(transferLine);
					// The display name joins the first choice of each ride with arrows, for
					// example A→B for two rides.
					name.append(j == 0 ? "" : "→").append(line.getString("lineName"));
				}
				// This makes one extra request per solution. Any failure here aborts the whole
				// query and returns null.
				JSONObject guide = new JSONObject(get(url + "/path.json?points=" + encode(points)
						+ "&transferLines=" + encode(transferLines.toString())));
				String groupName = name.toString();
				// Duplicate names get a counter starting at 2. A second A→B becomes "A→B (2)", and
				// a third becomes "A→B (3)".
				for (int n = 2; result.groupNames.contains(groupName); n++) {
					groupName = name + " (" + n + ")";
				}
				result.groupNames.add(groupName);
				result.pathsResults.put(groupName, toPaths(guide));
			}
			return result;
		} catch (Exception e) {
			Log.e("TrafficTransferUtil", "换乘查询失败", e);
			return null;
		}
	}

	/** 打开两点间的步行地图：一段直线步行路径，不自动导航 */
	public static void openWalkingMapActivity(Context context, TrafficInfo startInfo, TrafficInfo endInfo) {
		SinglePath path = new SinglePath();
		path.isWalk = true;
		path.lineType = -1;
		path.lineName = "";
		path.startPoint = toPoint(startInfo);
		path.endPoint = toPoint(endInfo);
		path.points.add(path.startPoint);
		path.points.add(path.endPoint);
		// The distance is measured on longitude and latitude, so the Mercator endpoints are
		// converted back first. The result is rounded to whole metres.
		Point2D start = Util.Mercator2lonLat(path.startPoint.x, path.startPoint.y);
		Point2D end = Util.Mercator2lonLat(path.endPoint.x, path.endPoint.y);
		path.path = "步行" + Math.round(LocationUtil.getDistance(start.x, start.y, end.x, end.y)) + "米";
		path.startStopName = startInfo.getName();
		path.endStopName = endInfo.getName();
		path.endStation = "";
		path.startIndex = -1;
		path.endIndex = -1;
		ArrayList<SinglePath> paths = new ArrayList<SinglePath>();
		paths.add(path);
		Intent intent = new Intent(context, MapDisplayFromTransferSolutionDetailActivity.class);
		// paths is an ArrayList of Serializable legs, so it can travel as one serializable extra.
		intent.putExtra("paths", paths);
		intent.putExtra("isAutoTransfer", false);
		context.startActivity(intent);
	}

	/** 起终点的地图坐标；"我的位置"取当前定位 */
	private static Point2D toPoint(TrafficInfo info) {
		if (MY_LOCATION.equals(info.getName())) {
			// The shared location is read at call time, so it must already be set before a
			// my-location search.
			return Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y);
		}
		// Stored coordinates are already Mercator and are used as parsed. A null or non-numeric
		// value throws, which excuteTransferAnalyst turns into a null result.
		return new Point2D(Double.parseDouble(info.getLng()), Double.parseDouble(info.getLat()));
	}

	private static PathsResult toPaths(JSONObject guide) throws Exception {
		PathsResult result = new PathsResult();
		JSONArray items = guide.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			SinglePath path = new SinglePath();
			// The getX calls make isWalking, lineType, the indexes and passStopCount required: a
			// missing one throws. The optString calls give "" when a field is absent.
			path.isWalk = item.getBoolean("isWalking");
			path.lineType = item.getInt("lineType");
			path.lineName = item.optString("lineName");
			path.startIndex = item.getInt("startIndex");
			path.endIndex = item.getInt("endIndex");
			path.passStopCount = item.getInt("passStopCount");
			path.startStopName = item.optString("startStopName");
			path.endStopName = item.optString("endStopName");
			path.startPoint = toPoint(item.getJSONObject("startPosition"));
			path.endPoint = toPoint(item.getJSONObject("endPosition"));
			JSONArray points = item.getJSONObject("route").getJSONArray("points");
			for (int j = 0; j < points.length(); j++) {
				path.points.add(toPoint(points.getJSONObject(j)));
			}
			path.isUpDown = item.optInt("isUpDown");
			path.endStation = item.optString("endStation");
			// The boarding stop's 1-based number is its 0-based index plus one; for example,
			// startIndex 4 gives waitingIndex 5.
			path.waitingIndex = path.startIndex + 1;
			// distance is read only for walking legs, so riding legs may omit it.
			path.path = path.isWalk ? "步行" + Math.round(item.getDouble("distance")) + "米"
					: "乘坐" + path.lineName + "从" + path.startStopName + "到" + path.endStopName;
			result.paths.add(path);
		}
		return result;
	}

	private static Point2D toPoint(JSONObject json) throws Exception {
		return new Point2D(json.getDouble("x"), json.getDouble("y"));
	}

	private static String pointJson(Point2D p) {
		// Doubles use Java's toString, so large coordinates come out in exponent form such as
		// 1.25000005E7, which is still valid JSON.
		return "{\"x\":" + p.x + ",\"y\":" + p.y + "}";
	}

	private static String encode(String value) throws Exception {
		// The whole JSON text is URL-encoded so that braces, quotes and commas survive as query
		// values.
		return URLEncoder.encode(value, "UTF-8");
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		try {
			// Any status other than 200 throws, with the status and URL in the message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("HTTP " + connection.getResponseCode() + " " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			// disconnect runs in finally, so the connection is released on errors as well.
			connection.disconnect();
		}
	}
}
