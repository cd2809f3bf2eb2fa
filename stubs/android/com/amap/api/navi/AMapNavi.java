// Stand-in for the AMap navigation SDK (native, not served): walking navigation along a straight route, guided by GCJ-02 fixes from the AMap location stand-in.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One navigator per process. A listener added is told on the main looper that the navigator is ready;
 * calculateWalkRoute takes the straight line between the two points as the route; startNavi then
 * listens to location fixes, tells the remaining distance as guidance text on each one, and reports
 * arrival when a fix is within ARRIVAL_METRES of the end.
 */
public class AMapNavi {
	private static final double EARTH_RADIUS = 6378137.0;
	private static final double ARRIVAL_METRES = 10;
	private static final int NAVI_TEXT = 1;
	private static AMapNavi instance;

	private Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
	private NaviLatLng from, to;
	private AMapLocationClient locationClient;

	private AMapNavi() {
	}

	/** The one navigator; it works with the application context it was given last. */
	public static synchronized AMapNavi getInstance(Context context) {
		if (instance == null) {
			instance = new AMapNavi();
		}
		instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		return instance;
	}

	public void addAMapNaviListener(final AMapNaviListener listener) {
		listeners.add(listener);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listeners.contains(listener)) {
					listener.onInitNaviSuccess();
				}
			}
		});
	}

	public void removeAMapNaviListener(AMapNaviListener listener) {
		listeners.remove(listener);
	}

	/** Takes the straight line from -> to as the walking route; false without both points. */
	public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
		if (from == null || to == null) {
			return false;
		}
		this.from = from;
		this.to = to;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
					l.onCalculateRouteSuccess();
				}
			}
		});
		return true;
	}

	/** The route's length in metres, 0 before a route is computed. */
	int getRouteLength() {
		return from == null ? 0 : (int) Math.round(distance(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude()));
	}

	/** Starts guidance along the computed route (1 = by GPS fixes); false without a route. */
	public boolean startNavi(int naviType) {
		if (to == null) {
			return false;
		}
		stopNavi();
		tell("开始步行导航，全程" + getRouteLength() + "米");
		locationClient = new AMapLocationClient(context);
		locationClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				if (location.getErrorCode() == 0) {
					onFix(location.getLatitude(), location.getLongitude());
				}
			}
		});
		locationClient.startLocation();
		return true;
	}

	public void stopNavi() {
		if (locationClient != null) {
			locationClient.onDestroy();
			locationClient = null;
		}
	}

	private void onFix(double lat, double lon) {
		long left = Math.round(distance(lat, lon, to.getLatitude(), to.getLongitude()));
		if (left <= ARRIVAL_METRES) {
			stopNavi();
			tell("到达目的地，本次导航结束");
			for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
				l.onArriveDestination();
			}
		} else {
			tell("距离终点还有" + left + "米");
		}
	}

	private void tell(String text) {
		for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
			l.onGetNavigationText(NAVI_TEXT, text);
		}
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
